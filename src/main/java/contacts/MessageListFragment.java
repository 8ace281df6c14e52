/*
 * Shows one contact's message thread. A Cursor from the activity-scoped ContactDetailViewModel
 * feeds a RecyclerView, with a text input, a header that shows the contact's state, and a popup
 * menu for call, edit, ban, unban and delete. LiveData observers registered in onCreateView drive
 * cursor swaps, the empty page, the header and the unread badge. User actions start Rx requests on
 * the view model, observed on the main thread, and their callbacks clear the loading mask or show
 * a toast. onCreateView must run before any handler, because it assigns every view field those
 * handlers use. onPause stores the draft and scroll position, which onResume and swapCursor read
 * back.
 */
package contacts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.contacts.CallRecord;
import app.contacts.Contact;
import app.contacts.ContactStatus;
import app.contacts.MessageSentStatus;
import app.contacts.OperationResult;
import app.call.VideoCallManager;
import app.media.FragmentHelper;
import app.media.TimeUtils;
import app.screen.ScreenHelper;
import app.session.AnalyticsEvents;
import app.session.ContextHolder;
import app.di2.Injector;
import app.topbar.ChildAwareFragment;
import app.topbar.StyledAlertDialog;

import com.bravaren.manycam.R;
import com.bravaren.manycam.ui.widgets.KeyboardHeightProvider;
import com.bravaren.manycam.ui.widgets.ContextMenu;
import com.bravaren.manycam.ui.widgets.NotifyingLinearLayoutManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import keyboard.KeyboardPopup;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import javax.inject.Inject;

import message.MessageType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Back presses are routed through isBlocking, which offers them to child fragments first; the edit
 * screen is hosted as a child of this fragment.
 */
public class MessageListFragment extends ChildAwareFragment {

    // Injected
    @Inject ContextHolder ctx;
    @Inject VideoCallManager callManager;
    @Inject Resources resources;
    @Inject ScreenHelper screenHelper;
    /**
     * The keyboard listener is registered with this provider in onResume and removed in onPause,
     * so height updates arrive only while the fragment is resumed.
     */
    @Inject KeyboardHeightProvider keyboardProvider;

    private View rootView;
    private ContextMenu contextMenu;

    private SwipeRefreshLayout swipeRefreshLayout;

    private ProgressBar progressBar;
    private View maskView;
    private View emptyField;

    private View emptyMessagePage;
    private View scrollDownView;

    private TextView onlineStatusView;
    private TextView unreadCountView;

    /**
     * Pixel sizes read once in the constructor. showContextMenu uses them to place the popup
     * against the right edge of the screen.
     */
    private final int contextMenuWidth;
    private final int popupMenuMargin;

    private RecyclerView recyclerView;
    private MessageAdapter messageAdapter;
    private LinearLayoutManager layoutManager;

    /**
     * Call arrows loaded in onCreateView: the red ones mark missed and rejected calls, the blue
     * ones mark ended calls, in CallReportViewHolder.
     */
    private Drawable incomingArrowRed;
    private Drawable outgoingArrowRed;

    private Drawable incomingArrowBlue;
    private Drawable outgoingArrowBlue;

    private EditText messageEditText;
    /**
     * Colour tables for the initials badge; updateContactState picks entries from them by
     * contactId.
     */
    private int[] contactBackgroundColors;
    private int[] contactTextColors;

    /**
     * loadSubscription covers pull-to-refresh, and scrollSubscription doubles as an in-flight flag
     * for the request made near the top of the list. actionSubscription holds the latest ban,
     * unban, call or delete request; onPause disposes the load and action ones.
     */
    private Disposable loadSubscription;
    private Disposable scrollSubscription;
    private Disposable actionSubscription;

    /**
     * Located by tag, or created, in onCreateView and added as a child by openEditContact.
     */
    private EditContactFragment editContactFragment;
    private StyledAlertDialog confirmDeleteDialog;

    /**
     * Stays -1 until setContactId or the saved state provides a value; onCreateView hands it to
     * viewModel.setPosition.
     */
    private int contactId = -1;

    /**
     * Injection has to come first, because the injected resources field is read right after it to
     * get the menu dimensions.
     */
    public MessageListFragment() {
        Injector.inject(this);
        contextMenuWidth = resources.getDimensionPixelSize(R.dimen.context_menu_width);
        popupMenuMargin = resources.getDimensionPixelSize(R.dimen.messages_popup_menu_margin);
    }

    /**
     * Base holder shared by every row layout. Each layout has a date header and a time view. A tap
     * on any row only closes the context menu.
     */
    private class MessageViewHolder extends RecyclerView.ViewHolder{
        protected View itemView;
        protected TextView dateView;
        protected TextView timeView;

