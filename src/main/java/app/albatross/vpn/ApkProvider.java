/*
 * Content provider that only supports reading. resolveFile maps a URI's last path segment either
 * to the app's own installed package file or to the path stored under "path" in the "update"
 * preferences, and both openFile and query go through it. openFile refuses every mode except "r",
 * query returns one row of name and size, and the insert, update and delete methods change
 * nothing.
 */
package app.albatross.vpn;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

// Serves the installed APK and a downloaded update APK as read-only
// content:// URIs.
public final class ApkProvider extends ContentProvider {

	public static final String AUTHORITY = "app.albatross.vpn.apk";
	public static final String BASE_FILE = "Albatross.apk";
	public static final String UPDATE_FILE = "update.apk";
	public static final String MIME = "application/vnd.android.package-archive";

	public static final Uri appUri = Uri.parse("content://" + AUTHORITY + "/" + BASE_FILE);
	public static final Uri updateUri = Uri.parse("content://" + AUTHORITY + "/" + UPDATE_FILE);

	/**
	 * Only the last path segment is checked, so a URI with extra leading segments that ends in
	 * update.apk still resolves. An unknown name, a missing stored path or an unreadable file all
	 * end in FileNotFoundException.
	 */
	public File resolveFile(Uri uri) throws FileNotFoundException {
		String name = "";
		List<String> segs = uri.getPathSegments();
		if (!segs.isEmpty()) name = segs.get(segs.size() - 1);
		if (BASE_FILE.equals(name)) {
			return new File(getContext().getApplicationInfo().sourceDir);
		} else if (UPDATE_FILE.equals(name)) {
			final SharedPreferences p = getContext().getSharedPreferences("update", Context.MODE_PRIVATE);
			final String path = p.getString("path", null);
			if (path != null) {
				final File f = new File(path);
				if (f.canRead()) return f;
			}
		}
		throw new FileNotFoundException();
	}

	@Override public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
	/**
	 * Every URI reports the package archive type, including ones that resolveFile would reject.
	 */
	@Override public String getType(Uri uri) {
		return MIME;
	}
	@Override public Uri insert(Uri uri, ContentValues values) {
		return null;
	}
	@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Any mode other than exactly "r", such as "rw", is refused with the same exception as a
		// missing file.
		if (!"r".equals(mode)) throw new FileNotFoundException();
		return ParcelFileDescriptor.open(resolveFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}
	@Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The projection is ignored; the cursor always has the display-name and size columns.
		final MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
		try {
			// If the file cannot be resolved, the exception is swallowed and the cursor comes back
			// with its columns and no rows.
			c.addRow(new Object[] { uri.getLastPathSegment(), resolveFile(uri).length() });
		} catch (FileNotFoundException e) {}
		return c;
	}
	@Override public boolean onCreate() {
		return true;
	}
	@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
