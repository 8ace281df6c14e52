package com.bravaren.manycam.ui.activity.start.contacts

import android.annotation.SuppressLint
import android.database.Cursor
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import b9.NavActions
import com.bravaren.manycam.R
import com.bravaren.manycam.ui.controls.ToastHelper
import com.bravaren.manycam.ui.widgets.ContextPopupMenu
import d7.ContactStatus
import f6.UiHelper
import g6.ApiResult
import g6.CallInfo
import g6.CallState
import api.ConnectionState
import i8.ConfirmDialog
import l8.ConnectionViewModel
import l8.ContactDirections
import l8.TextFormatter.formatName
import l8.TextFormatter.pickColor
import q9.AppSchedulers
import r9.Disposable
import t2.NavControllerProvider.controller
import org.json.JSONException
import org.json.JSONObject

@SuppressLint("NotifyDataSetChanged")
class ContactListFragment : Fragment(R.layout.contact_list_fragment_layout) {

    companion object NavBuilder

    private val viewModel: ConnectionViewModel by activityViewModels()

    private inner class LinkedContactViewHolder(itemView: View) : ContactViewHolder(itemView) {
        val defaultPhotoText: TextView
        val contactName: TextView
        val callButton: View
        val callSection: LinearLayout
        val onlineStatusMarker: View
        val lowerTextField: TextView
        val unreadCount: TextView

        init {
            bindItemClick(itemView.findViewById(R.id.upper_layout))

            defaultPhotoText = itemView.findViewById(R.id.default_photo_text)
            contactName = itemView.findViewById(R.id.contact_name)
            callButton = itemView.findViewById(R.id.call_button)
            callSection = itemView.findViewById(R.id.call_section)
            callButton.setOnClickListener { startCall(userId) }
            onlineStatusMarker = itemView.findViewById(R.id.online_status_marker)
            lowerTextField = itemView.findViewById(R.id.lower_text_field)

            itemView.findViewById<View>(R.id.delete_contact_button).setOnClickListener { confirmDelete(contactId) }
            unreadCount = itemView.findViewById(R.id.unread_count)
        }
    }

    private inner class PendingInViewHolder(itemView: View) : ContactViewHolder(itemView) {
        val defaultPhotoText: TextView
        val upperTextField: TextView

        init {
            bindItemClick(itemView.findViewById(R.id.upper_layout))

            defaultPhotoText = itemView.findViewById(R.id.default_photo_text)
            upperTextField = itemView.findViewById(R.id.upper_text_field)

            itemView.findViewById<View>(R.id.accept_pending_request).setOnClickListener { acceptRequest(contactId) }
            itemView.findViewById<View>(R.id.reject_pending_request).setOnClickListener { rejectRequest(contactId) }
            itemView.findViewById<View>(R.id.delete_contact_button).setOnClickListener { confirmDelete(contactId) }
        }
    }

    private inner class PendingOutViewHolder(itemView: View) : ContactViewHolder(itemView) {
        val defaultPhotoText: TextView
        val upperTextField: TextView

        init {
            bindItemClick(itemView)
            defaultPhotoText = itemView.findViewById(R.id.default_photo_text)
            upperTextField = itemView.findViewById(R.id.upper_text_field)
            itemView.findViewById<View>(R.id.delete_request_button).setOnClickListener { confirmDelete(contactId) }
        }
    }

    private inner class BannedViewHolder(itemView: View) : ContactViewHolder(itemView) {
        val contactName: TextView

        init {
            bindItemClick(itemView.findViewById(R.id.upper_layout))
            contactName = itemView.findViewById(R.id.contact_name)
            itemView.findViewById<View>(R.id.delete_contact_button).setOnClickListener { confirmDelete(contactId) }
        }
    }

    private lateinit var mBackgroundColors: IntArray
    private lateinit var mTextColors: IntArray
    private var menuWidth: Int = 0
    private var adapter: ContactAdapter? = null
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mPopupMenu: ContextPopupMenu
    private lateinit var mHeaderText: TextView
    private lateinit var mEmptyListPage: View
    private lateinit var mRefreshLayout: SwipeRefreshLayout
    private lateinit var mProgressBar: ProgressBar
    private lateinit var mMask: View
    private var loading: Boolean = false
    private var refreshSubscription: Disposable? = null
    private var actionSubscription: Disposable? = null
    private var confirmDialog: ConfirmDialog? = null

