// Device side (stand-in): the device's media store of images, a content provider that the example and the tests
// register under the "media" authority (content://media/external/images/media[/id]). Its rows live in SQLite and it
// serves each image's file; add() puts in an image of this machine as the camera or gallery app would.
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {
    public static final String AUTHORITY = "media";
    private static final String TABLE = "images";
    private SQLiteDatabase db;

    /** Adds an image file, owned by ownerPackage (null: by no app), as added when it was written; returns its URI. */
    public static Uri add(Context context, File image, String ownerPackage) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getAbsolutePath(), bounds);
        String name = image.getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.SIZE, image.length());
        values.put(MediaStore.Images.Media.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
        values.put(MediaStore.Images.Media.WIDTH, bounds.outWidth);
        values.put(MediaStore.Images.Media.HEIGHT, bounds.outHeight);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/");
        values.put(MediaStore.Images.Media.DATE_ADDED, image.lastModified() / 1000);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, image.lastModified() / 1000);
        values.put(MediaStore.Images.Media.OWNER_PACKAGE_NAME, ownerPackage);
        values.put(MediaStore.Images.Media.DATA, image.getAbsolutePath());
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        // The rows live in an in-memory SQLite database, so they last only as long as this
        // provider's process, unlike Android's media store, which keeps them on disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, _size INTEGER,"
                + " mime_type TEXT, width INTEGER, height INTEGER, relative_path TEXT, date_added INTEGER,"
                + " date_modified INTEGER, owner_package_name TEXT, _data TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (isItem(uri)) {
            selection = "_id = " + ContentUris.parseId(uri) + (selection == null ? "" : " AND (" + selection + ")");
        }
        return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, db.insert(TABLE, null, values));
    }

    /**
     * This stub opens any row's file in whatever mode the caller asks, with no permission or owner
     * check, unlike Android's media store, which limits access to images owned by other apps.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (!cursor.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor cursor = query(uri, new String[]{MediaStore.Images.Media.MIME_TYPE}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(TABLE, isItem(uri) ? "_id = " + ContentUris.parseId(uri) : selection, isItem(uri) ? null : selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(TABLE, values, isItem(uri) ? "_id = " + ContentUris.parseId(uri) : selection, isItem(uri) ? null : selectionArgs);
    }

    private static boolean isItem(Uri uri) {
        return uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+");
    }
}
