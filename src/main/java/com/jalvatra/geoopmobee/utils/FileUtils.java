/*
 * Copies content from Android Uris into local files and works out where a shared folder lives. The
 * folder path is the external storage root plus App_Sharing when external storage is mounted, and
 * the download cache directory plus App_Sharing otherwise; createCacheFolder makes that folder and
 * getCacheFolder returns its path with a trailing slash. getFile copies a Uri into the app's
 * internal files directory, while savefile copies it into the shared folder. Both name the copy
 * after the content's display name, cut down by baseName to its last path element.
 */
package com.jalvatra.geoopmobee.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Log;

import com.nostra13.universalimageloader.utils.L;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import roboguice.util.Ln;

public class FileUtils {

	public final static String SHARE_FOLDER = "App_Sharing";

	/**
	 * Returns true only when the state is exactly MEDIA_MOUNTED, so a read-only mount counts as
	 * unavailable.
	 */
	public static boolean checkExternalStorage() {
		boolean state = false;
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			state = true;
		}

		return state;
	}

	public static void createCacheFolder() {
		try {
			// Builds the same path as getCacheFolder, ending in a slash so a file name can be
			// appended directly.
			String sharePathName = checkExternalStorage() ? Environment.getExternalStorageDirectory().getPath() + "/" + SHARE_FOLDER + "/"
					: Environment.getDownloadCacheDirectory().getPath() + "/" + SHARE_FOLDER + "/";

			new File(sharePathName).mkdirs();
			// Adds a .nomedia marker inside the folder. createNewFile returns false for an
			// existing file without throwing, and any IOException is only logged.
			new File(sharePathName, ".nomedia").createNewFile();
		} catch (IOException e) {
			L.d("nomedia file exisits" + e.toString());
		}
	}

	/**
	 * Streams ins into destination, overwriting it. The caller still owns ins and must close it.
	 * Any exception is logged and not rethrown.
	 */
	public static void createFileFromStream(InputStream ins, File destination) {

		try (
				OutputStream os = new FileOutputStream(destination)) {
			byte[] buffer = new byte[4096];
			int r;
			// The loop stops when read returns 0 as well as at end of stream (-1).
			while ((r = ins.read(buffer)) > 0) {
				os.write(buffer, 0, r);
			}
			os.flush();
		} catch (Exception e) {
			Log.e("Save File", e.getMessage());
			e.printStackTrace();

		} 
	}

	public static String getCacheFolder() {
		String sharePath = checkExternalStorage() ? Environment.getExternalStorageDirectory().getPath() + "/" + SHARE_FOLDER + "/"
				: Environment.getDownloadCacheDirectory().getPath() + "/" + SHARE_FOLDER + "/";

		return sharePath;

	}

	public static File getFile(final Context context, Uri uri) throws IOException {
		// The copy is named by the content's display name inside the app's internal files
		// directory.
		File destinationFilename = new File(context.getFilesDir().getPath() + File.separatorChar + queryName(context, uri));
		// try-with-resources closes the input stream after the copy, even when the copy throws.
		try (InputStream ins = context.getContentResolver().openInputStream(uri);) {
			createFileFromStream(ins, destinationFilename);
		} catch (Exception ex) {
			Log.e("Save File", ex.getMessage());
			ex.printStackTrace();
		}

		// The File is returned whether or not the copy succeeded.
		return destinationFilename;
	}

	/**
	 * Returns the DISPLAY_NAME of the content, or null if the query gives no cursor or reading it
	 * throws, for example when the cursor has no rows. The column loop only logs what the provider
	 * returned.
	 */
	public static String getFilePathForContent(Context context, Uri contentUri) {

		String[] projection = {OpenableColumns.DISPLAY_NAME};

		String stringToBeReturned = null;
		Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, null);

		if (cursor != null) {

			try {
				cursor.moveToFirst();

				String[] columnNams = cursor.getColumnNames();

				Ln.d(" column getColumnCount " + cursor.getColumnCount());
				int i = 0;
				for (String columnName : columnNams) {
					Ln.d(" column " + i + " " + columnName);
					i++;
				}

				// getColumnIndex gives -1 when the column is absent, which makes getString throw
				// and leaves the result null.
				stringToBeReturned = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));

				Ln.d(" stringToBeReturned " + stringToBeReturned);


			} catch (Exception ex) {
				Ln.d(" getFilePathForContent error  " + ex.toString());
			} finally {
				CursorUtils.closeCursorSafely(cursor);
			}

		}

		return stringToBeReturned;
	}

	// Returns the display name of the content behind the uri.
	private static String queryName(Context context, Uri uri) {
		// Queries all columns, then reads DISPLAY_NAME from the first row.
		Cursor returnCursor = context.getContentResolver().query(uri, null, null, null, null);
		String name;
		try {
			int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			returnCursor.moveToFirst();
			name = baseName(returnCursor.getString(nameIndex));
		} finally {
			returnCursor.close();
		}

		return name;
	}

	// Keeps only the last path element of a name so it stays inside its folder.
	private static String baseName(String name) {
		if (name == null) {
			return null;
		}
		// For example, "docs/a.pdf" becomes "a.pdf" and "../x.txt" becomes "x.txt".
		return new File(name).getName();
	}

	public static String savefile(Context context, Uri sourceuri) {

		Ln.d("SendFileFragmentActivity  savefile Environment.getExternalStorageDirectory() " + Environment.getExternalStorageDirectory());

		// Source File Path
		Ln.d("SendFileFragmentActivity savefile sourceuri.getPath()" + sourceuri.getPath());
		Ln.d("SendFileFragmentActivity savefile Uri.parse(sourceuri.getPath()).getPath()" + Uri.parse(sourceuri.getPath()).getPath());

		String sourceFilename = Uri.parse(sourceuri.getPath()).getPath();

		String path = sourceuri.getPath();

		String scheme = sourceuri.getScheme();

		Ln.d("SendFileFragmentActivity savefile sourceFilename" + sourceFilename);
		Ln.d("SendFileFragmentActivity savefile scheme" + scheme);

		// A file Uri is named by its last path segment. A content Uri is named by its display
		// name, falling back to the last segment. Any other scheme keeps the raw Uri path.
		if (scheme.equals("file")) {
			path = baseName(sourceuri.getLastPathSegment());
		} else if (scheme.equals("content")) {
			path = baseName(FileUtils.getFilePathForContent(context, sourceuri));
			if (path == null) {
				path = baseName(sourceuri.getLastPathSegment());
			}
		}

		// Strips every space and adds a prefix, so "My Report.pdf" becomes "SharedMyReport.pdf".
		path = "Shared" + (path.contains(" ") ? path.replaceAll(" ", "") : path);
		Ln.d("SendFileFragmentActivity savefile path" + path);

		// The folder is not created here; createCacheFolder does that. If it is missing,
		// FileOutputStream throws FileNotFoundException, which the IOException handler catches.
		String destinationFilename = FileUtils.getCacheFolder() + path;
		Ln.d("SendFileFragmentActivity savefile destinationFilename" + destinationFilename);

		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;

		try {
			bis = new BufferedInputStream(context.getContentResolver().openInputStream(sourceuri));
			// false selects overwrite mode, truncating any earlier copy with the same name.
			bos = new BufferedOutputStream(new FileOutputStream(destinationFilename, false));
			byte[] buf = new byte[1024];
			int read;
			while ((read = bis.read(buf)) != -1) {
				bos.write(buf, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (bis != null) bis.close();
				// Closing the buffered output stream flushes its last buffered bytes to the file.
				if (bos != null) bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The destination path is returned even when opening or copying failed.
		return destinationFilename;

	}
}
