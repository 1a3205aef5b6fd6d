/*
 * Removes a file, or a whole directory tree depth first.
 */
package cn.com.valrera.wifimusic.tools;

import java.io.File;

public class FileOperation {

	// Deletes a file, or a folder with everything under it.
	public static void delete(File file) {
		// listFiles is null for a plain file, which ends the recursion. Children are removed first
		// because a folder must be empty before it can be deleted.
		File[] files = file.listFiles();
		if (files != null) {
			for (File child : files) {
				delete(child);
			}
		}
		file.delete();
	}
}
