/*
 * Serves one cached update package file read-only through a content URI. Every entry point first
 * requires the path to be exactly /update.apk and the authority to be the package name plus
 * ".updates", throwing IllegalArgumentException otherwise. openFile opens the cache file only in
 * mode "r", query returns one row of display name and size, and insert, update and delete throw.
 */
package jp.alderel.kiosk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
  /**
   * No setup is needed; the cache file is located again on each call.
   */
  @Override public boolean onCreate() { return true; }

  private void validate(Uri uri) {
    if (!"/update.apk".equals(uri.getPath())
        || !(getContext().getPackageName() + ".updates").equals(uri.getAuthority()))
      throw new IllegalArgumentException();
  }

  @Override public String getType(Uri uri) {
    validate(uri);
    return "application/vnd.android.package-archive";
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    validate(uri);
    // Any mode other than exactly "r", such as "rw", is refused.
    if (!"r".equals(mode)) throw new FileNotFoundException();
    return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "update.apk"),
        ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    validate(uri);
    // A null projection defaults to the display name and size columns.
    if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    MatrixCursor cursor = new MatrixCursor(projection);
    Object[] row = new Object[projection.length];
    for (int i = 0; i < projection.length; i++) {
      if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = "WINNERs-update.apk";
      else if (OpenableColumns.SIZE.equals(projection[i]))
        row[i] = new File(getContext().getCacheDir(), "update.apk").length();
    }
    cursor.addRow(row);
    return cursor;
  }

  @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
