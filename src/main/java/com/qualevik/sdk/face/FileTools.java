/*
 * Builds storage paths and reads or writes whole files as byte arrays. The storage-specific write
 * helpers join the file name to the external or app-internal folder and pass the path to write,
 * which replaces any existing contents. Exceptions inside read and write are logged rather than
 * thrown; only closing the stream can throw IOException.
 */
package com.qualevik.sdk.face;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileTools {

	public static String getExternalStorageFolder() {

		File file = Environment.getExternalStorageDirectory();

		return file.getPath();
	}
	
	public static String getInternalStorageFolder(Context ctx) {
		
		// With no context the folder part is empty, so writeInternalStorage(null, "a.bin", data)
		// ends up writing to "/a.bin".
		if (ctx == null)
			return "";
		
		return ctx.getFilesDir().getAbsolutePath();
	}

	public static byte[] read(String fileName) throws IOException {

		byte[] data = null;

		DataInputStream dis = null;
		try {

			File f = new File(fileName);
			if (f.exists()) {
				dis = new DataInputStream(new FileInputStream(f));
				// The file length is cast to int and read in one call; if fewer bytes arrive than
				// that length, null is returned instead of partial data.
				data = new byte[(int) f.length()];
				int l = dis.read(data, 0, data.length);
				if (l < data.length) {
					data = null;
				}
			}
		} catch (Exception ex) {
			// A missing file or any read error also yields null, so callers must check the result.
			Log.e("DAON", "Files: Read: " + ex.getMessage());
		} finally {
			if (dis != null)
				dis.close();
		}
		return data;
	}

	public static void writeExternalStorage(String fileName, byte[] data) throws IOException {

		String path = getExternalStorageFolder() + "/" + fileName;
		write(path, data);
	}

	public static void writeInternalStorage(Context ctx, String fileName, byte[] data) throws IOException {
		
		String path = getInternalStorageFolder(ctx) + "/" + fileName;
		write(path, data);
	}
	
	public static void write(String path, byte[] data) throws IOException {
						
		FileOutputStream fos = null;
		try {
			File file = new File(path);
			if (!file.exists())
				file.createNewFile();

			// Passing false opens the stream in overwrite mode, truncating whatever the file held
			// before.
			fos = new FileOutputStream(file, false);
			fos.write(data);
			fos.flush();

		} catch (Exception ex) {
			Log.e("DAON", "Files: Write: " + ex.getMessage());
		} finally {
			if (fos != null)
				fos.close();
		}
	}
}
