/*
 * Stand-in for the expansion-file zip library's content provider: content://<authority>/<name>
 * is the entry <name> of the main expansion file (main.<versionCode>.<package>.obb in the OBB
 * folder), served as the zip file with the entry's offset and length.
 */
package com.android.vending.expansion.zipfile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Unlike the library's provider, which also serves the patch expansion file, this one opens only
 * the main file, named from the app's own versionCode.
 */
public abstract class APEZProvider extends ContentProvider {
	private ZipResourceFile m_Zip;

	@Override
	public boolean onCreate() {
		return true;
	}

	private ZipResourceFile getZip() throws IOException {
		if (m_Zip == null) {
			Context context = getContext();
			String pkg = context.getPackageName();
			int version;
			try {
				version = context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
			} catch (Exception e) {
				throw new IOException(e);
			}
			m_Zip = new ZipResourceFile(new File(context.getObbDir(), "main." + version + "." + pkg + ".obb").getPath());
		}
		return m_Zip;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		String path = uri.getPath().substring(1);
		AssetFileDescriptor fd;
		try {
			fd = getZip().getAssetFileDescriptor(path);
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		}
		if (fd == null)
			throw new FileNotFoundException(path);
		return fd;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return openAssetFile(uri, mode).getParcelFileDescriptor();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Unlike the library, whose query answers with a cursor describing the file, this one
		// always gives null.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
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
}
