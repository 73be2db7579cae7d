// Stand-in for Android's MediaStore provider (authority "media"): Robolectric has none that deletes
// by selection. Rows live in an in-memory SQLite table, each row's bytes in a file under the shared
// storage folder at RELATIVE_PATH/DISPLAY_NAME. Register it with
// Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY).
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private static final List<String> COLUMNS = Arrays.asList(
            MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING,
            MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DATA);

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT,"
                + " mime_type TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0, title TEXT, _data TEXT)");
        return true;
    }

    /** The folder that shared storage lives in. */
    public static File root() {
        return Environment.getExternalStorageDirectory();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = known(values);
        if (!row.containsKey(MediaStore.MediaColumns.DATA)) {
            String dir = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
            if (dir == null) dir = Environment.DIRECTORY_DOWNLOADS;
            row.put(MediaStore.MediaColumns.DATA,
                    new File(new File(root(), dir), row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
        }
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        long id = db.insert("files", null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] args = args(uri, selectionArgs);
        return db.query("files", projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("files", known(values), where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String where = where(uri, selection);
        String[] args = args(uri, selectionArgs);
        try (Cursor c = db.query("files", new String[]{MediaStore.MediaColumns.DATA}, where, args, null, null, null)) {
            while (c.moveToNext()) new File(c.getString(0)).delete();
        }
        return db.delete("files", where, args);
    }

    @Override
    public String getType(Uri uri) {
        return column(uri, MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = column(uri, MediaStore.MediaColumns.DATA);
        if (path == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    private String column(Uri uri, String column) {
        try (Cursor c = query(uri, new String[]{column}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static ContentValues known(ContentValues values) {
        ContentValues row = new ContentValues();
        for (String key : values.keySet()) {
            if (COLUMNS.contains(key)) row.putObject(key, values.get(key));
        }
        return row;
    }

    /** A URI that ends in a row id narrows the selection to that row. */
    private static boolean hasId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+");
    }

    private static String where(Uri uri, String selection) {
        if (!hasId(uri)) return selection;
        return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (!hasId(uri)) return selectionArgs;
        String[] base = selectionArgs == null ? new String[0] : selectionArgs;
        String[] args = Arrays.copyOf(base, base.length + 1);
        args[base.length] = uri.getLastPathSegment();
        return args;
    }
}
