/*
 * Lets other apps read two exported profile files by content URI. Names are checked against a
 * fixed pair and mapped into the cache's exports folder. openFile hands out read-only descriptors,
 * and query supplies the display name and size that share targets request. Insert, delete and
 * update are refused.
 */
package ir.brironex.android.ui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class ProfileProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    // Only the two exported profile names are served from the cache's exports folder.
    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        if (!"Brironex.conf".equals(name) && !"Brironex.ovpn".equals(name)) throw new FileNotFoundException();
        return new File(new File(getContext().getCacheDir(), "exports"), name);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than "r" is rejected before the name is checked.
        if (!mode.equals("r")) throw new FileNotFoundException();
        File profile = file(uri);
        return ParcelFileDescriptor.open(profile, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Decided from the URI text alone: .ovpn gets the profile type, and everything else, .conf
        // included, gets the generic binary type.
        return uri.toString().endsWith(".ovpn") ? "application/x-openvpn-profile" : "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String sortOrder) {
        try {
            File f = file(uri);
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // If the file does not exist yet, File.length reports 0 and the row is still returned.
            cursor.addRow(new Object[]{f.getName(), f.length()});
            return cursor;
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
