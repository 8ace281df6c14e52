/*
 * Holds one Cursor in LiveData so observers get the latest value; setCursor publishes it through
 * setValue, which LiveData requires on the main thread.
 */
package com.bravaren.manycam.ui.controls.model;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import android.database.Cursor;

public class SelectFileDialogModel extends ViewModel {
    private final MutableLiveData<Cursor> cursor = new MutableLiveData<>();

    public LiveData<Cursor> getCursor() {
        return cursor;
    }

    public void setCursor(Cursor cursor) {
        this.cursor.setValue(cursor);
    }
}
