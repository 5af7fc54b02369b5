/*
 * Copies a folder tree from the app's packaged assets into a directory on disk, skipping the copy
 * when the target already holds the current file set. deployAssetsFromTo asks needsRedeploy, which
 * checks for a marker file whose name starts with fileset_ and clears the old folder on a
 * mismatch. copyAssets then walks the asset tree recursively, writing files over any that exist.
 */
package com.qualevik.sdk.face.hmd;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HmdAssetsManager {

	private AssetManager assets = null;

	public HmdAssetsManager(Context context) {
		assets = context.getAssets();
	}

	public void deployAssetsFromTo(String assetsFolder, String pathToWriteTo) {
		if (needsRedeploy(assetsFolder, pathToWriteTo)) {
			copyAssets(assetsFolder, pathToWriteTo, true);
		}
	}

	/**
	 * Returns true when the target folder is missing, or when the first fileset_ asset is absent
	 * from it, in which case the folder's contents are deleted first. An existing folder with no
	 * fileset_ asset, or an asset listing that throws, means no copy.
	 */
	private boolean needsRedeploy(String assetsFolder, String pathToWriteTo) {
		boolean redeploy = true;

		boolean mismatch = false;
		File f = new File(pathToWriteTo);
		if (f.exists()) {
			// folder exists, check for file set version file

			String[] files;
			try {
				files = assets.list(assetsFolder);
			} catch (Exception e) {
				Log.e("AssetManager", e.getMessage());
				return false;
			}

			if (files != null) {
				for (String filename : files) {
					// for each file in assets

					if (filename.startsWith("fileset_")) {
						File candidate = new File(pathToWriteTo + File.separator + filename);

						if (candidate.exists() && candidate.isFile()) {
							Log.d("AssetManager", "deployAssetsTo " + pathToWriteTo + " fileset version matches");
							break;
						} else {
							Log.d("AssetManager", "deployAssetsTo " + pathToWriteTo + " fileset version does not matches, will clean folder");
							mismatch = true;
							break;
						}
					}
				}
			}

			if (mismatch) {
				// need to clean folder, then copy files
				List<File> files_to_delete = listFilesRecursive(f);

				for (File file : files_to_delete) {
					file.delete();
				}

			}

			redeploy = mismatch;
		}

		return redeploy;
	}

	/**
	 * Lists every file and directory below the given one, placing each directory's contents just
	 * before the directory itself so they can be deleted in list order. E.g. entries a, d, b with
	 * d holding x and y give a, x, y, d, b: list_index tracks d's position and moves past the
	 * inserted children.
	 */
	private List<File> listFilesRecursive(File directory) {
		List<File> fileTree = new ArrayList<File>();
		File[] files = directory.listFiles();
		fileTree.addAll(new ArrayList<>(Arrays.asList(files)));
		int list_index = 0;
		for (File entry : files) {
			if (entry.isDirectory()) {
				List<File> sub_list = listFilesRecursive(entry);
				fileTree.addAll(list_index, sub_list);
				list_index += sub_list.size();
			}

			list_index += 1;
		}

		return fileTree;
	}

	private void copyAssets(String sourcePath, String destinationPath, boolean override) {
		// create the directories if they do not exist
		File f = new File(destinationPath);
		if (!f.exists()) {
			f.mkdirs();
		}

		String[] files;
		try {
			// get the file list
			files = assets.list(sourcePath);

			if (files != null) {
				for (String filename : files) {
					// for each file in assets
					copyAssetEntry(sourcePath, filename, destinationPath, override);
				}
			}
		} catch (Exception e) {
			Log.e("AssetManager", e.getMessage());
		}
	}

	private void copyAssetEntry(String sourcePath, String currentEntry, String destinationPath, boolean override) {
		try {
			String[] list = assets.list(sourcePath + "/" + currentEntry);

			// An asset entry with no children is copied as a file.
			if (list != null && list.length != 0) {
				// Entry is directory
				File f = new File(destinationPath + File.separator + currentEntry);
				if (!f.exists()) {
					f.mkdir();
				}

				for (String entry : list) {
					copyAssetEntry(sourcePath + "/" + currentEntry, entry, destinationPath + File.separator + currentEntry, override);
				}
			} else {
				// Entry is file
				copyAssetFile(destinationPath, sourcePath, currentEntry, override);
			}

		} catch (IOException e) {
			Log.e("AssetManager", e.getMessage());
		}
	}

	private void copyAssetFile(String destinationFolder, String sourcePath, String entry, boolean override) {
		// copy file
		try {
			InputStream in = assets.open(sourcePath + File.separator + entry);

			String copyFilePath = destinationFolder + File.separator + entry;
			File copyFile = new File(copyFilePath);

			// With override false an existing file is kept, though the asset stream is still
			// opened and closed.
			if (!copyFile.exists() || override) {
				OutputStream out = new FileOutputStream(copyFilePath);

				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}

				out.flush();
				out.close();
			}

			in.close();
		} catch (Exception e) {
			Log.e("AssetManager", e.getMessage());
		}
	}
}
