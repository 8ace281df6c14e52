/*
 * Shows a chat-style conversation with one contact: a RecyclerView backed by a database Cursor
 * lists text messages and call reports, under a header, an unread counter, a message composer and
 * a context menu for call, edit, ban or unban, and delete. onViewCreated wires the views and
 * subscribes to LiveData on the activity-scoped MessageListViewModel. Each message update hands a
 * fresh cursor to MessageAdapter.swapCursor, which also chooses where to scroll. Contact actions
 * run as reactive calls stored in disposable fields, with a progress bar and a tap-swallowing mask
 * shown until they finish. onPause saves the draft text and list position into the view model, and
 * onResume puts the draft back.
 */
package com.bravaren.manycam.ui.activity.start.contacts

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.format.DateUtils
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.v2
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import b9.NavActions
import b9.TimeUtils
import com.bravaren.manycam.R
import com.bravaren.manycam.ui.controls.ToastHelper
import com.bravaren.manycam.ui.widgets.ContextMenu
import com.bravaren.manycam.ui.widgets.KeyboardInsetListener
import com.bravaren.manycam.ui.widgets.NotifyingLinearLayoutManager
import d7.ContactState
import d7.MessageType
import d7.SendStatus
import f6.NotificationService
import g6.CallInfo
import g6.CallStatus
import i8.ConfirmDeleteDialog
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import l8.ContactDetailsDirections
import l8.MessageListViewModel
import l8.TextFormatter
import org.json.JSONException
import org.json.JSONObject

class MessageListFragment: Fragment(R.layout.message_list_fragment_layout) {
    /**
     * Subscriptions for swipe refresh, older-page loading and the current contact action.
     * pagingDisposable also acts as an in-flight flag: it is non-null only while a page load runs,
     * so scrolling cannot start a second load until the first one completes or fails.
     */
    private var refreshDisposable: r9.b_2? = null
    private var pagingDisposable: r9.b_2? = null
    private var actionDisposable: r9.b_2? = null
    private val viewModel by activityViewModels<MessageListViewModel>()
    /**
     * One dialog instance for the whole fragment; showDeleteConfirm checks isAdded so repeated
     * taps cannot show it twice.
     */
    private val confirmDeleteDialog = ConfirmDeleteDialog()

    /**
     * Colour palettes for the placeholder photo; TextFormatter.b picks an entry from each using
     * the value of viewModel.E(), so the background and text colours are chosen the same way.
     */
    private lateinit var backgroundColors: IntArray
    private lateinit var textColors: IntArray

    /**
     * Pixel sizes read once in onViewCreated and used by updatePopupPosition to place the context
     * menu.
     */
    private var contextMenuWidth: Int = 0
    private var contextMenuMargin: Int = 0

    /**
     * Arrows drawn beside a call report's time: blue for calls that ended normally, red for
     * rejected or unanswered ones, with the incoming or outgoing variant chosen by the holder.
     */
    private var incomingRedArrow: Drawable? = null
    private var incomingBlueArrow: Drawable? = null
    private var outgoingRedArrow: Drawable? = null
    private var outgoingBlueArrow: Drawable? = null

    private lateinit var rootView: View
    private lateinit var popupMenu: ContextMenu
    private lateinit var messageInput: EditText
    private lateinit var onlineStatusView: TextView
    private lateinit var scrollDownView: View
    private lateinit var unreadCountView: TextView
    private lateinit var emptyListPage: View
    private lateinit var emptyView: View
    private lateinit var recyclerView: RecyclerView
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var adapter: MessageAdapter
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var progressBar: ProgressBar
    private lateinit var maskView: View

    @SuppressLint("NotifyDataSetChanged")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A missing argument falls back to 0, and that value is still passed on to the view model.
        val contactViewId = arguments?.getInt("contact_id") ?: 0
        viewModel.e0(contactViewId)
        val res = resources
        contextMenuWidth = res.getDimensionPixelSize(R.dimen.context_menu_width)
        contextMenuMargin = res.getDimensionPixelSize(R.dimen.messages_popup_menu_margin)
        backgroundColors = res.getIntArray(R.array.contact_background_colors)
        textColors = res.getIntArray(R.array.contact_text_colors)

