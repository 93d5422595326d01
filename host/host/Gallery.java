package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's gallery as the host plays it: the media store (authority "media") that lists the
 * pictures on external storage, answers their path (column DATA), type and content, and takes the
 * new ones that the app writes.
 */
public final class Gallery extends ContentProvider {
    private final List<File> pictures = new ArrayList<>();

    /** Copies the picture into the device's Pictures folder, as a new picture, and gives its media Uri. */
    public synchronized Uri add(File picture) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, picture.getName());
        Uri uri = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Files.copy(picture.toPath(), picture(uri).toPath(), StandardCopyOption.REPLACE_EXISTING);
        return uri;
    }

    /** The picture of a media Uri; null for the collection or an unknown one. */
    private synchronized File picture(Uri uri) {
        String id = uri.getLastPathSegment();
        int index = id != null && id.matches("\\d{1,9}") ? Integer.parseInt(id) - 1 : -1;
        return index >= 0 && index < pictures.size() ? pictures.get(index) : null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (projection == null) {
            projection = new String[] {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME};
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        File picture = picture(uri);
        if (picture != null) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = MediaStore.MediaColumns.DATA.equals(projection[i]) ? picture.getAbsolutePath()
                        : MediaStore.MediaColumns.DISPLAY_NAME.equals(projection[i]) ? picture.getName() : null;
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        File picture = picture(uri);
        return picture == null ? "vnd.android.cursor.dir/image" : URLConnection.guessContentTypeFromName(picture.getName());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File picture = picture(uri);
        if (picture == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.parseMode(mode));
    }

    /** A new picture, named and placed as the values say, for the app to write. */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        File folder = new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        folder.mkdirs();
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        File picture = new File(folder, name);
        for (int n = 1; pictures.contains(picture); n++) {
            int dot = name.lastIndexOf('.');
            picture = new File(folder, dot < 0 ? name + " (" + n + ")" : name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
        }
        pictures.add(picture);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pictures.size());
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
