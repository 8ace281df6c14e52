/*
 * Lists devices in a pull-to-refresh RecyclerView backed by a Cursor from the activity-scoped
 * DeviceListViewModel. A refresh only starts the view model's load and waits for it to complete or
 * fail, so it can stop the spinner. The rows arrive separately through the devices LiveData, which
 * hands each new Cursor to the adapter. The load subscription is dropped on pause and started
 * again on resume if the spinner is still showing. Each row reads name, type and own-device flag
 * from fixed cursor columns and picks an icon by type.
 */
package com.bravaren.manycam.ui.activity.start.settings

import android.annotation.SuppressLint
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bravaren.manycam.R
import com.bravaren.manycam.ui.controls.ToastHelper
import model.DeviceType
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import viewmodel.DeviceListViewModel
import logging.Logger

class DeviceListFragment
    : Fragment(R.layout.device_list_fragment) {

    private val viewModel: DeviceListViewModel by activityViewModels()
    // Holds the current load only so onPause can dispose it; each refresh overwrites it.
    private var loadDisposable: Disposable? = null
    private lateinit var mSwipeLayout: SwipeRefreshLayout

    fun navigateBack() {
        findNavController().R()
    }

    private fun onViewClicked() {
        // do nothing
    }

    private fun onBackClicked() {
        navigateBack()
    }

    // Besides reporting the error, this clears the spinner, since a load that fails never reaches
    // onRefreshDone.
    private fun onLoadError(error: Throwable) {
        ToastHelper.show(activity, error.localizedMessage, 0)
        Logger.e(DeviceListFragment::class.simpleName, error)
        mSwipeLayout.isRefreshing = false
    }

    private fun onRefreshDone() {
        mSwipeLayout.isRefreshing = false
    }

    private fun refreshDevices() {
        // Set here because onResume also calls this method without a swipe, and onResume later
        // reads this flag to decide whether a load is still pending.
        mSwipeLayout.isRefreshing = true
        // The callbacks touch the SwipeRefreshLayout, so they are moved to the main thread
        // whatever thread the load completes on.
        loadDisposable = viewModel.loadDevices()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::onRefreshDone, ::onLoadError)
    }

    private fun onRefresh() {
        refreshDevices()
    }

    // Disposing on pause drops a pending load, so its callbacks never run after the screen is
    // left.
    override fun onPause() {
        super.onPause()
        loadDisposable?.dispose()
    }

    // A load dropped on pause is started again, so its callbacks clear the spinner.
    override fun onResume() {
        super.onResume()
        if (mSwipeLayout.isRefreshing) {
            refreshDevices()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Swallows clicks on the background
        view.setOnClickListener { onViewClicked() }

        view.findViewById<ImageButton>(R.id.button_back).setOnClickListener {
            onBackClicked()
        }

        mSwipeLayout = view.findViewById(R.id.swipe_refresh_view)
        mSwipeLayout.setOnRefreshListener(::onRefresh)

        val recycler: RecyclerView = view.findViewById(R.id.recycler_view)
        recycler.layoutManager = LinearLayoutManager(null, RecyclerView.VERTICAL, false)
        val adapter = DeviceAdapter()
        recycler.adapter = adapter

        // Each emitted Cursor replaces the adapter's whole data set; a null Cursor shows an empty
        // list.
        viewModel.devices.observe(viewLifecycleOwner) { adapter.setCursor(it) }
    }

    inner class DeviceAdapter : RecyclerView.Adapter<DeviceViewHolder>() {
        private var cursor : Cursor? = null

        override fun getItemCount(): Int {
            return cursor?.count ?: 0
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): DeviceViewHolder {
            val deviceView = LayoutInflater.from(requireContext()).inflate(R.layout.device_list_item, parent, false)
            return DeviceViewHolder(deviceView)
        }

        override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
            val cursor = this.cursor
            // moveToPosition fails when position is outside the cursor's rows, and in that case
            // the holder keeps whatever it showed before.
            if (cursor != null && cursor.moveToPosition(position)){
                val deviceName = cursor.getString(0)
                // valueOf throws IllegalArgumentException when the stored text does not exactly
                // match a DeviceType constant name, including a difference in letter case.
                val deviceType = DeviceType.valueOf(cursor.getString(1))
                // Column 2 counts as the own device only when it equals 1; any other integer, such
                // as 2, reads as false.
                val isOwn = cursor.getInt(2) == 1
                holder.bind(deviceName, deviceType, isOwn)
            }
        }

        @SuppressLint("NotifyDataSetChanged")
        fun setCursor(cursor: Cursor?) {
            this.cursor = cursor
            notifyDataSetChanged()
        }
    }

    inner class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameView: TextView = itemView.findViewById(R.id.device_name)
        private val iconView: ImageView = itemView.findViewById(R.id.device_icon)

        fun bind(
            deviceName: String,
            deviceType: DeviceType,
            isSelf: Boolean
        ) {
            // For the own device the name is formatted into own_device_title; other devices show
            // the raw name.
            val displayName = if (isSelf) getString(R.string.own_device_title, deviceName) else deviceName
            nameView.text = displayName

            // Phones share one icon and desktops share another; any other DeviceType gets the
            // unknown icon.
            when (deviceType) {
                DeviceType.ios, DeviceType.android -> iconView.setImageResource(
                    R.drawable.ic_device_phone
                )
                DeviceType.mac, DeviceType.win -> iconView.setImageResource(
                    R.drawable.ic_device_desktop
                )
                else -> iconView.setImageResource(R.drawable.ic_device_unknown)
            }
        }

    }
}
