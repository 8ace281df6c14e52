/*
 * Grid dialog that lists media from a content provider, lets the user pick one item and hands its
 * URI to an OnSelectListener. Subclasses supply the content URI, the query, the drawables, the
 * title and the preference storage. The constructor builds the views, gets a CursorViewModel
 * scoped to the activity, observes it, and starts an asynchronous query whose cookie is that view
 * model. When the query completes, the cursor goes into the LiveData and onChanged passes it to
 * the adapter. Each bound cell then builds its item URI from the row id and loads a thumbnail with
 * Glide. The selection lives in selectedUri, which the cells, the Done button and the adapter all
 * read.
 */
package com.bravaren.manycam.ui.controls;

import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bravaren.manycam.R;

import com.bumptech.glide.request.RequestOptions;

public abstract class MediaPickerDialog extends BaseDismissDialog implements Observer<Cursor> {
    public interface OnSelectListener {
        void onSelected(Uri uri);
    }

    /**
     * Declaration order matters: a saved sort index and a choice in the sort list both map to
     * values()[index], so 0 is Date and 1 is Name, and the R.array.image_sort_values entries are
     * matched by position.
     */
    protected enum SortOrder {
        Date,
        Name,
    }

    /**
     * Runs the query off the calling thread and delivers the result on the thread that created the
     * handler.
     */
    protected static class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // The cookie passed to startQuery is the view model that receives the result
            ((CursorViewModel)cookie).setCursor(cursor);
        }
    }

    /**
     * One grid cell. Its uri is set on bind and stays null for placeholder cells shown before any
     * cursor arrives.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final View selectionMark;
        private Uri uri;

        public ItemViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.open_file_dialog_item_icon);
            selectionMark = view.findViewById(R.id.selection_mark);
            view.setClickable(true);
            view.setOnClickListener(this::onItemClick);
            // The sort labels are read for each cell and matched to SortOrder by position.
            String[] items = getContext().getResources().getStringArray(R.array.image_sort_values);
            // Long press opens the sort chooser and consumes the long click.
            view.setOnLongClickListener(view1 -> onItemLongClick(view, items, view1));
        }

        ImageView getIcon() {
            return icon;
        }

        View getSelectionMark() {
            return selectionMark;
        }

        void setUri(Uri uri) {
            this.uri = uri;
        }

        /**
         * A first tap on an item selects it: the URI is stored, saved through onUriSelected, and
         * the whole grid is rebound to move the selection mark. Tapping the already selected item
         * confirms it, sends it to the listener and dismisses. A tap on a placeholder cell only
         * refreshes the Done button.
         */
        private void onItemClick(View view) {
            if (uri == null) {
                getDoneButton().setEnabled(getSelectedUri() != null);
            } else {
                if (!uri.equals(getSelectedUri())) {
                    selectedUri = uri;
                    getDoneButton().setEnabled(true);
                    onUriSelected(uri);
                    getAdapter().notifyDataSetChanged();
                } else {
                    if (getListener() != null) {
                        getListener().onSelected(uri);
                    }
                    dismiss();
                }
            }
        }

        /**
         * idx indexes both the label array and SortOrder. The new order is saved and the query
         * rerun with the same view model as cookie, so the result flows through onChanged like the
         * first one.
         */
        private void onSortSelected(DialogInterface dialogInterface, int idx) {
            SortOrder sortOrder = SortOrder.values()[idx];
            saveSortBy(idx);
            query(getQueryHandler(), getViewModel(), sortOrder);
        }

        /**
         * Opens a single-choice list preset to the saved sort index.
         */
        private boolean onItemLongClick(View view, String[] items, View view1) {
            new AlertDialog.Builder(view.getContext())
                .setTitle(R.string.sort_by)
                .setSingleChoiceItems(items, getSavedSortBy(), this::onSortSelected)
                .show();
            return true;
        }
    }

    private class MediaAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        private Cursor cursor;

        public MediaAdapter() {
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            // Without a cursor this is a placeholder cell, so only its icon is hidden.
            if (cursor == null) {
                holder.getIcon().setVisibility(View.INVISIBLE);
                return;
            }
            if (cursor.moveToPosition(position)) {
                // Column 0 is _ID, the only column each subclass projects.
                long rowId = cursor.getLong(0);
                Uri imageUri = ContentUris.withAppendedId(getContentUri(), rowId);
                holder.setUri(imageUri);
                // Every bind compares the cell against the current selection, which is why
                // selecting calls notifyDataSetChanged.
                boolean isSelected = imageUri.equals(getSelectedUri());
                holder.getSelectionMark().setVisibility(
                    isSelected ? View.VISIBLE : View.GONE
                );
                holder.getIcon().setVisibility(View.VISIBLE);
                Glide
                        .with(getContext())
                        .load(imageUri)
                        .transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade())
                        .apply(new RequestOptions().placeholder(getLoadingDrawable()).error(getErrorDrawable()))
                        .into(holder.getIcon());
            }
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater lf = LayoutInflater.from(getContext());
            View view = lf.inflate(R.layout.open_file_dialog_item, parent, false);
            return new ItemViewHolder(view);
        }

        public void setCursor(Cursor cursor) {
            this.cursor = cursor;
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            if (cursor != null) {
                return cursor.getCount();
            }
            // Placeholder cells until the query delivers a cursor
            return 3;
        }
    }

    /**
     * Shared with the query handler through the cookie. ViewModelProvider on the activity returns
     * the same instance to every picker created with that activity.
     */
    private final CursorViewModel viewModel;
    private final MediaAdapter adapter = new MediaAdapter();
    private final QueryHandler queryHandler;
    /**
     * The current selection, restored from getSavedSelection each time initViews runs; null keeps
     * Done disabled.
     */
    private Uri selectedUri;
    private Button doneButton;
    private OnSelectListener listener;

    /**
     * Order matters: field initializers such as adapter run after super returns and before
     * initViews, which needs the adapter. The query starts only after the view model it reports to
     * exists.
     */
    public MediaPickerDialog(FragmentActivity activity) {
        super(activity);
        initViews();

        viewModel = new ViewModelProvider(activity).get(CursorViewModel.class);
        viewModel.getCursorLiveData().observe(activity, this);

        queryHandler = new QueryHandler(activity.getContentResolver());
        // Subclasses clamp the saved index to a valid SortOrder position.
        this.query(queryHandler, viewModel, SortOrder.values()[getSavedSortBy()]);
    }

    private void onCancelClick(View view) {
        this.dismiss();
    }

    private void onDoneClick(View view) {
        // Pressing Done with nothing selected only dismisses, without notifying the listener.
        if (listener != null && selectedUri != null) {
            listener.onSelected(selectedUri);
        }
        this.dismiss();
    }

    private void onDismissed(DialogInterface dialogInterface) {
        // Stops observing, so a dismissed dialog no longer receives cursors from the
        // activity-scoped LiveData.
        viewModel.getCursorLiveData().removeObserver(this);
    }

    public void setListener(OnSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Called from the constructor and again on a configuration change. It re-inflates the layout,
     * so every view reference and click handler is set up again.
     */
    @Override
    protected void initViews() {
        setContentView(R.layout.open_file_dialog);

        final TextView titleView = findViewById(R.id.title_view);
        if (titleView != null) {
            titleView.setText(getTitleRes());
        }

        int orientation = getContext().getResources().getConfiguration().orientation;
        // Three columns in landscape, two otherwise.
        int spanCount = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? 3 : 2;

        LinearLayoutManager lm = new GridLayoutManager(getContext(), spanCount);
        lm.setOrientation(LinearLayoutManager.VERTICAL);
        RecyclerView rv = findViewById(R.id.recycler_view);
        if (rv != null) {
            rv.setLayoutManager(lm);
            rv.setAdapter(adapter);
        }

        Button btn = findViewById(R.id.button_cancel);
        if (btn != null) {
            btn.setOnClickListener(this::onCancelClick);
        }

        doneButton = findViewById(R.id.button_done);
        if (doneButton != null) {
            doneButton.setOnClickListener(this::onDoneClick);
            // The saved selection is reloaded here, so a rebuild after a configuration change
            // shows the last saved item as selected.
            selectedUri = getSavedSelection();
            doneButton.setEnabled(selectedUri != null);
            this.setOnDismissListener(this::onDismissed);
        }
    }

    @Override
    public void onChanged(Cursor cursor) {
        adapter.setCursor(cursor);
    }

    protected abstract Uri getContentUri();

    protected abstract Uri getSavedSelection();

    protected abstract int getSavedSortBy();

    protected abstract int getErrorDrawable();

    protected abstract int getLoadingDrawable();

    protected abstract void onUriSelected(Uri uri);

    protected abstract void saveSortBy(int sortBy);

    protected abstract void query(QueryHandler queryHandler, Object cookie, SortOrder sortOrder);

    protected abstract int getTitleRes();

    private Button getDoneButton() {
        return this.doneButton;
    }

    private MediaAdapter getAdapter() {
        return this.adapter;
    }

    private QueryHandler getQueryHandler() {
        return this.queryHandler;
    }

    private Uri getSelectedUri() {
        return this.selectedUri;
    }

    private OnSelectListener getListener() {
        return listener;
    }

    private CursorViewModel getViewModel() {
        return viewModel;
    }
}