    override fun onViewCreated(rootView: View, bundle: Bundle?) {
        UiHelper.init()
        mBackgroundColors = resources.getIntArray(R.array.contact_background_colors)
        mTextColors = resources.getIntArray(R.array.contact_text_colors)
        menuWidth = resources.getDimensionPixelSize(R.dimen.context_menu_width)

        rootView.setOnClickListener(this::onRootClick)
        rootView.findViewById<View>(R.id.button_close).setOnClickListener(this::onCloseClick)
        rootView.findViewById<View>(R.id.button_search).setOnClickListener(this::onSearchButtonClick)
        rootView.findViewById<View>(R.id.button_show_my_contact_details).setOnClickListener(this::onMyContactClick)
        rootView.findViewById<View>(R.id.add_contact_button).setOnClickListener(this::onAddContactClick)
        rootView.findViewById<View>(R.id.no_contacts_sticker).setOnClickListener(this::onEmptyAddClick)
        rootView.findViewById<View>(R.id.recycler_view_wrapper).setOnClickListener(this::dismissPopupMenu)

        val contactAdapter = ContactAdapter()
        contactAdapter.swapCursor(viewModel.contactsCursor())
        adapter = contactAdapter

        mRecyclerView = rootView.findViewById(R.id.recycler_view)
        mRecyclerView.layoutManager = LinearLayoutManager(null, LinearLayoutManager.VERTICAL, false)
        mRecyclerView.adapter = adapter

        mPopupMenu = ContextPopupMenu(rootView.findViewById(R.id.context_menu))
        mHeaderText = rootView.findViewById(R.id.header_text)
        mProgressBar = rootView.findViewById(R.id.progress_bar)
        mMask = rootView.findViewById(R.id.mask)
        mMask.setOnClickListener(this::onMaskClick)
        mEmptyListPage = rootView.findViewById(R.id.empty_contact_list_page)

        mRefreshLayout = rootView.findViewById(R.id.swipe_refresh_view)
        mRefreshLayout.setOnRefreshListener(this::onRefresh)

        viewModel.contactsChanged().observe(viewLifecycleOwner, this::updateContactList)
        viewModel.unreadCount().observe(viewLifecycleOwner, this::updateUnreadBadge)
        viewModel.connectionState().observe(viewLifecycleOwner, this::updateHeaderText)

        viewModel.loadContacts()
        if (viewModel.shouldOpenContactForm()) {
            viewModel.setFormPending(true)
            openContactForm()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        adapter?.releaseCursor()
    }

    override fun onPause() {
        super.onPause()
        refreshSubscription?.dispose()
        actionSubscription?.dispose()
        mRefreshLayout.isRefreshing = false
        mPopupMenu.dismiss()
    }

    private fun updateUnreadBadge(id: Int?) {
        adapter?.notifyContactChanged(id!!)
    }

    private fun updateHeaderText(state: ConnectionState?) {
        val resId = when (state) {
            ConnectionState.Connected -> R.string.frg_title_contacts
            else -> R.string.socket_connection_status_connecting
        }

        mHeaderText.setText(resId)
        adapter?.notifyDataSetChanged()
    }

    private fun updateContactList(id: Long?) {

        val cursor = viewModel.contactsCursor()

        adapter?.swapCursor(cursor)

        val count = cursor.count
        val isEmpty = count == 0

        mEmptyListPage.visibility = if (isEmpty) View.VISIBLE else View.GONE
        mRecyclerView.visibility = if (isEmpty) View.GONE else View.VISIBLE
    }

    private fun openContactForm() {
        val controller = controller(this)
        NavActions.navigate(
                controller = controller,
                directions = ContactDirections.toContactForm(false)
        )
    }

    private fun goBack() {
        val controller = controller(this)
        controller.navigateUp()
    }

    private fun showContextMenu(
            contactId: Int, userId: Int, ypos: Int, name: String?, status: ContactStatus?
    ) {
        mPopupMenu.clear()
        mPopupMenu.setTitle(name)

        if (status != null && status.isCallable()) {
            mPopupMenu.addItem(layoutInflater, R.drawable.ic_call_24dp, R.string.ctx_menu_call) { callFromMenu(userId, it) }
        }
        mPopupMenu.addItem(layoutInflater, R.drawable.ic_edit_dark, R.string.ctx_menu_edit, { editFromMenu(contactId, it) })

        if (status != null && status.isBannable()) {
            if (status == ContactStatus.banned) {
                mPopupMenu.addItem(layoutInflater, R.drawable.ic_unblock, R.string.ctx_menu_unban, { unbanFromMenu(contactId, it) })
            } else {
                mPopupMenu.addItem(layoutInflater, R.drawable.ic_block, R.string.ctx_menu_ban, { banFromMenu(contactId, it) })
            }
        }

        mPopupMenu.addItem(layoutInflater, R.drawable.ic_delete, R.string.ctx_menu_delete, { deleteFromMenu(contactId, it) })

        mPopupMenu.setScreenSize(viewModel.screenWidth(), viewModel.screenHeight())

        val xpos = viewModel.screenWidth() - menuWidth
        val screenHeight = viewModel.screenHeight()

        // Keep the menu inside the screen
        val finalYPos = ypos.coerceAtMost(screenHeight - mPopupMenu.measuredHeight)

        mPopupMenu.show(xpos, finalYPos)
    }

    private fun callFromMenu(userId: Int, view: View) {
        startCall(userId)
    }

    private fun editFromMenu(contactId: Int, view: View) {
        openEditContact(contactId)
    }

    private fun unbanFromMenu(contactId: Int, view: View) {
        unbanContact(contactId)
    }

    private fun banFromMenu(contactId: Int, view: View) {
        banContact(contactId)
    }

    private fun deleteFromMenu(contactId: Int, view: View) {
        confirmDelete(contactId)
    }

    private fun onAddContact() {
        mPopupMenu.dismiss()

        if (viewModel.shouldOpenContactForm()) {
            openContactForm()
        } else {
            val controller = controller(this)
            NavActions.navigate(
                    controller = controller,
                    actionId = R.id.open_add_contact_fragment
            )
        }
    }

    private fun onMaskClick(view: View) {
        // Just consume click
    }

    private fun onSearchClick() {

    }

    private fun dismissPopupMenu(view: View) {
        mPopupMenu.dismiss()
    }

    private fun onRootClick(view: View) {
        mPopupMenu.dismiss()
    }

    private fun onCloseClick(view: View) {
        goBack()
    }

    private fun onEmptyAddClick(view: View) {
        onAddContact()
    }

    private fun onMyContactClick(view: View) {
        openContactForm()
    }

    private fun onAddContactClick(view: View) {
        onAddContact()
    }

    private fun onSearchButtonClick(view: View) {
        onSearchClick()
    }

    private fun startCall(userId: Int) {
        mPopupMenu.dismiss()
        if (viewModel.isOtherOutputRunning()) {
            showToast(getString(R.string.msg_stop_other_outputs))
            return
        }
        setLoading(true)
        actionSubscription = viewModel.startCall(userId).subscribeOn(AppSchedulers.io()).subscribe({ channel ->
            handleCallStarted(userId, channel)
        }, { err ->
            handleCallError(err)
        })
    }

    private fun handleCallStarted(userId: Int, channel: String) {
        setLoading(false)
        viewModel.setCallChannel(userId, channel)
    }

    private fun handleCallError(error: Throwable) {
        setLoading(false)
        showToast(error.localizedMessage)
    }

    private fun openEditContact(id: Int) {
        mPopupMenu.dismiss()

        NavActions.navigate(
                controller = controller(this),
                directions = ContactDirections.toEditContact(id)
        )
    }

    private fun unbanContact(id: Int) {
        setLoading(true)
        actionSubscription = viewModel.unban(id)
            .subscribeOn(AppSchedulers.io())
            .subscribe({ this.handleUnbanResult(it) }, { this.handleUnbanError(it) })
    }

    private fun banContact(id: Int) {
        setLoading(true)
        actionSubscription = viewModel.ban(id)
            .subscribeOn(AppSchedulers.io())
            .subscribe({ this.handleBanResult(it) }, { this.handleBanError(it) })
    }

    private fun confirmDelete(id: Int) {
        mPopupMenu.dismiss()

        if (confirmDialog == null) {
            confirmDialog = ConfirmDialog()
        }

        confirmDialog?.let {
            if (!it.isAdded) {
                it.setOnConfirm { onDeleteConfirmed(id) }
                it.show(parentFragmentManager, "ConfirmDeleteDialog")
            }
        }
    }

    private fun onDeleteConfirmed(id: Int) {
        deleteContact(id)
    }

    private fun acceptRequest(id: Int) {
        setLoading(true)
        actionSubscription = viewModel.accept(id)
            .subscribeOn(AppSchedulers.io())
            .subscribe({ this.handleAcceptResult(it) }, { this.handleAcceptError(it) })
    }

    private fun rejectRequest(id: Int) {
        setLoading(true)
        actionSubscription = viewModel.reject(id)
            .subscribeOn(AppSchedulers.io())
            .subscribe({ this.handleRejectResult(it) }, { this.handleRejectError(it) })
    }

    private fun deleteContact(id: Int) {
        setLoading(true)
        actionSubscription = viewModel.delete(id)
            .subscribeOn(AppSchedulers.io())
            .subscribe({ this.handleDeleteResult(it) }, { this.handleDeleteError(it) })
    }

    private fun onRefresh() {
        refreshSubscription = viewModel.refreshContacts()
            .subscribeOn(AppSchedulers.io())
            .subscribe({ this.handleRefreshDone() }, { this.handleRefreshError(it) })
    }

    private fun handleRefreshError(error: Throwable) {
        mRefreshLayout.isRefreshing = false
        showToast(error.localizedMessage)
    }

    private fun handleRefreshDone() {
        mRefreshLayout.isRefreshing = false
    }

    private fun handleBanResult(result: ApiResult) {
        setLoading(false)
        if (result.isSuccess && result.data.containsKey("message")) {
            showToast(result.data["message"].toString())
        }
    }

    private fun handleAcceptResult(result: ApiResult) {
        setLoading(false)
        if (result.isSuccess && result.data.containsKey("message")) {
            showToast(result.data["message"]!!.toString())
        }
    }

    private fun handleRejectResult(result: ApiResult) {
        setLoading(false)
        if (result.isSuccess && result.data.containsKey("message")) {
            showToast(result.data["message"]!!.toString())
        }
    }

    private fun handleDeleteResult(result: ApiResult) {
        setLoading(false)
        if (result.isSuccess && result.data.containsKey("message")) {
            showToast(result.data["message"]!!.toString())
        }
    }

    private fun handleUnbanResult(result: ApiResult) {
        setLoading(false)
        if (result.isSuccess && result.data.containsKey("message")) {
            showToast(result.data["message"].toString())
        }
    }

    private fun handleBanError(err: Throwable) {
        showToast(err.localizedMessage)
        setLoading(false)
    }

    private fun handleAcceptError(err: Throwable) {
        showToast(err.localizedMessage)
        setLoading(false)
    }

    private fun handleRejectError(err: Throwable) {
        showToast(err.localizedMessage)
        setLoading(false)
    }

    private fun handleDeleteError(err: Throwable) {
        showToast(err.localizedMessage)
        setLoading(false)
    }

    private fun handleUnbanError(err: Throwable) {
        showToast(err.localizedMessage)
        setLoading(false)
    }

    private fun setLoading(value: Boolean) {
        mPopupMenu.dismiss()
        loading = value
        mProgressBar.visibility = if (value) View.VISIBLE else View.GONE
        mMask.visibility = if (value) View.VISIBLE else View.GONE
    }

    private fun showToast(text: String?) {
        ToastHelper.show(context, text)
    }

    private open inner class ContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var contactId = 0
        var userId = 0
        var displayName: String? = null
        var status: ContactStatus? = null

        protected fun bindItemClick(itemView: View) {
            itemView.setOnClickListener(this::onItemClick)
            itemView.setOnLongClickListener(this::onItemLongClick)
        }

        private fun onItemLongClick(view: View): Boolean {
            val loc = IntArray(2)
            view.getLocationOnScreen(loc)

            showContextMenu(contactId, userId, loc[1], displayName, status)

            return true
        }

        private fun onItemClick(view: View) {
            mPopupMenu.dismiss()

            if (status != null && status!!.isOpenable()) {
                val controller = controller(this@ContactListFragment)
                NavActions.navigate(
                        controller = controller,
                        directions = ContactDirections.toContactDetails(contactId)
                )
            }
        }
    }

