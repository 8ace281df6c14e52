/*
 * Tests call register first. Robolectric's setup runs onCreate, which makes the table, and then
 * the folder is scanned through insert, so files found there become rows just like inserted ones.
 * Every write notifies observers of the URI it was given.
 */
package host.mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.robolectric.Robolectric;

/**
 * Stands in for Android's media provider (the MediaStore behind the {@code media} authority),
 * which Robolectric does not have. Its images and video collections are the picture and movie
 * files under one folder: the files found there when it is registered, and those that apps insert
 * (at {@code RELATIVE_PATH/DISPLAY_NAME}, written through {@code openFile}). Rows live in an
 * in-memory SQLite table; as on a device, a pending row is left out of queries until its
 * {@code IS_PENDING} is cleared, and then the file is scanned for its size and orientation.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "files";
    private static final int IMAGES = 1;
    private static final int IMAGE = 2;
    private static final int VIDEOS = 3;
    private static final int VIDEO = 4;
    private static final UriMatcher uris = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uris.addURI(MediaStore.AUTHORITY, "*/images/media", IMAGES);
        uris.addURI(MediaStore.AUTHORITY, "*/images/media/#", IMAGE);
        uris.addURI(MediaStore.AUTHORITY, "*/video/media", VIDEOS);
        uris.addURI(MediaStore.AUTHORITY, "*/video/media/#", VIDEO);
    }

    private SQLiteDatabase db;
    private File root;

    /**
     * Registers a provider for the {@code media} authority over the given folder, for the
     * resolver of the running test, and adds the pictures and movies found there.
     */
    public static MediaStoreProvider register(File root) {
        MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        provider.root = root;
        provider.scanFolder(root);
        return provider;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type INTEGER, _data TEXT,"
                + " title TEXT, _display_name TEXT, mime_type TEXT, relative_path TEXT, bucket_display_name TEXT,"
                + " date_added INTEGER, datetaken INTEGER, is_pending INTEGER DEFAULT 0, orientation INTEGER DEFAULT 0,"
                + " _size INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = uris.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            return null;
        }
        List<String> args = new ArrayList<>();
        String where = where(uri, match, selection, selectionArgs, args) + " AND is_pending = 0";
        Cursor cursor = db.query(TABLE, projection, where, args.toArray(new String[0]), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        int match = uris.match(uri);
        if (match != IMAGE && match != VIDEO) {
            return null;
        }
        try (Cursor cursor = db.query(TABLE, new String[] {"mime_type"}, "_id = ?",
                new String[] {uri.getLastPathSegment()}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = uris.match(uri);
        if (match != IMAGES && match != VIDEOS) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        // MIME_TYPE and DATE_ADDED are stored only as the caller gives them. The media provider
        // works out the MIME type from the display name and stamps the time the row was added.
        ContentValues row = new ContentValues(values);
        boolean image = match == IMAGES;
        row.put("media_type", image ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE : MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        String dir = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        if (dir == null) {
            dir = image ? "Pictures" : "Movies";
        }
        dir = dir.replaceAll("/+$", "");
        String name = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        if (name == null) {
            name = (image ? "IMG_" : "VID_") + System.currentTimeMillis() + (image ? ".jpg" : ".mp4");
        }
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, dir + "/");
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, new File(dir).getName());
        // Two inserts with the same folder and display name share one _data file here, whereas the
        // media provider makes the second name unique.
        row.put(MediaStore.MediaColumns.DATA, new File(new File(root, dir), name).getAbsolutePath());
        long id = db.insertOrThrow(TABLE, null, row);
        scanRow(id);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = uris.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            return 0;
        }
        List<String> args = new ArrayList<>();
        String where = where(uri, match, selection, selectionArgs, args);
        String[] whereArgs = args.toArray(new String[0]);
        int count = db.update(TABLE, values, where, whereArgs);
        // A finished write is scanned, as the media provider does when IS_PENDING is cleared.
        for (long id : ids(where, whereArgs)) {
            scanRow(id);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = uris.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            return 0;
        }
        List<String> args = new ArrayList<>();
        String where = where(uri, match, selection, selectionArgs, args);
        String[] whereArgs = args.toArray(new String[0]);
        try (Cursor cursor = db.query(TABLE, new String[] {"_data"}, where, whereArgs, null, null, null)) {
            while (cursor.moveToNext()) {
                new File(cursor.getString(0)).delete();
            }
        }
        int count = db.delete(TABLE, where, whereArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = uris.match(uri);
        if (match != IMAGE && match != VIDEO) {
            throw new FileNotFoundException("No file for " + uri);
        }
        String path;
        try (Cursor cursor = db.query(TABLE, new String[] {"_data"}, "_id = ?",
                new String[] {uri.getLastPathSegment()}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException("No entry for " + uri);
            }
            path = cursor.getString(0);
        }
        File file = new File(path);
        int fileMode = ParcelFileDescriptor.parseMode(mode);
        if ((fileMode & ParcelFileDescriptor.MODE_CREATE) != 0) {
            file.getParentFile().mkdirs();
        }
        return ParcelFileDescriptor.open(file, fileMode);
    }

    /**
     * The selection of the collection or the one row a URI names, joined to the caller's.
     */
    private static String where(Uri uri, int match, String selection, String[] selectionArgs, List<String> args) {
        boolean image = match == IMAGES || match == IMAGE;
        String where = "media_type = ?";
        args.add(String.valueOf(image ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE : MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
        if (match == IMAGE || match == VIDEO) {
            where += " AND _id = ?";
            args.add(uri.getLastPathSegment());
        }
        if (selection != null && !selection.isEmpty()) {
            where += " AND (" + selection + ")";
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        return where;
    }

    private List<Long> ids(String where, String[] whereArgs) {
        List<Long> ids = new ArrayList<>();
        try (Cursor cursor = db.query(TABLE, new String[] {"_id"}, where + " AND is_pending = 0", whereArgs, null, null, null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        }
        return ids;
    }

    private void scanFolder(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                scanFolder(file);
                continue;
            }
            String mime = mimeType(file.getName());
            if (mime == null) {
                continue;
            }
            String relative = root.toURI().relativize(file.getParentFile().toURI()).getPath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            values.put(MediaStore.MediaColumns.TITLE, file.getName().replaceFirst("\\.[^.]*$", ""));
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relative);
            values.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
            insert(mime.startsWith("image/") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    private static String mimeType(String name) {
        String lower = name.toLowerCase(Locale.US);
        // Only these four extensions count, so a file of any other kind under root, such as a .gif
        // or .webm, never becomes a row; the media scanner knows many more.
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".mp4")) return "video/mp4";
        return null;
    }

    /**
     * Reads a finished file's size and, for a picture, the rotation its EXIF data gives.
     */
    private void scanRow(long id) {
        String[] idArg = {String.valueOf(id)};
        String path;
        int mediaType;
        try (Cursor cursor = db.query(TABLE, new String[] {"_data", "media_type", "is_pending"}, "_id = ?", idArg, null, null, null)) {
            if (!cursor.moveToFirst() || cursor.getInt(2) != 0) {
                return;
            }
            path = cursor.getString(0);
            mediaType = cursor.getInt(1);
        }
        File file = new File(path);
        if (!file.isFile()) {
            return;
        }
        ContentValues values = new ContentValues();
        // Only size and orientation are read here; the media scanner also fills width, height,
        // duration and more, which stay empty in this stub.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            try {
                values.put(MediaStore.MediaColumns.ORIENTATION, new ExifInterface(path).getRotationDegrees());
            } catch (IOException ignored) {
                // a picture without readable EXIF data keeps orientation 0
            }
        }
        db.update(TABLE, values, "_id = ?", idArg);
    }
}
