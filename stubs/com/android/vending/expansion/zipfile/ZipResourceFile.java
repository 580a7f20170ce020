/*
 * Stand-in for the expansion-file zip library: where each stored entry's bytes lie in an
 * expansion zip. The zip reading is commons-compress's.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class ZipResourceFile {
	private final File m_File;
	/** Offset and length of each stored (uncompressed) entry by name. */
	private final Map<String, long[]> m_Entries = new HashMap<String, long[]>();

	@SuppressWarnings("deprecation")
	public ZipResourceFile(String zipFileName) throws IOException {
		m_File = new File(zipFileName);
		ZipFile zip = new ZipFile(m_File);
		try {
			for (Enumeration<ZipArchiveEntry> e = zip.getEntries(); e.hasMoreElements(); ) {
				ZipArchiveEntry entry = e.nextElement();
				if (entry.getMethod() == ZipArchiveEntry.STORED)
					m_Entries.put(entry.getName(), new long[] { entry.getDataOffset(), entry.getSize() });
			}
		} finally {
			zip.close();
		}
	}

	/** The entry's bytes within the zip, null when it is missing or compressed. */
	public AssetFileDescriptor getAssetFileDescriptor(String assetPath) throws IOException {
		long[] entry = m_Entries.get(assetPath);
		if (entry == null)
			return null;
		ParcelFileDescriptor fd = ParcelFileDescriptor.open(m_File, ParcelFileDescriptor.MODE_READ_ONLY);
		return new AssetFileDescriptor(fd, entry[0], entry[1]);
	}
}