    private inner class ContactAdapter : RecyclerView.Adapter<ContactViewHolder>() {
        private var cursor: Cursor? = null

        fun swapCursor(newCursor: Cursor) {
            cursor?.close()

            cursor = newCursor
            notifyDataSetChanged()
        }

        fun releaseCursor() {
            cursor?.close()
            cursor = null
        }

        override fun getItemCount(): Int {
            return if (cursor != null) cursor!!.count else 0
        }

        override fun getItemViewType(position: Int): Int {
            val localCursor = cursor
            if (localCursor != null && localCursor.moveToPosition(position)) {
                val statusCode = localCursor.getString(3)
                val status = ContactStatus.valueOf(statusCode)
                return status.ordinal
            }

            return ContactStatus.linked.ordinal
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
            val status = ContactStatus.values()[viewType]
            val layoutId = when (status) {
                ContactStatus.linked -> R.layout.contact_list_item_linked
                ContactStatus.pending_in -> R.layout.contact_list_item_pending_in
                ContactStatus.pending_out, ContactStatus.declined -> R.layout.contact_list_item_pending_out
                ContactStatus.banned -> R.layout.contact_list_item_banned
            }

            val inflater: LayoutInflater = LayoutInflater.from(this@ContactListFragment.activity)
            val view = inflater.inflate(layoutId, parent, false)

            return when (status) {
                ContactStatus.linked -> LinkedContactViewHolder(view)
                ContactStatus.pending_in -> PendingInViewHolder(view)
                ContactStatus.pending_out, ContactStatus.declined -> PendingOutViewHolder(view)
                ContactStatus.banned -> BannedViewHolder(view)
            }
        }

        override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
            val localCursor = cursor
            if (localCursor != null && localCursor.moveToPosition(position)) {
                val statusCode = localCursor.getString(3)
                val status = ContactStatus.valueOf(statusCode)

                when (status) {
                    ContactStatus.linked -> bindLinkedViewHolder(holder as LinkedContactViewHolder)
                    ContactStatus.pending_in -> bindPendingInViewHolder(holder as PendingInViewHolder)
                    ContactStatus.pending_out, ContactStatus.declined -> bindPendingOutViewHolder(holder as PendingOutViewHolder)
                    ContactStatus.banned -> bindBannedViewHolder(holder as BannedViewHolder)
                }
            }
        }