        public MessageViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(view -> onItemClick(view));

            this.itemView = itemView;
            timeView = itemView.findViewById(R.id.time);
            dateView = itemView.findViewById(R.id.message_date);
        }

        /**
         * No-op in the base. CallReportViewHolder falls back to it when a row has no call data,
         * leaving the views as they are.
         */
        void bind(String content, String time, CallRecord callInfo, MessageSentStatus status) {
            // do nothing;
        }

        private void onItemClick(View view) {
            contextMenu.hide();
        }
    }

    /**
     * Text bubble created for positive view types. Its padding decides whether the time sits
     * beside the text or below it.
     */
    private class IncomingTextViewHolder extends MessageViewHolder {

        protected TextView textView;

        public IncomingTextViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.text);
        }

        void bind(String content, String time, CallRecord callInfo, MessageSentStatus status) {
            timeView.setText(time);

            Paint paint = new Paint();
            // Width comes from a new Paint at its default text size, not the TextView's. Example:
            // if scale(240) gives 480 px, text of 432 px or more (0.9 of it) gets 12 scaled bottom
            // padding; shorter text gets right padding of the time width plus 12 scaled.
            float width =  paint.measureText(content);
            // short text leaves room for the time on the same line, longer text pushes it below
            if(width / screenHelper.scale(240.0F) >= 0.9f) {
                textView.setPadding(0, 0, 0, Math.round(screenHelper.scale(12.0F)));
            }
            else {
                // Plain pixel counts passed as measure specs carry mode UNSPECIFIED, so the time
                // view reports its natural width.
                timeView.measure(screenHelper.getWidth(), screenHelper.getHeight());
                int timeviewWidth = timeView.getMeasuredWidth();
                textView.setPadding(0, 0, Math.round(timeviewWidth + screenHelper.scale(12.0F)), 0);
            }

            textView.setText(content);
        }
    }

    /**
     * Reuses the text layout and padding logic of its parent and adds a send-state icon, for
     * negative view types.
     */
    private class OutgoingTextViewHolder extends IncomingTextViewHolder {

        private final ImageView statusView;

        public OutgoingTextViewHolder(View itemView) {
            super(itemView);
            statusView = itemView.findViewById(R.id.send_status);
        }

        void bind(String text, String time, CallRecord callInfo, MessageSentStatus status) {
            super.bind(text, time, callInfo, status);
            // Sent hides the icon, Unsent shows the failure icon and Sending shows the in-progress
            // icon.
            switch(status) {
                case Sent:
                    statusView.setVisibility(View.GONE);
                    break;
                case Unsent:
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setImageResource(R.drawable.ic_send_failed);
                    break;
                case Sending:
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setImageResource(R.drawable.ic_sending);
                    break;
            }
        }
    }

    /**
     * isIncoming follows the sign of the view type, which onCreateViewHolder passes in. It selects
     * the arrow drawable and the incoming or outgoing title for ended calls.
     */
    private class CallReportViewHolder extends MessageViewHolder {

        protected TextView titleView;
        private final boolean isIncoming;

        public CallReportViewHolder(View itemView, boolean isIncoming) {
            super(itemView);

            this.isIncoming = isIncoming;

            titleView = itemView.findViewById(R.id.text);
        }

        void bind(String content, String time, CallRecord callInfo, MessageSentStatus status) {
            if(callInfo == null) {
                super.bind(content, time, null, status);
            }
            else {
                // Missed and rejected calls show the plain time with a red arrow; ended calls add
                // the duration and a blue arrow.
                switch (callInfo.getCallResult()) {
                    case no_reply:
                        titleView.setText(R.string.missed_call);
                        timeView.setText(time);
                        timeView.setCompoundDrawablesWithIntrinsicBounds(isIncoming ? incomingArrowRed : outgoingArrowRed, null, null, null);
                        break;
                    case ended:
                        titleView.setText(isIncoming ? R.string.incoming_call : R.string.outgoing_call);
                        // Durations are in the units CallRecord reports, compared against 60. For
                        // example 45 uses the plural short format with quantity 45 and the
                        // arguments time and 45, while 125 uses the long format with
                        // TimeUtils.formatDuration(125).
                        if(callInfo.getDuration() < 60){
                            timeView.setText(resources.getQuantityString(R.plurals.call_duration_format_short, callInfo.getDuration(), time, callInfo.getDuration()));
                        }
                        else {
                            timeView.setText(resources.getString(R.string.call_duration_format_long, time, TimeUtils.formatDuration(callInfo.getDuration())));
                        }
                        timeView.setCompoundDrawablesWithIntrinsicBounds(isIncoming ? incomingArrowBlue : outgoingArrowBlue, null, null, null);
                        break;
                    case rejected:
                        titleView.setText(R.string.rejected_call);
                        timeView.setText(time);
                        timeView.setCompoundDrawablesWithIntrinsicBounds(isIncoming ? incomingArrowRed : outgoingArrowRed, null, null, null);
                        break;
                }
            }
        }
    }

    /**
     * Reads rows straight from the cursor by column index: 0 id, 1 MessageType ordinal, 2 text, 3
     * value passed to viewModel.isActive, 4 date string, 5 JSON payload, 6 MessageSentStatus
     * ordinal. The cursor has one shared position, so every read first moves it to the row it
     * needs.
     */
    private class MessageAdapter extends RecyclerView.Adapter<MessageViewHolder> {

        private Cursor cursor;
        private String contactKey;
        private final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        /**
         * Keeps up to 100 parsed dates keyed by message id, so rebinding a row skips parsing its
         * date again. It is emptied when the contact changes.
         */
        private final LruCache<Integer, Date> dateCache = new LruCache<>(100);

        /**
         * Yields null when the payload is null, is not valid JSON or has no "call" object, because
         * org.json raises JSONException in those cases.
         */
        private CallRecord readCallInfo(Cursor cursor) {
            String callInfo = cursor.getString(5); // json_payload;
            try {
                return callInfo == null ? null : CallRecord.fromJson(new JSONObject(callInfo).getJSONObject("call"));
            } catch (JSONException exception) {
                return null;
            }
        }

        /**
         * The id comes from the parameter and the date string from the field. Every caller passes
         * the field, so both refer to the same row.
         */
        private Date readMessageDate(Cursor cursor) {
            int id = cursor.getInt(0);
            Date date = dateCache.get(id);
            if(date == null) {
                date = TimeUtils.parseDate(this.cursor.getString(4)); // date
                dateCache.put(id, date);
            }
            return date;
        }

        /**
         * Returns -1 when there is no open cursor or no row at that position, for example when
         * RecyclerView reports -1 for an empty list.
         */
        private int getMessageId(int position) {
            return moveToPosition(position) ? cursor.getInt(0) : -1; // id
        }

        /**
         * Guard used before every read: it is false for a missing or closed cursor and for
         * positions outside the rows.
         */
        private boolean moveToPosition(int position) {
            return cursor != null && !cursor.isClosed() && cursor.moveToPosition(position);
        }

        /**
         * Replaces the cursor and picks a scroll target. A new contact restores its saved level,
         * defaulting to the last row. If the list was at the bottom, it goes to the new last row;
         * otherwise it keeps the current message in view. A null cursor leaves an empty list at
         * position 0.
         */
        @SuppressLint("NotifyDataSetChanged")
        private void swapCursor(Cursor next) {
            int oldCount = getItemCount();
            if(cursor != null) {
                cursor.close();
            }

            int newPosition = 0;

            if(next != null) {
                // True on the first swap, when contactKey is still null, and whenever the view
                // model's key differs from the one recorded at the end of the previous swap.
                boolean contactChanged = contactKey == null || !contactKey.equals(viewModel.getContactKey());
                if(contactChanged) {
                    // The last row index serves as the default, so a contact with no saved level
                    // opens at its newest message.
                    newPosition = viewModel.getLevelOrDefault(next.getCount() - 1);
                    dateCache.evictAll();
                }
                else if(this.isAtBottom()) {
                    newPosition = next.getCount() - 1;
                }
                else {
                    // Keeps the same message on screen after rows are added above it: the shift
                    // equals the growth in row count. Example: 50 rows become 70 with the first
                    // fully visible row at 10, so the new position is 70 - 50 + 10 = 30. This
                    // uses the old cursor's count, saved before it was closed at the top of this
                    // method.
                    newPosition = next.getCount() - oldCount + layoutManager.findFirstCompletelyVisibleItemPosition();
                }
            }

            cursor = next;
            notifyDataSetChanged();
            recyclerView.scrollToPosition(newPosition);
            // Landing within the last three rows counts as caught up. With 40 rows, targets 37 to
            // 39 clear the pending marker through removeContact and hide the scroll-down button.
            if(newPosition >= (getItemCount() - 3)) {
                viewModel.removeContact();
                scrollDownView.setVisibility(View.GONE);
            }
            // Recorded last, so the next swap can tell whether the contact changed.
            contactKey = viewModel.getContactKey();
        }

        /**
         * Sets the row's top margin after scaling the value through screenHelper: 16 before a date
         * header or a change of direction, 8 between rows in the same direction.
         */
        private void applyTopMargin(View view, int pixels) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            params.topMargin = Math.round(screenHelper.scale(pixels));
            view.setLayoutParams(params);
        }

        @Override
        public int getItemCount() {
            return cursor != null ? cursor.getCount() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            int type = MessageType.Message.getValue();
            if(moveToPosition(position)){
                boolean isIncoming = viewModel.isActive(cursor.getInt(3));
                type = MessageType.values()[cursor.getInt(1)].getValue(); // message type
                if(isIncoming) {
                    type *= -1;
                }
            }
            return type;
        }

        /**
         * True when the last visible row is within three of the end. With 40 items, 37 or more
         * counts. An empty list gives -1 >= -3, which is also true.
         */
        public boolean isAtBottom () {
            return layoutManager.findLastVisibleItemPosition() >= getItemCount() - 3;
        }

        @Override
        public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
            boolean prevIncoming = false;
            Date prevMessageDate = null;

            if(moveToPosition(position - 1)) {
                prevMessageDate = readMessageDate(cursor);
                prevIncoming = viewModel.isActive(cursor.getInt(3));
            }

            if(moveToPosition(position)) {
                String content = cursor.getString(2); // message;
                Date messageDate = readMessageDate(cursor);

                // A date header appears where the day changes from the previous row; the year is
                // left out for dates in the current year.
                if(TimeUtils.isDifferentDay(messageDate, prevMessageDate)) {
                    holder.dateView.setVisibility(View.VISIBLE);
                    holder.dateView.setText(DateUtils.formatDateTime(requireContext(), messageDate.getTime(),
                            TimeUtils.isNotThisYear(messageDate) ? DateUtils.FORMAT_SHOW_DATE
                                    : DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));
                    applyTopMargin(holder.itemView, 16);
                }
                else {
                    holder.dateView.setVisibility(View.GONE);
                    // The margin tightens to 8 only when this row and the previous one give the
                    // same isActive result.
                    boolean isIncoming = viewModel.isActive(cursor.getInt(3));
                    applyTopMargin(holder.itemView, prevIncoming == isIncoming ? 8 : 16);
                }

                // Column 6 holds an ordinal, mapped straight onto MessageSentStatus.values().
                int statusIndex = cursor.getInt(6);

                holder.bind(content, timeFormat.format(messageDate), readCallInfo(cursor), MessageSentStatus.values()[statusIndex]);
            }
        }

        @Override
        public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            MessageViewHolder vh;

            // type code 2 is a call report
            if (Math.abs(viewType) == 2) {
                boolean isIncoming = viewType > 0;
                int resId = isIncoming ? R.layout.incoming_call_report : R.layout.outgoing_call_report;
                vh = new CallReportViewHolder(LayoutInflater.from(getActivity()).inflate(resId, parent, false), isIncoming);
            } else {
                vh = viewType > 0 ?
                        new IncomingTextViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.incoming_text_message, parent, false)) :
                        new OutgoingTextViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.outgoing_text_message, parent, false));
            }
            return vh;
        }
    }

    /**
     * Resizes the emptyField spacer to the keyboard height so the content above it stays clear of
     * the keyboard. Example on API 30+: an IME inset of 900 and a navigation bar inset of 120 make
     * the spacer 780 px tall.
     */
    private final KeyboardPopup.OnHeightChangeListener keyboardListener = new KeyboardPopup.OnHeightChangeListener() {
        @Override
        public void onHeightChanged(int height) {
            // From API 30 on, the raw height is replaced by the IME inset bottom minus the
            // navigation bar inset's bottom, read from the root view's current insets. On older
            // versions the provider's value is used as given.
            int imeHeight = height;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsets windowInsets = rootView.getRootWindowInsets();
                int navigationBarBottom = windowInsets.getInsets(WindowInsets.Type.navigationBars()).bottom;
                imeHeight = windowInsets.getInsets(WindowInsets.Type.ime()).bottom - navigationBarBottom;
            }
            ViewGroup.LayoutParams params = emptyField.getLayoutParams();
            params.height = imeHeight;
            emptyField.setLayoutParams(params);
        }
    };

    /**
     * Obtained from the activity's ViewModelProvider in onCreateView, so it outlives this
     * fragment's views and is shared with anything else in the activity asking for the same class.
     */
    private ContactDetailViewModel viewModel;

    /**
     * Shows the loading mask, then calls fetchLatest; onUnbanResult or onUnbanError clears the
     * mask.
     */
    private void unbanContact() {
        contextMenu.hide();
        setLoading(true);
        actionSubscription = viewModel.fetchLatest().observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onUnbanResult, this::onUnbanError);
    }

    private void updateOnlineStatus() {
        // requireNonNull throws if contact data has not been posted yet. The dot shows only for a
        // selected, linked contact.
        ContactStatus status = (Objects.requireNonNull(viewModel.getContactData().getValue())).getStatus();
        onlineStatusView.setVisibility(viewModel.isSelected() && status == ContactStatus.linked ? View.VISIBLE : View.GONE);
    }

    /**
     * A single dialog is reused. The isAdded check stops a second tap from showing it again while
     * it is open. Its positive button runs deleteContact.
     */
    private void showDeleteConfirmation() {

        contextMenu.hide();

        if(confirmDeleteDialog == null) {
            confirmDeleteDialog = new StyledAlertDialog();
        }

        if(!confirmDeleteDialog.isAdded()) {
            confirmDeleteDialog.setPositiveAction(this::deleteContact);
            confirmDeleteDialog.show(getParentFragmentManager(), "ConfirmDeleteDialog");
        }
    }

    /**
     * Ban goes through fetchProfile; on failure only a message toast follows, and the screen stays
     * open.
     */
    private void startBanContact() {

        contextMenu.hide();
        setLoading(true);

        actionSubscription = viewModel.fetchProfile().observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onBanResult, this::onBanError);
    }

    /**
     * Checks run in order: a busy call manager gives a toast; missing RECORD_AUDIO permission
     * triggers a request whose callback does nothing, so the user must tap call again after
     * granting. Only then does the fetch start, and its string result is handed to
     * callManager.startCall.
     */
    private void startCall() {

        contextMenu.hide();

        if(callManager.isBusy()) {
            showToast(resources.getString(R.string.msg_stop_other_outputs));
            return;
        }

        if(!ctx.hasPermission(android.Manifest.permission.RECORD_AUDIO)) {
            ctx.requestPermission(requireActivity(), android.Manifest.permission.RECORD_AUDIO, () -> {});
            return;
        }

        setLoading(true);
        actionSubscription = viewModel.fetchNameById().observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCallStartSuccess, this::onCallStartError);
    }

    /**
     * The child is added before its index is set, using the position the view model currently
     * holds.
     */
    private void openEditContact() {
        contextMenu.hide();
        addChild(editContactFragment);
        editContactFragment.setContactIndex(viewModel.getPosition());
    }

    /**
     * An error that carries a "message" entry is shown and keeps the screen open. Any other
     * outcome, including an error without a message, closes it.
     */
    private void onDeleteResult(OperationResult result) {
        setLoading(false);
        if(result.isError() && result.getData().containsKey("message")) {
            showToast(Objects.requireNonNull(result.getData().get("message")).toString());
        }
        else {
            dismiss();
        }
    }

    private void onDeleteError(Throwable e) {
        showToast(e.getLocalizedMessage());
        setLoading(false);
    }

    /**
     * Reached only from the confirmation dialog's positive action.
     */
    private void deleteContact() {
        setLoading(true);
        actionSubscription = viewModel.fetchSnapshot().observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onDeleteResult, this::onDeleteError);
    }

    private void onBanResult(OperationResult result) {
        setLoading(false);
        if(result.isError()) {
            if (result.getData().containsKey("message")) {
                showToast(Objects.requireNonNull(result.getData().get("message")).toString());
            }
        }
    }

    private void onBanError(Throwable e) {
        showToast(e.getLocalizedMessage());
        setLoading(false);
    }

    /**
     * The fetched string goes to the call manager together with the view model's contact id.
     */
    private void onCallStartSuccess(String secret) {
        setLoading(false);
        callManager.startCall(viewModel.getContactId(), secret);
    }

    private void onCallStartError(Throwable e) {
        setLoading(false);
        showToast(e.getLocalizedMessage());
    }

    private void onMoreClicked(View view) {
        showContextMenu();
    }

    private void onRootClicked(View view) {
        contextMenu.hide();
    }

    private void onRecyclerWrapperClicked(View view) {
        contextMenu.hide();
    }

    /**
     * Triggered by the swipe gesture; both callbacks stop the refresh spinner.
     */
    private void refreshMessages() {
        loadSubscription = viewModel.syncChat().observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onMessagesRefreshed, this::onRefreshError);
    }

    private void onOnlineChanged(Boolean isOnline) {
        updateOnlineStatus();
    }

    /**
     * The timestamp is not used; every change pulls a fresh cursor, and swapCursor closes the old
     * one.
     */
    private void onMessagesChanged(Long timeStamp){
        messageAdapter.swapCursor(viewModel.getRowCursor());
    }

    /**
     * A true value shows the empty page in place of the list.
     */
    private void updateEmptyState(Boolean isEmpty) {
        emptyMessagePage.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    /**
     * Only linked and banned contacts keep the screen open; any other status dismisses it. Linked
     * shows coloured initials and the input field. Banned shows a neutral photo, the banned mark
     * and the unblock button, and hides the input. The context menu is rebuilt on every update.
     */
    private void updateContactState(
            TextView headerText,
            TextView defaultPhotoText,
            View bannedMark,
            TextView unblockButton,
            TextView primaryEmptyListText,
            TextView secondaryEmptyListText,
            Contact contact) {

        ContactStatus status = contact.getStatus();

        if(status == ContactStatus.linked || status == ContactStatus.banned) {
            String displayName = contact.getDisplayName();
            headerText.setText(displayName);
            buildContextMenu(status);
            messageEditText.setVisibility(status == ContactStatus.linked ? View.VISIBLE : View.GONE);
            updateOnlineStatus();

            if(status == ContactStatus.linked) {
                // Background and text colours are chosen from the tables by contactId through
                // TextUtil.getCyclic.
                defaultPhotoText.setBackgroundColor(TextUtil.getCyclic(contactBackgroundColors, contactId));
                defaultPhotoText.setTextColor(TextUtil.getCyclic(contactTextColors, contactId));
                defaultPhotoText.setText(TextUtil.initials(displayName));
                bannedMark.setVisibility(View.GONE);
                unblockButton.setVisibility(View.GONE);
                primaryEmptyListText.setText(R.string.no_messages);
                secondaryEmptyListText.setVisibility(View.VISIBLE);
            }
            else {
                defaultPhotoText.setBackgroundColor(resources.getColor(R.color.blocked_photo_bg));
                defaultPhotoText.setText(null);
                bannedMark.setVisibility(View.VISIBLE);
                unblockButton.setVisibility(View.VISIBLE);
                primaryEmptyListText.setText(R.string.no_messages_blocked);
                secondaryEmptyListText.setVisibility(View.GONE);
            }
        }
        else {
            dismiss();
        }
    }

    /**
     * The number is always written, but the badge shows only for counts above zero.
     */
    private void updateUnreadCount(Integer count) {
        unreadCountView.setText(String.format(Locale.getDefault(), "%d", count));
        unreadCountView.setVisibility(count <= 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Sends the header back button down the same path as a system back press.
     */
    private void onBackClicked(View view) {
        isBlocking();
    }

    private void onSendClicked(View view) {
        sendTypedMessage();
    }

    /**
     * Scrolls to the newest row and clears the marker, as swapCursor does when a swap lands near
     * the bottom.
     */
    private void onScrollDownClicked(View view) {
        recyclerView.smoothScrollToPosition(messageAdapter.getItemCount() - 1);
        viewModel.removeContact();
    }

    private void onUnblockButtonClicked(View view) {
        unbanContact();
    }

    private void onMessagesRefreshed() {
        swipeRefreshLayout.setRefreshing(false);
        // Rebinds the rows from the current cursor; a sync that changed rows also leads to a new
        // cursor through the last-updated observer.
        messageAdapter.notifyDataSetChanged();
    }

    private void onRefreshError(Throwable e) {
        swipeRefreshLayout.setRefreshing(false);
        Toast.makeText(requireContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }

    private void onSendError(Throwable e) {
        showToast(e.getLocalizedMessage());
    }

    private void onCallButtonClicked(View view) {
        startCall();
    }

    private void onEditClicked(View view) {
        openEditContact();
    }

    private void onUnbanClicked(View view) {
        unbanContact();
    }

    private void onBanClicked(View view) {
        startBanContact();
    }

    private void onDeleteClicked(View view) {
        showDeleteConfirmation();
    }

    private void onUnbanResult(OperationResult result) {
        setLoading(false);
        if(result.isError() && result.getData().containsKey("message")) {
            showToast(Objects.requireNonNull(result.getData().get("message")).toString());
        }
    }

    private void onUnbanError(Throwable e) {
        showToast(e.getLocalizedMessage());
        setLoading(false);
    }

    @SuppressLint("CheckResult")
    private void sendTypedMessage() {
        // Whitespace-only input is not sent, but the field is cleared in every case. The send
        // subscription is not stored, so onPause does not dispose it.
        String message = messageEditText.getText().toString().trim();
        if(!TextUtils.isEmpty(message)) {
            viewModel.updateStatus(message).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> {}, this::onSendError);
        }
        messageEditText.setText("");
    }

    /**
     * Rebuilt from scratch each time. The order is call (linked only), edit, ban or unban (only
     * when actionable), then delete.
     */
    private void buildContextMenu(ContactStatus status) {

        contextMenu.clearItems();

        if (status.isLinked()) {
            contextMenu.addItem(getLayoutInflater(), R.drawable.ic_call_24dp, R.string.ctx_menu_call, view -> onCallButtonClicked(view));
        }

        contextMenu.addItem(getLayoutInflater(), R.drawable.ic_edit_dark, R.string.ctx_menu_edit, view -> onEditClicked(view));

        if (status.isActionable()) {
            contextMenu.addItem(getLayoutInflater(),
                    status == ContactStatus.banned ? R.drawable.ic_unblock : R.drawable.ic_block,
                    status == ContactStatus.banned ? R.string.ctx_menu_unban : R.string.ctx_menu_ban,
                    status == ContactStatus.banned ? view -> onUnbanClicked(view) : view -> onBanClicked(view));
        }

        contextMenu.addItem(getLayoutInflater(), R.drawable.ic_delete, R.string.ctx_menu_delete, view -> onDeleteClicked(view));
    }

    /**
     * Right-aligns the menu one margin in from the edge. Example: with a screen width of 1080, a
     * menu width of 600 and a margin of 24, x is 456 and y is 24.
     */
    private void showContextMenu() {
        contextMenu.measureMenu(screenHelper.getWidth(), screenHelper.getHeight());
        int rightAlignedX = screenHelper.getWidth() - contextMenuWidth;
        float x = rightAlignedX - popupMenuMargin;
        float y = popupMenuMargin;
        contextMenu.showAt(Math.round(x), Math.round(y));
    }

    /**
     * While loading, the mask is visible; its empty click listener, set in onCreateView, absorbs
     * taps on the views beneath it.
     */
    private void setLoading(boolean loading) {
        contextMenu.hide();
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        maskView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public String getScreenName() {
        return "message_list_fragment";
    }

    @Override
    public boolean isBlocking() {
        if(handleBackPressed()) {
            return true;
        }
        if(contextMenu.isVisible()) {
            contextMenu.hide();
        }
        else {
            dismiss();
        }
        return true;
    }

    @SuppressLint("NotifyDataSetChanged")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Child fragments are restored before anything else reads or adds them.
        restoreChildren(savedInstanceState);

        contactBackgroundColors = getResources().getIntArray(R.array.contact_background_colors);
        contactTextColors = getResources().getIntArray(R.array.contact_text_colors);

        incomingArrowRed = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_incoming_arrow_red, null);
        incomingArrowBlue = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_incoming_arrow_blue, null);
        outgoingArrowRed = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_outgoing_arrow_red, null);
        outgoingArrowBlue = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_outgoing_arrow_blue, null);

        viewModel = new ViewModelProvider(requireActivity()).get(ContactDetailViewModel.class);

        rootView = inflater.inflate(R.layout.message_list_fragment_layout, container, false);
        rootView.setOnClickListener(view -> onRootClicked(view));

        rootView.findViewById(R.id.recycler_view_wrapper).setOnClickListener(view -> onRecyclerWrapperClicked(view));

        emptyMessagePage = rootView.findViewById(R.id.empty_message_list_page);

        TextView primaryEmptyListText = emptyMessagePage.findViewById(R.id.empty_list_primary_text);
        TextView secondaryEmptyListText = emptyMessagePage.findViewById(R.id.empty_list_secondary_text);


        View backButton = rootView.findViewById(R.id.button_back);
        backButton.setOnClickListener(view -> onBackClicked(view));

        View sendMessageButton = rootView.findViewById(R.id.send_message_button);
        sendMessageButton.setOnClickListener(view -> onSendClicked(view));

        View moreButton = rootView.findViewById(R.id.button_more);
        moreButton.setOnClickListener(view -> onMoreClicked(view));

        messageEditText = rootView.findViewById(R.id.message_text);
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The send button is shown only while the field holds text.
                sendMessageButton.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // do nothing
            }
        });

        TextView headerText = rootView.findViewById(R.id.header_text);
        TextView defaultPhotoText = rootView.findViewById(R.id.default_photo_text);
        View bannedMark = rootView.findViewById(R.id.banned_mark);
        onlineStatusView = rootView.findViewById(R.id.online_status);
        unreadCountView = rootView.findViewById(R.id.unread_count);

        scrollDownView = rootView.findViewById(R.id.scroll_down_view);
        View scrollDownButton = rootView.findViewById(R.id.scroll_down_button);
        scrollDownButton.setOnClickListener(view -> onScrollDownClicked(view));

        TextView unblockButton = rootView.findViewById(R.id.unblock_button);
        unblockButton.setOnClickListener(view -> onUnblockButtonClicked(view));

        messageAdapter = new MessageAdapter();

        recyclerView = rootView.findViewById(R.id.recycler_view);
        layoutManager = new NotifyingLinearLayoutManager(RecyclerView.VERTICAL, () -> {});
        // Stacking from the end keeps short threads at the bottom, next to the input.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(messageAdapter);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // When scrolling stops, the id of the last visible message is saved as the level;
                // swapCursor reads it back for the next contact change.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int index = layoutManager.findLastVisibleItemPosition();
                    viewModel.saveLevel(messageAdapter.getMessageId(index));
                }
                scrollDownView.setVisibility(messageAdapter.isAtBottom() ? View.GONE : View.VISIBLE);
                // Near the top of the list, within the first 20 rows, one getStatus request
                // starts. scrollSubscription stays non-null until it completes or fails, which
                // blocks duplicates.
                if (layoutManager.findFirstVisibleItemPosition() < 20) {
                    if(scrollSubscription == null) {
                        scrollSubscription = viewModel.getStatus().subscribe(this::clearScrollSubscription, this::onLoadError);
                    }
                }
            }

            private void clearScrollSubscription() {
                scrollSubscription = null;
            }

            private void onLoadError(Throwable e) {
                Toast.makeText(requireContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                scrollSubscription = null;
            }
        });

        emptyField = rootView.findViewById(R.id.empty_field);

        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_view);
        swipeRefreshLayout.setOnRefreshListener(this::refreshMessages);

        contextMenu = new ContextMenu(rootView.findViewById(R.id.context_menu));

        progressBar = rootView.findViewById(R.id.progress_bar);

        maskView = rootView.findViewById(R.id.mask);
        // Swallows clicks so taps behind the loading mask do nothing.
        maskView.setOnClickListener((view) -> {});


        // Looked up by tag first, so a recreated fragment reuses the existing child.
        editContactFragment = FragmentHelper.findOrCreate("edit_contact_from_msg_frg_id",
                getParentFragmentManager(), EditContactFragment::new);
        editContactFragment.setParent(this);


        AnalyticsEvents.reportOpenMessageList();

        // A saved id replaces the field before it reaches the view model.
        if(savedInstanceState != null && savedInstanceState.containsKey("msg_list_contact_id")) {
            contactId = savedInstanceState.getInt("msg_list_contact_id");
        }

        viewModel.setPosition(contactId);

        // Observers are bound to the view's lifecycle, so they stop when the view is destroyed.
        viewModel.getSelectedState().observe(getViewLifecycleOwner(), this::onOnlineChanged);
        viewModel.getLastUpdated().observe(getViewLifecycleOwner(), this::onMessagesChanged);
        viewModel.getBusyState().observe(getViewLifecycleOwner(), this::updateEmptyState);
        viewModel.getContactData().observe(getViewLifecycleOwner(), contact -> updateContactState(headerText, defaultPhotoText, bannedMark, unblockButton, primaryEmptyListText, secondaryEmptyListText, contact));
        viewModel.getCount().observe(getViewLifecycleOwner(), this::updateUnreadCount);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        keyboardProvider.removeListener(keyboardListener);

        // Stores the draft and the last completely visible position; onResume and the level logic
        // in swapCursor read them back.
        viewModel.setNote(messageEditText.getText().toString());
        viewModel.setLevelOverride(layoutManager.findLastCompletelyVisibleItemPosition());

        // Hides the keyboard so it does not stay open over the next screen.
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

        // Pending load and action requests are disposed and the loading mask is cleared.
        // The scroll subscription is not disposed here.
        if(loadSubscription != null) {
            loadSubscription.dispose();
            loadSubscription = null;
        }
        if(actionSubscription != null) {
            actionSubscription.dispose();
            actionSubscription = null;
            setLoading(false);
        }
        contextMenu.hide();
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        keyboardProvider.addListener(keyboardListener);

        // Restores the draft saved in onPause and puts the cursor back in the input.
        messageEditText.setText(viewModel.getNote());
        messageEditText.requestFocus();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The child's id is saved only when it is nonzero; the contact position is always saved,
        // for onCreateView to restore.
        if(editContactFragment.getId() != 0) {
            outState.putInt("edit_contact_from_msg_frg_id", editContactFragment.getId());
        }
        outState.putInt("msg_list_contact_id", viewModel.getPosition());
    }

    /**
     * May be called before onCreateView, while viewModel is still null; the stored id is passed on
     * when the view is created.
     */
    public void setContactId(int contactId) {
        this.contactId = contactId;
        if(viewModel != null) {
            viewModel.setPosition(contactId);
        }
    }
}
