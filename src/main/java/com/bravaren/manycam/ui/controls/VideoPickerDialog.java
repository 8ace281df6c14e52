/*
 * Video version of the media picker. It supplies the MediaStore video content URI, queries only
 * the _ID column in the chosen order, and keeps the last selected URI and the sort index in
 * default shared preferences under keys separate from the image picker's. The base dialog calls
 * these hooks, and reads the saved values back when it builds its views or starts a query.
 */
package com.bravaren.manycam.ui.controls;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import androidx.fragment.app.FragmentActivity;

import com.bravaren.manycam.R;

public class VideoPickerDialog extends MediaPickerDialog {
    /**
     * Only the row id is fetched; the base adapter appends column 0 to getContentUri to form each
     * item's URI.
     */
    private static final String[] projection = {MediaStore.Video.Media._ID};

    public VideoPickerDialog(FragmentActivity activity) {
        super(activity);
    }

    @Override
    protected void onUriSelected(Uri uri) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sp.edit();
        // Written on each new selection, so the next view build in the base dialog shows this
        // video as selected.
        editor.putString("com.visicom.SelectMovieDialog.prev_selection", uri.toString());
        editor.apply();
    }

    @Override
    protected void saveSortBy(int sortBy) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("SelectMovieDialog.sort_by", sortBy);
        editor.apply();
    }

    @Override
    protected void query(QueryHandler queryHandler, Object cookie, SortOrder sortOrder) {
        String orderBy = null;

        // Date puts the newest videos first; Name sorts ascending by bucket display name.
        switch (sortOrder) {
            case Name:
                orderBy = MediaStore.Video.Media.BUCKET_DISPLAY_NAME;
                break;
            case Date:
                orderBy = MediaStore.Video.Media.DATE_ADDED + " DESC";
                break;
        }

        // The cookie is handed back to QueryHandler.onQueryComplete, which stores the cursor in
        // it; the token is ignored there.
        queryHandler.startQuery(
                240,
                cookie,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                orderBy
        );
    }

    @Override
    protected Uri getContentUri() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected Uri getSavedSelection() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        String uriStr = sp.getString("com.visicom.SelectMovieDialog.prev_selection", null);
        Uri savedUri;
        try {
            // If parsing throws, the result is null, so the base dialog starts with no selection
            // and Done disabled.
            savedUri = Uri.parse(uriStr);
        } catch (Exception ex) {
            savedUri = null;
        }
        return savedUri;
    }

    @Override
    protected int getSavedSortBy() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        int sortBy = sp.getInt("SelectMovieDialog.sort_by", 0);
        // A stored value outside the SortOrder range, e.g. 2 or -1, becomes 0 (Date), so the base
        // dialog can index SortOrder.values() with the result.
        if (sortBy < 0 || sortBy >= SortOrder.values().length) {
            return 0;
        }
        return sortBy;
    }

    @Override
    protected int getErrorDrawable() {
        return R.drawable.video_loading_error;
    }

    @Override
    protected int getLoadingDrawable() {
        return R.drawable.video_loading;
    }

    @Override
    protected int getTitleRes() {
        return R.string.select_video_dialog_title;
    }
}