        incomingRedArrow =
                ResourcesCompat.getDrawable(res, R.drawable.ic_incoming_arrow_red, null)
        incomingBlueArrow =
            ResourcesCompat.getDrawable(res, R.drawable.ic_incoming_arrow_blue, null)
        outgoingRedArrow =
            ResourcesCompat.getDrawable(res, R.drawable.ic_outgoing_arrow_red, null)
        outgoingBlueArrow =
            ResourcesCompat.getDrawable(res, R.drawable.ic_outgoing_arrow_blue, null)

        rootView = view
        rootView.setOnClickListener(::onRootClicked)
        rootView.findViewById<View>(R.id.recycler_view_wrapper).setOnClickListener(::onListClicked)
        emptyListPage = rootView.findViewById(R.id.empty_message_list_page)
        val emptyListPrimaryText = emptyListPage.findViewById<TextView>(R.id.empty_list_primary_text)
        val emptyListSecondaryText
            = emptyListPage.findViewById<TextView>(R.id.empty_list_secondary_text)
        rootView.findViewById<View>(R.id.button_back).setOnClickListener(::onBackClicked)
        rootView.findViewById<View>(R.id.button_more).setOnClickListener(::onMoreClicked)
        val sendButton = rootView.findViewById<View>(R.id.send_message_button)
        sendButton.setOnClickListener(::onSendClicked)
        messageInput = rootView.findViewById(R.id.message_text)
        messageInput.addTextChangedListener(MessageInputWatcher(sendButton))
        val headerText = rootView.findViewById<TextView>(R.id.header_text)
        val defaultPhotoText = rootView.findViewById<TextView>(R.id.default_photo_text)
        val bannedIcon = rootView.findViewById<View>(R.id.banned_mark)
        onlineStatusView = rootView.findViewById(R.id.online_status)
        unreadCountView = rootView.findViewById(R.id.unread_count)
        scrollDownView = rootView.findViewById(R.id.scroll_down_view)
        rootView.findViewById<View>(R.id.scroll_down_button).setOnClickListener(::onScrollDownClicked)
        val unblockButton = rootView.findViewById<TextView>(R.id.unblock_button)
        unblockButton.setOnClickListener(::onUnblockClicked)
        adapter = MessageAdapter()
        recyclerView = rootView.findViewById(R.id.recycler_view)
        // stackFromEnd fills the list from the bottom, so a short conversation sits next to the
        // input field, as in a chat.
        layoutManager = NotifyingLinearLayoutManager(RecyclerView.VERTICAL, null).apply {
            stackFromEnd = true
        }
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        recyclerView.setOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // When scrolling stops, the id of the last visible message goes to the view model;
                // getMessageId returns -1 when that position has no row, for example when the list
                // is empty.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val lastVisible = layoutManager.findLastVisibleItemPosition()
                    viewModel.U(adapter.getMessageId(lastVisible))
                }
                // isAtBottom treats any of the last three positions as the bottom, so the
                // scroll-down button shows only when the user is further up than that.
                scrollDownView.visibility = if (adapter.isAtBottom()) {
                    View.GONE
                } else {
                    View.VISIBLE
                }

                // Load older messages when the list is scrolled close to its top
                if (layoutManager.findFirstVisibleItemPosition() < 20
                    && pagingDisposable == null) {
                    // The field is set before any result arrives, and both callbacks reset it to
                    // null, so the next scroll near the top can start another load.
                    pagingDisposable = viewModel.S().m(
                        { pagingDisposable = null },
                        {
                            ToastHelper.d(context, it.localizedMessage)
                            pagingDisposable = null
                        }
                    )
                }
            }
        })
        emptyView = rootView.findViewById(R.id.empty_field)
        refreshLayout = rootView.findViewById(R.id.swipe_refresh_view)
        // Both outcomes stop the spinner. On success the whole list is rebound, because refreshed
        // rows can change anywhere in the cursor.
        refreshLayout.setOnRefreshListener {
            refreshDisposable = viewModel.a0()
                .j(q9.b_2.c())
                .m(
                    {
                        refreshLayout.isRefreshing = false
                        adapter.notifyDataSetChanged()
                    },
                    {
                        refreshLayout.isRefreshing = false
                        ToastHelper.d(context, it.localizedMessage)
                    }
                )
        }
        popupMenu = ContextMenu(rootView.findViewById(R.id.context_menu))
        progressBar = rootView.findViewById(R.id.progress_bar)
        maskView = rootView.findViewById(R.id.mask)
        // The empty listener makes the mask consume taps, so the controls underneath cannot be
        // used while setLoading shows it.
        maskView.setOnClickListener {}

        NotificationService.l()
        // Online status depends on this value and on the contact state, so it is recomputed here
        // and again in the contact observer.
        viewModel.Q().observe(viewLifecycleOwner) {
            updateOnlineStatus()
        }
        // The emitted value is ignored: every emission makes the adapter take a fresh cursor from
        // viewModel.H(), and swapCursor closes the previous one.
        viewModel.J().observe(viewLifecycleOwner) {
            adapter.swapCursor(viewModel.H())
        }
        // True means the conversation has no messages, so the placeholder page replaces the list.
        viewModel.I().observe(viewLifecycleOwner) {
            emptyListPage.visibility = if (it) View.VISIBLE else View.GONE
            recyclerView.visibility = if (it) View.GONE else View.VISIBLE
        }
        // Only linked and banned contacts are shown; any other state leaves the screen. A banned
        // contact gets a read-only view: the input is hidden, the photo uses the blocked colour
        // with no initials, the unblock button appears and the empty-list text changes.
        viewModel.B().observe(viewLifecycleOwner) { contact ->
            if (contact.d() != ContactState.linked
                && contact.d() != ContactState.banned) {
                navigateBack()
            } else {
                headerText.text = contact.b()
                showContextMenu(contact.d())
                messageInput.visibility = if (contact.d() == ContactState.linked) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                updateOnlineStatus()
                if (contact.d() == ContactState.linked) {
                    defaultPhotoText.setBackgroundColor(TextFormatter.b(backgroundColors,
                        viewModel.E()))
                    defaultPhotoText.setTextColor(TextFormatter.b(textColors,
                        viewModel.E()))
                    defaultPhotoText.text = TextFormatter.a(contact.b())
                    bannedIcon.visibility = View.GONE
                    unblockButton.visibility = View.GONE
                    emptyListPrimaryText.setText(R.string.no_messages)
                    emptyListSecondaryText.visibility = View.VISIBLE
                } else {
                    defaultPhotoText.setBackgroundColor(
                        ContextCompat.getColor(requireContext(), R.color.blocked_photo_bg)
                    )
                    defaultPhotoText.text = null
                    bannedIcon.visibility = View.VISIBLE
                    unblockButton.visibility = View.VISIBLE
                    emptyListPrimaryText.setText(R.string.no_messages_blocked)
                    emptyListSecondaryText.visibility = View.GONE
                }
            }
        }
        // The count is formatted with the default locale, and the badge is hidden when the count
        // is zero or less.
        viewModel.M().observe(viewLifecycleOwner) {
            unreadCountView.text =
                    String.format(Locale.getDefault(),"%d", it)
            unreadCountView.visibility = if (it > 0) View.VISIBLE else View.GONE
        }
    }

    /**
     * The keyboard listener is registered only while the fragment is resumed. The draft saved by
     * viewModel.b0 in onPause is put back into the field here.
     */
    override fun onResume() {
        super.onResume()
        viewModel.G().a(keyboardListener)
        messageInput.setText(viewModel.R())
        messageInput.requestFocus()
    }

    /**
     * Saves the draft and the last fully visible position, hides the soft keyboard, cancels the
     * refresh and contact-action subscriptions, closes the menu and stops the refresh spinner.
     */
    override fun onPause() {
        super.onPause()
        viewModel.G().e(keyboardListener)
        viewModel.b0(messageInput.text.toString())
        viewModel.c0(layoutManager.findLastCompletelyVisibleItemPosition())
        val imm = requireActivity()
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(rootView.windowToken, 0)
        refreshDisposable?.dispose()
        actionDisposable?.dispose()
        popupMenu.f()
        refreshLayout.isRefreshing = false
    }

    /**
     * Taps on the background, the list wrapper or any message item all close the context menu.
     */
    private fun onRootClicked(view: View) {
        popupMenu.f()
    }

    private fun onListClicked(view: View) {
        popupMenu.f()
    }

    private fun onBackClicked(view: View) {
        navigateBack()
    }

    private fun onMoreClicked(view: View) {
        updatePopupPosition()
    }

    private fun onSendClicked(view: View) {
        sendMessage()
    }

    /**
     * Smooth-scrolls to the last item. swapCursor makes the same view model call when its scroll
     * target lands near the bottom.
     */
    private fun onScrollDownClicked(view: View) {
        recyclerView.smoothScrollToPosition(adapter.itemCount - 1)
        viewModel.X()
    }

    private fun onUnblockClicked(view: View) {
        unbanContact()
    }

    private fun onCallClicked(view: View) {
        startCall()
    }

    private fun onEditClicked(view: View) {
        openContactDetails()
    }

    private fun onUnbanClicked(view: View) {
        unbanContact()
    }

    private fun onBanClicked(view: View) {
        banContact()
    }

    private fun onDeleteClicked(view: View) {
        showDeleteConfirm()
    }

    /**
     * The menu is rebuilt on each contact update. Call is added only when state.c() holds, and the
     * ban toggle only when state.b() holds. For a banned contact the toggle shows the unblock icon
     * and label and calls onUnbanClicked; otherwise it shows block and calls onBanClicked. Edit
     * and delete are always added.
     */
    private fun showContextMenu(state: ContactState) {
        popupMenu.b()
        if (state.c()) {
            popupMenu.a(layoutInflater,
                R.drawable.ic_call_24dp,
                R.string.ctx_menu_call,
                ::onCallClicked)
        }
        popupMenu.a(layoutInflater,
            R.drawable.ic_edit_dark,
            R.string.ctx_menu_edit,
            ::onEditClicked)
        if (state.b()) {
            popupMenu.a(layoutInflater,
                if (state == ContactState.banned) R.drawable.ic_unblock else R.drawable.ic_block,
                if (state == ContactState.banned) R.string.ctx_menu_unban else
                    R.string.ctx_menu_ban,
                if (state == ContactState.banned) ::onUnbanClicked else ::onBanClicked
            )
        }
        popupMenu.a(layoutInflater,
            R.drawable.ic_delete,
            R.string.ctx_menu_delete,
            ::onDeleteClicked)
    }

    /**
     * The x offset is metrics.h() minus the menu width minus the margin. For example, with 1080,
     * 560 and 16, x is 504, so the menu's right edge sits one margin in from that width. The y
     * offset is the margin passed through bb.a_2.a.
     */
    private fun updatePopupPosition() {
        val metrics = viewModel.F()
        popupMenu.g(metrics.h(), metrics.g())
        popupMenu.i(
            metrics.h() - contextMenuWidth - contextMenuMargin,
            bb.a_2.a(contextMenuMargin.toFloat())
        )
    }

    /**
     * Closes the menu and switches the spinner and the mask together, so the screen stays blocked
     * for the whole action.
     */
    private fun setLoading(isLoading: Boolean) {
        popupMenu.f()
        progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        maskView.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    /**
     * When the result satisfies it.e() and its map has a "message" key, that text is shown as a
     * toast. Both success and error clear the loading state, and the new contact state reaches the
     * screen through the contact LiveData.
     */
    private fun unbanContact() {
        popupMenu.f()
        setLoading(true)
        actionDisposable = viewModel.h0()
            .i(q9.b_2.c())
            .l(
                {
                    setLoading(false)
                    if (it.e() && it.a().containsKey("message")) {
                        ToastHelper.d(context, it.a()["message"].toString())
                    }
                },
                { error ->
                    ToastHelper.d(context, error.localizedMessage)
                    setLoading(false)
                }
            )

    }

    /**
     * After the user confirms in the dialog, deleteContact runs.
     */
    private fun showDeleteConfirm() {
        popupMenu.f()
        if (!confirmDeleteDialog.isAdded) {
            confirmDeleteDialog.g { deleteContact() }
            confirmDeleteDialog.show(parentFragmentManager,
                "ConfirmDeleteDialog")
        }
    }

    /**
     * Unlike ban and unban, a success with no message to show leaves the screen. A success that
     * carries a message keeps the user here and shows the message.
     */
    private fun deleteContact() {
        setLoading(true)
        actionDisposable = viewModel.z()
            .i(q9.b_2.c())
            .l(
                {
                    setLoading(false)
                    if (it.e() && it.a().containsKey("message")) {
                        ToastHelper.d(context, it.a()["message"].toString())
                    } else {
                        navigateBack()
                    }
                },
                { error ->
                    ToastHelper.d(context, error.localizedMessage)
                    setLoading(false)
                }
            )
    }

    private fun banContact() {
        popupMenu.f()
        setLoading(true)
        actionDisposable = viewModel.w()
            .i(q9.b_2.c())
            .l(
                {
                    setLoading(false)
                    if (it.e() && it.a().containsKey("message")) {
                        ToastHelper.d(context, it.a()["message"].toString())
                    }
                },
                { error ->
                    ToastHelper.d(context, error.localizedMessage)
                    setLoading(false)
                }
            )
    }

    /**
     * Has three outcomes. If viewModel.x() holds, a toast asks the user to stop other outputs. If
     * RECORD_AUDIO is not granted, a permission request is started instead. Otherwise the call
     * starts behind the loading mask, and its result goes to viewModel.g0.
     */
    private fun startCall() {
        popupMenu.f()
        if (viewModel.x()) {
            ToastHelper.c(context, R.string.msg_stop_other_outputs)
        } else if (!viewModel.L().d(Manifest.permission.RECORD_AUDIO)) {
            viewModel.L().q()
        } else {
            setLoading(true)
            actionDisposable = viewModel.y()
                .i(q9.b_2.c())
                .l(
                    {
                        setLoading(false)
                        viewModel.g0(it)
                    },
                    { error ->
                        setLoading(false)
                        ToastHelper.d(context, error.localizedMessage)
                    }
                )
        }
    }

    /**
     * Opens the contact details destination, using the same viewModel.E() value that colours the
     * photo.
     */
    private fun openContactDetails() {
        popupMenu.f()
        NavActions.c(t2.d_2.a(this),
            ContactDetailsDirections.a(viewModel.E()))
    }

    private fun navigateBack() {
        t2.d_2.a(this).R()
    }

    /**
     * Does nothing until the first contact has arrived. After that, the status shows only when
     * viewModel.O() holds and the contact is linked, so banned contacts never appear online.
     */
    private fun updateOnlineStatus() {
        val lastContact = viewModel.B().value
        if (lastContact != null) {
            onlineStatusView.visibility = if (viewModel.O()
                && lastContact.d() == ContactState.linked
            ) View.VISIBLE else View.GONE
        }
    }

    /**
     * Trimming removes every character up to and including a space, so control characters go too.
     * Input that is blank after trimming sends nothing, but the field is still cleared.
     */
    @SuppressLint("CheckResult")
    private fun sendMessage() {
        val text = messageInput.text.toString().trim { it <= ' ' }
        if (!TextUtils.isEmpty(text)) {
            viewModel.d0(text)
                .j(q9.b_2.c())
                .m(
                    {},
                    { e -> ToastHelper.d(context, e.localizedMessage) }
                )
        }
        messageInput.setText("")
    }

    /**
     * Hides the send button whenever the field is empty, including right after sendMessage clears
     * it. Whitespace-only text still shows the button, because only sendMessage trims.
     */
    private class MessageInputWatcher(private val sendButton: View): TextWatcher {
        override fun beforeTextChanged(s: CharSequence,
                                       start: Int,
                                       count: Int,
                                       after: Int) {}
        override fun onTextChanged(s: CharSequence,
                                   start: Int,
                                   before: Int,
                                   count: Int) {
            sendButton.visibility = if (TextUtils.isEmpty(s)) View.GONE else View.VISIBLE
        }
        override fun afterTextChanged(s: Editable) {}
    }

    /**
     * Base holder. A tap on an item closes the menu. The adapter uses dateView for day headers and
     * containerView for top margins. The base bind sets nothing, and CallReportHolder relies on
     * that when a row has no call info.
     */
    private open inner class MessageHolder(itemView: View)
        : RecyclerView.ViewHolder(itemView) {
        private val timeView: TextView = itemView.findViewById(R.id.time)
        val dateView: TextView = itemView.findViewById(R.id.message_date)
        val containerView: View = itemView

        init {
            itemView.setOnClickListener(::onItemClicked)
        }

        private fun onItemClicked(view:View) {
            popupMenu.f()
        }

        open fun bind(messageText: String?, timeText: String?, callInfo: CallInfo?, status: SendStatus)
        {
        }

        protected fun getTimeView(): TextView {
            return timeView
        }
    }

    private open inner class IncomingTextHolder(itemView: View)
        : MessageHolder(itemView) {
        private val bodyText: TextView = itemView.findViewById(R.id.text)

       /**
        * The text is measured with a default Paint and compared with metrics.d(240f). For example,
        * 200 against 720 gives about 0.28, below 0.9, so the body gets right padding of
        * metrics.d(12f) plus the measured time width. A ratio of 0.9 or more gives bottom padding
        * instead.
        */
       override fun bind(messageText: String?, timeText: String?, callInfo: CallInfo?, status: SendStatus) {
           val metrics = viewModel.F()
           getTimeView().text = timeText

           // Short messages keep the time beside the text, long ones put it below
           if (Paint().measureText(messageText) / metrics.d(240f) < 0.9f) {
               getTimeView().measure(metrics.h(), metrics.g())
               val timeViewWidth = getTimeView().measuredWidth
               bodyText.setPadding(0, 0, bb.a_2.a(metrics.d(12f) + timeViewWidth), 0)
           } else {
               bodyText.setPadding(0, 0, 0, bb.a_2.a(metrics.d(12f)))
           }

           bodyText.text = messageText
        }
    }

    /**
     * Keeps the incoming text layout and adds a send-status icon. The icon is hidden once the
     * message is sent and shows a failed or sending image otherwise.
     */
    private inner class OutgoingTextHolder(itemView: View) : IncomingTextHolder(itemView) {
        private val sendStatusIcon: ImageView = itemView.findViewById(R.id.send_status)

        override fun bind(messageText: String?, timeText: String?, callInfo: CallInfo?, status: SendStatus) {
            super.bind(messageText, timeText, callInfo, status)
            when (status) {
                SendStatus.Sent -> sendStatusIcon.visibility = View.GONE
                SendStatus.Unsent -> {
                    sendStatusIcon.visibility = View.VISIBLE
                    sendStatusIcon.setImageResource(R.drawable.ic_send_failed)
                }
                SendStatus.Sending -> {
                    sendStatusIcon.visibility = View.VISIBLE
                    sendStatusIcon.setImageResource(R.drawable.ic_sending)
                }
                else -> {}
            }
        }
    }

    /**
     * The incoming flag picks the label and the arrow variant. For ended calls, durations under 60
     * use the plural short format. For example, 45 gives a quantity string built from timeText and
     * 45, while 125 uses the long format with TimeUtils.a(125). Rejected and unanswered calls show
     * only the time, with a red arrow.
     */
    private open inner class CallReportHolder(itemView: View,
                                         private val incoming: Boolean)
        : MessageHolder(itemView) {
        private val callLabel: TextView = itemView.findViewById(R.id.text)

        override fun bind(messageText: String?, timeText: String?, callInfo: CallInfo?, status: SendStatus) {
            if (callInfo == null) {
                super.bind(messageText, timeText, null, status)
                return
            }
            when (callInfo.a()) {
                CallStatus.ended -> {
                    callLabel.setText(if (incoming)
                        R.string.incoming_call
                    else
                        R.string.outgoing_call)
                    if (callInfo.b() < 60)
                        getTimeView().text = resources.getQuantityString(
                            R.plurals.call_duration_format_short,
                            callInfo.b(),
                            timeText,
                            callInfo.b()
                        )
                    else
                        getTimeView().text = resources.getString(
                            R.string.call_duration_format_long,
                            timeText,
                            TimeUtils.a(callInfo.b())
                        )
                    getTimeView().setCompoundDrawablesWithIntrinsicBounds(
                        if (incoming) incomingBlueArrow else outgoingBlueArrow,
                        null,
                        null,
                        null
                        )
                }
                CallStatus.rejected -> {
                    callLabel.setText(R.string.rejected_call)
                    getTimeView().text = timeText
                    getTimeView().setCompoundDrawablesWithIntrinsicBounds(
                        if (incoming) incomingRedArrow else outgoingRedArrow,
                        null,
                        null,
                        null
                    )
                }
                CallStatus.no_reply -> {
                    callLabel.setText(R.string.missed_call)
                    getTimeView().text = timeText
                    getTimeView().setCompoundDrawablesWithIntrinsicBounds(
                        if (incoming) incomingRedArrow else outgoingRedArrow,
                        null,
                        null,
                        null
                    )
                }
                else -> {}
            }
        }
    }

    /**
     * Reads the shared cursor by column index: 0 is the message id, 1 the MessageType ordinal, 2
     * the text, 3 the value passed to viewModel.P to choose the side, 4 the date string, 5 JSON
     * with a "call" object, and 6 the SendStatus ordinal.
     */
    private inner class MessageAdapter : RecyclerView.Adapter<MessageHolder>() {
        private var cursor: Cursor? = null
        private val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())
        /**
         * Compared with viewModel.D() in swapCursor to tell whether the new cursor belongs to a
         * different contact; it is updated at the end of each swap.
         */
        private var lastContactId: String? = null
        /**
         * Parsed dates keyed by message id, holding up to 100 entries. onBindViewHolder parses
         * both the current and the previous row, so caching avoids parsing each date twice. The
         * cache is emptied when the contact changes.
         */
        private val dateCache = LruCache<Int, Date>(100)

        /**
         * A null column gives null. Malformed JSON or a missing "call" key throws JSONException,
         * which is caught and also gives null, so the holder falls back to its base bind.
         */
        private fun parseCallInfo(cursor: Cursor): CallInfo? {
            try {
                return cursor.getString(5)?.let { CallInfo.a(JSONObject(it).getJSONObject("call")) }
            } catch (e: JSONException) {
            }
            return null
        }

        /**
         * The absolute view type picks the layout kind: 2 is a call report, and 1 or any other
         * value is a text message. The sign picks the side: positive inflates incoming layouts,
         * negative outgoing ones. For example, -2 gives an outgoing call report with incoming
         * false.
         */
        override fun onCreateViewHolder(parent: ViewGroup,
                                        viewType: Int): MessageHolder {
            return  when (Math.abs(viewType)) {
                1 -> if (viewType > 0) {
                    IncomingTextHolder(LayoutInflater.from(activity).inflate(R.layout.incoming_text_message,
                        parent,
                        false))
                } else {
                    OutgoingTextHolder(LayoutInflater.from(activity).inflate(R.layout.outgoing_text_message,
                        parent,
                        false))
                }
                2 -> {
                    val layout = if (viewType > 0)
                        R.layout.incoming_call_report else R.layout.outgoing_call_report
                    CallReportHolder(LayoutInflater.from(activity).inflate(layout, parent, false)
                    , viewType > 0)
                }
                else -> if (viewType > 0) {
                    IncomingTextHolder(LayoutInflater.from(activity).inflate(R.layout.incoming_text_message,
                        parent,
                        false))
                } else {
                    OutgoingTextHolder(LayoutInflater.from(activity).inflate(R.layout.outgoing_text_message,
                        parent,
                        false))
                }
            }
        }

        /**
         * Returns -1 when there is no cursor, the cursor is closed or the position is out of
         * range.
         */
        fun getMessageId(position: Int): Int {
            return if (moveToPosition(position)) {
                cursor!!.getInt(0)
            } else {
                -1
            }
        }

        /**
         * For example, with 50 items, a last visible position of 47 counts as the bottom, while 46
         * does not.
         */
        fun isAtBottom(): Boolean {
            val lastVisible = layoutManager.findLastVisibleItemPosition()
            return lastVisible >= itemCount - 3
        }

        /**
         * Looks up the cache by the id in column 0 and parses column 4 with TimeUtils.e only on a
         * miss.
         */
        private fun getMessageDate(cursor: Cursor): Date {
            val messageId = cursor.getInt(0)
            var messageDate = dateCache[messageId]
            if (messageDate == null) {
                messageDate = TimeUtils.e(cursor.getString(4))
                dateCache.put(messageId, messageDate)
            }
            return messageDate
        }

        override fun getItemCount(): Int {
            return if (cursor != null) cursor!!.count else 0
        }

        // A negative view type marks a message shown on the right-hand side
        override fun getItemViewType(position: Int): Int {
            // Positions that cannot be read default to Message on the left. Otherwise the type
            // comes from MessageType.b() of the stored ordinal and is negated when viewModel.P is
            // true; for example, 2 becomes -2.
            var type = MessageType.Message.b()
            val showRight = if (moveToPosition(position)) {
                type = MessageType.values()[cursor!!.getInt(1)].b()
                viewModel.P(cursor!!.getInt(3))
            } else {
                false
            }
            if (showRight) type *= -1
            return type
        }

        /**
         * The previous row is read first, for its date and side, and then the cursor is moved to
         * the current row. The cursor is shared, so each row's columns must be read right after
         * its own move. At position 0 there is no previous row, so lastDate is null and showRight
         * is false.
         */
        override fun onBindViewHolder(holder: MessageHolder, position: Int) {
            var lastDate: Date? = null
            var showRight = false
            if (moveToPosition(position - 1)) {
                lastDate = getMessageDate(cursor!!)
                showRight = viewModel.P(cursor!!.getInt(3))
            }

            if (moveToPosition(position)) {
                val messageText = cursor!!.getString(2)
                val msgDate = getMessageDate(cursor!!)
                val isNewDay = TimeUtils.c(msgDate, lastDate)
                // A new day gets a date header and a 16dp top margin. Within the same day, the
                // margin is 8dp when the previous message is on the same side and 16dp when the
                // side changes.
                if (isNewDay) {
                    holder.dateView.visibility = View.VISIBLE
                    holder.dateView.text = DateUtils.formatDateTime(
                        requireContext(),
                        msgDate.time,
                        if (TimeUtils.d(msgDate))
                            DateUtils.FORMAT_SHOW_DATE
                        else DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR
                    )
                    setTopMargin(holder.containerView, 16)
                } else {
                    holder.dateView.visibility = View.GONE
                    setTopMargin(holder.containerView,
                        if (showRight == viewModel.P(cursor!!.getInt(3))) 8 else 16)
                }
                holder.bind(
                    messageText,
                    timeFormat.format(msgDate),
                    parseCallInfo(cursor!!),
                    SendStatus.values()[cursor!!.getInt(6)]
                )
            }
        }

        /**
         * All cursor reads in the adapter go through this check, which fails for a null or closed
         * cursor and for any position the cursor cannot reach, including -1.
         */
        private fun moveToPosition(position: Int): Boolean {
            return cursor != null && !cursor!!.isClosed
                    && cursor!!.moveToPosition(position)
        }

        /**
         * The dp value is converted with metrics.d and then bb.a_2.a. Assigning layoutParams back
         * makes the view apply the new margin.
         */
        private fun setTopMargin(view: View, dp: Int) {
            val layoutParams = view.layoutParams as RecyclerView.LayoutParams
            layoutParams.topMargin = bb.a_2.a(viewModel.F().d(dp.toFloat()))
            view.layoutParams = layoutParams
        }

        /**
         * Chooses the scroll anchor. On a new contact, including the first cursor, the anchor
         * comes from viewModel.T(count - 1) and the date cache is cleared. If the list was at the
         * bottom, it jumps to the new last row. Otherwise it keeps the same top message by
         * shifting for rows added above it; for example, old 50, new 70 and first visible 5 give
         * 25. A null cursor leaves the anchor at 0.
         */
        @SuppressLint("NotifyDataSetChanged")
        fun swapCursor(newCursor: Cursor?) {
            cursor?.close()
            var anchorPosition = 0
            if (newCursor != null) {
                val contactChanged = lastContactId == null
                        || lastContactId != viewModel.D()
                anchorPosition = if (contactChanged) {
                    viewModel.T(newCursor.count - 1)
                        .also { dateCache.evictAll() }
                } else if (isAtBottom()) {
                    newCursor.count - 1
                } else {
                    newCursor.count - cursor!!.count +
                            layoutManager.findFirstCompletelyVisibleItemPosition()
                }
            }
            cursor = newCursor
            notifyDataSetChanged()
            recyclerView.scrollToPosition(anchorPosition)
            // An anchor within the last three rows counts as reaching the bottom, so the view
            // model is told and the scroll-down button is hidden.
            if (anchorPosition >= itemCount - 3) {
                viewModel.X()
                scrollDownView.visibility = View.GONE
            }
            lastContactId = viewModel.D()
        }
    }

    /**
     * Resizes emptyView to match the keyboard inset. From Android R on, the reported height is
     * replaced by the bottom of the root window insets of v2.m.a() minus the bottom of v2.m.d().
     * On older versions the reported height is used as is.
     */
    private val keyboardListener: KeyboardInsetListener = object: KeyboardInsetListener {
        override fun onInsetChanged(insetHeightPixels: Int) {
            var totalInset = insetHeightPixels
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val insetsCompat
                        = rootView.rootWindowInsets
                val navBarInset
                        = insetsCompat.getInsets(v2.m.d()).bottom
                totalInset = insetsCompat.getInsets(v2.m.a()).bottom - navBarInset
            }
            val params = emptyView.layoutParams
            params.height = totalInset
            emptyView.layoutParams = params
        }
    }

    companion object {
        private val TAG = MessageListFragment::class.java.simpleName
    }
}