        private fun bindBannedViewHolder(holder: BannedViewHolder) {
            bindBaseViewHolder(holder)

            val localCursor = cursor
            if (localCursor != null) {
                val name = localCursor.getString(2)
                holder.userId = localCursor.getInt(1)
                holder.contactName.text = name
            }
        }

        private fun bindPendingOutViewHolder(holder: PendingOutViewHolder) {
            bindBaseViewHolder(holder)

            val localCursor = cursor
            if (localCursor != null) {
                val contactId = localCursor.getInt(0)
                val name = localCursor.getString(2)
                val bgIndex = contactId
                val textIndex = contactId
                val backgroundColor = pickColor(mBackgroundColors, bgIndex)
                val textColor = pickColor(mTextColors, textIndex)

                holder.defaultPhotoText.setBackgroundColor(backgroundColor)
                holder.defaultPhotoText.setTextColor(textColor)
                holder.defaultPhotoText.text = formatName(name)
                holder.upperTextField.text = name
            }
        }

        private fun bindPendingInViewHolder(holder: PendingInViewHolder) {
            bindBaseViewHolder(holder)

            val localCursor = cursor
            if (localCursor != null) {
                val contactId = localCursor.getInt(0)
                val name = localCursor.getString(2)
                val bgIndex = contactId
                val textIndex = contactId
                val backgroundColor = pickColor(mBackgroundColors, bgIndex)
                val textColor = pickColor(mTextColors, textIndex)

                holder.defaultPhotoText.setBackgroundColor(backgroundColor)
                holder.defaultPhotoText.setTextColor(textColor)
                holder.defaultPhotoText.text = formatName(name)
                holder.upperTextField.text = name
            }
        }

