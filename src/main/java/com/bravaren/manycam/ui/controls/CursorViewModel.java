/*
 * Keeps the most recent media query Cursor in LiveData, so each observer gets every new result and
 * a late observer still receives the last one.
 */
package com.bravaren.manycam.ui.controls;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

public class CursorViewModel extends ViewModel {
    private final androidx.lifecycle.MutableLiveData<Cursor> cursorLiveData = new androidx.lifecycle.MutableLiveData<>();

    public LiveData<Cursor> getCursorLiveData() {
        return cursorLiveData;
    }

    public void setCursor(Cursor cursor) {
        // LiveData.setValue must be called on the main thread.
        cursorLiveData.setValue(cursor);
    }

}
