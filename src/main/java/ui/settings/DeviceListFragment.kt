/*
 * Shows the account's devices in a pull-to-refresh list. The activity-scoped DeviceListViewModel
 * publishes a Cursor, and the fragment swaps each new one into DeviceAdapter, which reads its
 * columns by index and binds them through DeviceViewHolder. A swipe calls loadDevices, which asks
 * the view model to reload and clears the spinner on success or error. That subscription is
 * disposed in onPause, and onResume starts the load again if the spinner is still on. Back presses
 * and the back button both go through isBlocking, which returns true on both of its paths.
 */
package ui.settings

import android.annotation.SuppressLint
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.contacts.DeviceType
import app.logging.LoggerFacade
import app.topbar.ChildAwareFragment
import com.bravaren.manycam.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class DeviceListFragment : ChildAwareFragment() {

    companion object {

        private const val FRAGMENT_ID = "device_list_fragment_id"

        fun getFragmentId(): String {
            return FRAGMENT_ID
        }
    }

    private val viewModel: DeviceListViewModel by activityViewModels()

    private lateinit var mSwipeLayout: SwipeRefreshLayout

    /**
     * Kept so onPause can dispose a reload still in flight. It is null until the first load is
     * started.
     */
    private var loadSubscription: Disposable? = null

    private fun loadDevices() {
        // The spinner is turned on before subscribing, because onResume reads this flag to tell
        // whether a load was cut off by a pause.
        mSwipeLayout.isRefreshing = true
        loadSubscription = viewModel.reloadDeviceList()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    mSwipeLayout.isRefreshing = false
                },
                {
                    // On failure the message is shown and the error logged, and the spinner is
                    // cleared on this path as well.
                    Toast.makeText(
                        activity,
                        it.localizedMessage,
                        Toast.LENGTH_SHORT
                    ).show()
                    LoggerFacade.error(DeviceListFragment::class.simpleName, it)
                    mSwipeLayout.isRefreshing = false
                }
            )
    }

    override fun isBlocking(): Boolean {
        // If handleBackPressed reports true, nothing more happens; otherwise this screen dismisses
        // itself.
        if (handleBackPressed()) {
            return true
        }
        dismiss()
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        restoreChildren(savedInstanceState)
        val view = inflater.inflate(R.layout.device_list_fragment, container, false)
        // Setting a click listener makes the root clickable, so taps on empty areas are consumed
        // here instead of reaching views behind this screen.
        view.setOnClickListener {
            // Intentionally blank
        }
        view.findViewById<ImageButton>(R.id.button_back).setOnClickListener {
            isBlocking()
        }
        mSwipeLayout = view.findViewById(R.id.swipe_refresh_view)
        mSwipeLayout.setOnRefreshListener {
            loadDevices()
        }
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(
            null,
            RecyclerView.VERTICAL,
            false
        )
        val adapter = DeviceAdapter()
        recyclerView.adapter = adapter
        // Observing with viewLifecycleOwner ties updates to the view's lifetime, and a recreated
        // view receives the latest Cursor again when it starts observing.
        viewModel.getDevices().observe(viewLifecycleOwner) {
            adapter.swapCursor(it)
        }
        return view
    }

    override fun onPause() {
        super.onPause()
        // Disposing drops both callbacks, so the spinner can stay on while paused; onResume relies
        // on that to restart the load.
        loadSubscription?.dispose()
    }

    /**
     * A load that was still running when the screen paused is started again, so its callbacks
     * clear the refresh indicator.
     */
    override fun onResume() {
        super.onResume()
        if (mSwipeLayout.isRefreshing) {
            loadDevices()
        }
    }

    override fun getScreenName(): String {
        return FRAGMENT_ID
    }

    inner class DeviceAdapter: RecyclerView.Adapter<DeviceViewHolder>() {

        private var cursor: Cursor? = null

        @SuppressLint("NotifyDataSetChanged")
        fun swapCursor(newCursor: Cursor?) {
            cursor = newCursor
            // The cursors are not compared, so every row is rebound; the lint suppression above
            // covers this call.
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
            val selectedCursor = cursor
            // moveToPosition returns false for a position outside the cursor, and then the holder
            // is left unchanged.
            if (selectedCursor != null && selectedCursor.moveToPosition(position)) {
                // Columns are read by index in the order DeviceListViewModel builds them: 0 name,
                // 1 type text, 2 is_self as 1 or 0.
                val valDeviceName = selectedCursor.getString(0)
                val valDeviceType = selectedCursor.getString(1)
                // valueOf needs the exact name of a DeviceType constant and throws
                // IllegalArgumentException for any other string.
                val deviceType = DeviceType.valueOf(valDeviceType)
                val isSelf = selectedCursor.getInt(2) == 1
                holder.bind(valDeviceName, deviceType, isSelf)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
            val rowView = LayoutInflater.from(requireContext())
                .inflate(R.layout.device_list_item, parent, false)
            return DeviceViewHolder(rowView)
        }

        override fun getItemCount(): Int {
            // With no cursor set yet, the list is empty.
            return cursor?.count?: 0
        }
    }

    inner class DeviceViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        private val deviceNameView: TextView = itemView.findViewById(R.id.device_name)
        private val deviceIconView: ImageView = itemView.findViewById(R.id.device_icon)

        fun bind(deviceName:String, deviceType: DeviceType, isSelf:Boolean) {
            var name: String = deviceName
            if (isSelf) {
                // For the user's own device, the name is passed into the own_device_title format
                // string instead of being shown bare.
                name = getString(R.string.own_device_title, deviceName)
            }
            deviceNameView.text = name
            // android and ios get the phone icon, win and mac get the desktop icon, and any other
            // DeviceType gets the unknown icon.
            when (deviceType) {
                DeviceType.android, DeviceType.ios -> {
                    deviceIconView.setImageResource(R.drawable.ic_device_phone)
                }
                DeviceType.win, DeviceType.mac -> {
                    deviceIconView.setImageResource(R.drawable.ic_device_desktop)
                }
                else -> {
                    deviceIconView.setImageResource(R.drawable.ic_device_unknown)
                }
            }
        }
    }
}