        private fun parseCallInfo(): CallInfo? {
            val localCursor = cursor
            if (localCursor != null) {
                val callJson = localCursor.getString(6)
                if (callJson != null) {
                    try {
                        val json = JSONObject(callJson)
                        val callObject = json.getJSONObject("call")
                        return CallInfo.fromJson(callObject)
                    } catch (error: JSONException) {
                        // Ignore
                    }
                }
            }

            return null
        }

        private fun bindBaseViewHolder(holder: ContactViewHolder) {
            val localCursor = cursor
            if (localCursor != null) {
                holder.userId = localCursor.getInt(1)
                holder.contactId = localCursor.getInt(0)
                holder.displayName = localCursor.getString(2)
                val statusName = localCursor.getString(3)
                holder.status = ContactStatus.valueOf(statusName)
            }
        }

        private fun bindLinkedViewHolder(holder: LinkedContactViewHolder) {
            bindBaseViewHolder(holder)

            val localCursor = cursor

            if (localCursor != null) {
                val contactId = localCursor.getInt(0)
                val name = localCursor.getString(2)

                val bgIndex = contactId
                val textIndex = contactId
                val backgroundColor = pickColor(mBackgroundColors, bgIndex)
                val textColor = pickColor(mTextColors, textIndex)

                holder.defaultPhotoText.setBackgroundColor(backgroundColor)
                holder.defaultPhotoText.setTextColor(textColor)
                holder.defaultPhotoText.text = formatName(name)
                holder.contactName.text = name

                val online = viewModel.isOnline(holder.userId)
                holder.onlineStatusMarker.visibility = if (online) View.VISIBLE else View.GONE

                val unreadCount = localCursor.getInt(8)

                holder.unreadCount.text = getString(R.string.num_placeholder, unreadCount)
                if (unreadCount > 0) {
                    applyUnreadLayout(holder)
                } else {
                    applyCompactLayout(holder)
                }

                holder.lowerTextField.setTextColor(ContextCompat.getColor(requireContext(), R.color.contacts_grey))

                val hasMessages = localCursor.getInt(7)

                if (hasMessages == 0) {
                    holder.lowerTextField.setText(R.string.no_messages)
                    holder.unreadCount.visibility = View.INVISIBLE
                } else {
                    val lastMessage = localCursor.getString(5)

                    if (unreadCount >= 2) {
                        holder.lowerTextField.text = getString(R.string.new_messages, unreadCount)
                    } else {
                        val callInfo = parseCallInfo()
                        if (callInfo == null) {
                            // Show last message
                            holder.lowerTextField.text = lastMessage
                        } else {
                            holder.lowerTextField.setTextColor(
                                    ContextCompat.getColor(requireContext(),
                                            if (callInfo.state != CallState.ended)
                                                R.color.contacts_red else R.color.contacts_blue)
                            )

                            holder.lowerTextField.setText(
                                    when (callInfo.state) {
                                        CallState.no_reply -> R.string.missed_call
                                        CallState.rejected -> R.string.rejected_call
                                        CallState.ended -> {
                                            if (viewModel.isOutgoingCall(localCursor.getInt(4)))
                                                R.string.outgoing_call
                                            else
                                                R.string.incoming_call
                                        }
                                    }
                            )
                        }
                    }
                }
            }
        }

