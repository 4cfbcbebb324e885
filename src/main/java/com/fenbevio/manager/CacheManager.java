/*
 * Stores downloaded data as files in a cache folder under the app's private files directory, one
 * file per key, so entries survive a restart. The file name is a UUID built from the key's UTF-8
 * bytes, so the same key always reaches the same file and a new save replaces the old data. The
 * string, byte-array and stream variants all go through saveData and retrieveByteArray, and
 * failures come back as false or null rather than as exceptions.
 */
package com.fenbevio.manager;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/*Cache dei contenuti scaricati: un file per URL, conservato anche dopo un riavvio*/

public class CacheManager {

	private static CacheManager instance = null;
	private File directory;

	public CacheManager(Context context) {
		directory = new File(context.getFilesDir(), "cache");
		// An existing folder is kept; mkdirs creates only what is missing.
		directory.mkdirs();
	}

	public static CacheManager getInstance(Context context) {

		// Stores the application context rather than the caller's, so the singleton keeps no
		// activity alive.
		if (instance == null)
			instance = new CacheManager(context.getApplicationContext());

		return instance;
	}

	public void save(String key, String data) {
		saveData(key, data.getBytes(StandardCharsets.UTF_8));
	}

	public String retrieve(String key) {

		byte[] data = retrieveByteArray(key);
		// Null stands for a missing entry as well as an unreadable one.
		if (data == null)
			return null;

		return new String(data, StandardCharsets.UTF_8);
	}

	public boolean saveData(String key, byte[] data) {

		try {
			// FileOutputStream truncates an existing file, so the latest save wins.
			FileOutputStream fileOutputStream = new FileOutputStream(getFile(key));
			fileOutputStream.write(data);
			fileOutputStream.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public byte[] retrieveByteArray(String key) {

		File file = getFile(key);
		if (!file.exists())
			return null;

		try {
			FileInputStream fileInputStream = new FileInputStream(file);
			byte[] data = readAll(fileInputStream);
			fileInputStream.close();
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads the stream to its end; false when it cannot be read or saved.
	 */
	public boolean saveInputStream(String key, InputStream inputStream) {

		try {
			return saveData(key, readAll(inputStream));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public InputStream retrieveInputStream(String key) {

		byte[] data = retrieveByteArray(key);
		if (data == null)
			return null;

		return new ByteArrayInputStream(data);
	}

	private File getFile(String key) {
		// nameUUIDFromBytes hashes the key, so any url gives a fixed-length file name without
		// slashes, and two saves under one url land in the same file.
		return new File(directory, UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString());
	}

	/**
	 * Reads in 8192-byte chunks until read returns -1; closing the stream is left to the caller.
	 */
	private byte[] readAll(InputStream inputStream) throws IOException {

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int length;
		while ((length = inputStream.read(buffer)) != -1)
			byteArrayOutputStream.write(buffer, 0, length);

		return byteArrayOutputStream.toByteArray();
	}

}
