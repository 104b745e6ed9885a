package za.co.britefen.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.Robolectric;

/**
 * The sharing app's part (and the document provider's): serves each file by its path as
 * content://sharing.app/path, with its name as the display name. A missing file has no row.
 */
public class SharingApp extends ContentProvider {
	static final String AUTHORITY = "sharing.app";

	static void install() {
		Robolectric.setupContentProvider(SharingApp.class, AUTHORITY);
	}

	static Uri uri(File file) {
		return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getPath()).build();
	}

	/** Shares one file as ACTION_SEND, several as ACTION_SEND_MULTIPLE. */
	static Intent send(Uri... uris) {
		// Exactly one URI gives ACTION_SEND. Any other count, zero included, gives
		// ACTION_SEND_MULTIPLE with the URIs in the given order.
		return uris.length == 1 ? new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
				: new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,
						new ArrayList<>(Arrays.asList(uris)));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// The cursor offers only the display name, whatever projection the caller asks for.
		MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
		File file = new File(uri.getPath());
		if (file.exists()) cursor.addRow(new Object[] { file.getName() });
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The mode string is parsed, so "r" opens the file read-only. A file that does not exist
		// makes open throw FileNotFoundException.
		return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The provider only serves files. Inserts, updates and deletes change nothing and report
		// nothing done.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
