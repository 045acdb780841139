// Stand-in for the device's media provider (the gallery), which is not here: it answers queries on
// MediaStore.Images.Media from the image files of one folder and its subfolders, each with its path
// (DATA), its modification time in seconds (DATE_ADDED) and its folder's name (BUCKET_DISPLAY_NAME).
// The launcher and the tests register it for the authority "media" and point it at the folder.
package org.stubs.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GalleryProvider extends ContentProvider
{
	File folder;

	public void setFolder(File folder)
	{
		this.folder = folder;
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	/**
	 * Selection and its arguments are ignored here, unlike the real media provider, which filters
	 * rows by them.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		List<File> files = new ArrayList<File>();
		collect(folder, files);
		if (sortOrder != null)
		{
			// "column" or "column asc|desc"
			String[] order = sortOrder.trim().split("\\s+");
			final String column = order[0];
			final boolean descending = order.length > 1 && order[1].equalsIgnoreCase("desc");
			Collections.sort(files, new Comparator<File>()
			{
				public int compare(File a, File b)
				{
					int c = ((Comparable) value(a, column)).compareTo(value(b, column));
					return descending ? -c : c;
				}
			});
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		for (File file : files)
		{
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
				row[i] = value(file, projection[i]);
			cursor.addRow(row);
		}
		return cursor;
	}

	static Object value(File file, String column)
	{
		if (MediaStore.Images.Media.DATE_ADDED.equals(column))
			return file.lastModified() / 1000;
		if (MediaStore.Images.Media.BUCKET_DISPLAY_NAME.equals(column))
			return file.getParentFile().getName();
		return file.getAbsolutePath();
	}

	static void collect(File dir, List<File> files)
	{
		File[] children = dir == null ? null : dir.listFiles();
		if (children == null)
			return;
		for (File child : children)
		{
			String name = child.getName().toLowerCase();
			if (child.isDirectory())
				collect(child, files);
			else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))
				files.add(child);
		}
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		// Always null here, while the real media provider inserts the row.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
