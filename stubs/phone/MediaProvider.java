/*
 * Stand-in for the phone's MediaStore video provider and its media scanner. Robolectric's own
 * FakeMediaProvider sets _data and bucket_display_name itself, under its own storage, so it can't
 * list the videos of a folder tree. This one keeps the columns the app reads in SQLite, hands each
 * query to SQLite as it comes, and takes the rows that a scan of a folder tree finds.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

public class MediaProvider extends ContentProvider {
    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("create table video (_id integer primary key, _data text, title text,"
                + " bucket_display_name text)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return database.query("video", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, database.insert("video", null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Scans a video file, or a folder tree, as the phone's media scanner does: each video gets a
     * row with its path, its name without extension as title and its folder's name as bucket,
     * and the decoder reads it.
     */
    public static void scan(File file) {
        ContentProvider provider;
        try (ContentProviderClient client = RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient(MediaStore.AUTHORITY)) {
            provider = client.getLocalContentProvider();
        }
        if (!(provider instanceof MediaProvider)) {
            provider = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        }
        scan(file, provider);
    }

    private static void scan(File file, ContentProvider provider) {
        File[] children = file.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                scan(child, provider);
            }
        } else if (file.getName().endsWith(".mp4")) {
            Decoder.read(file);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
            values.put(MediaStore.Video.Media.TITLE, file.getName().replaceFirst("\\.mp4$", ""));
            values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
            provider.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }
    }
}