        private fun applyUnreadLayout(holder: LinkedContactViewHolder) {
            holder.unreadCount.visibility = View.VISIBLE
            val density = resources.displayMetrics.density.toInt()
            val layoutParams: MarginLayoutParams = holder.callButton.layoutParams as MarginLayoutParams

            layoutParams.setMargins(
                    /* left = */ 16 * density,
                    /* top = */ 13 * density,
                    /* right = */ 16 * density,
                    /* bottom = */ 5 * density
            )

            holder.callSection.let {
                it.gravity = Gravity.CENTER_HORIZONTAL
                it.requestLayout()
            }
        }

        private fun applyCompactLayout(holder: LinkedContactViewHolder) {
            holder.unreadCount.visibility = View.GONE
            val density = resources.displayMetrics.density.toInt()
            val layoutParams = holder.callButton.layoutParams as MarginLayoutParams

            layoutParams.setMargins(
                    /* left = */ 16 * density,
                    /* top = */ 0 * density,
                    /* right = */ 16 * density,
                    /* bottom = */ 0 * density
            )

            holder.callSection.let {
                it.gravity = Gravity.CENTER
                it.requestLayout()
            }
        }

        fun notifyContactChanged(id: Int) {
            if (id == -1) {
                // Unknown
                this.notifyDataSetChanged()
                return
            }

            val localCursor = cursor
            if (localCursor != null) {
                val count = localCursor.count

                for (i in 0 until count) {
                    localCursor.moveToPosition(i)
                    if (localCursor.getInt(1) == id) {
                        this.notifyItemChanged(i)
                        return
                    }
                }
            }
        }
    }
}
