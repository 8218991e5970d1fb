package com.briroto.android.hal;

import android.content.Context;
import android.os.Environment;

import com.briroto.android.lib.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Directory associated with the Java* File API.
 */
class FileDirectory implements GDirectory
{
	private File directory = null;

	/**
	 * Constructs a new file directory instance.  This instance will be backed by one of 2 locations: the
	 * application's internal files directory, or a cache directory for the application on the external storage.
	 * <p/>
	 *
	 * @param context   Android context.
	 * @param path      Sub-path of the file directory below the chosen root, if any.
	 * @param internal  Passing true uses the internal files directory, passing false uses the external storage.
	 * @param create    Passing true tries to create the folder hierarchy.
	 */
	public FileDirectory(Context context, String path, boolean internal, boolean create)
	{
		// Initialize path to the internal root,
		String root;
		// Internal root: <files dir>/briroto[/path].
		if (internal)
		{
			root = getInternalRootPath(context);

			// Tack on our sub-path, if any
			if (!Helpers.isEmpty(path))
			{
				root += ("/" + path);
			}
			directory = new File(root);
		}
		else
		{
			// External root: <external storage>/Android/data/<package>/cache/briroto[/path]. For
			// example, path "x" ends in .../cache/briroto/x.
			directory = Environment.getExternalStorageDirectory();
	
			root = "/Android/data/" + context.getPackageName() + "/cache/briroto";
	
			// Tack on our sub-path, if any
			if (!Helpers.isEmpty(path))
			{
				root += ("/" + path);
			}

			// Tack on the sub-path and create our file
			directory = new File(directory, root);
		}

		// If we're supposed to try to create the folder hierarchy then...
		if (create)
		{
			// ...try it.  Any exception gets logged, subsequent exists checks should highlight an issue.
			try
			{
				// The mkdirs() result is ignored. openDirectory checks exists() afterwards.
				directory.mkdirs();
			}
			catch (Throwable t)
			{
				Debug.ex(t, false);
			}
		}
	}
	
	/**
	 * Returns null if the directory does not exist after construction or if construction throws.
	 */
	public static GDirectory openDirectory(Context context, String path, boolean internal, boolean create)
	{
		try
		{
			FileDirectory dir = new FileDirectory(context, path, internal, create);
			return dir.exists() ? dir : null;
		}
		catch (Throwable t) {}
		return null;
	}

	/**
	 * Behaves the same as openDirectory.
	 */
	public static GDirectory openDirectoryQuiet(Context context, String path, boolean internal, boolean create)
	{
		try
		{
			FileDirectory dir = new FileDirectory(context, path, internal, create);
			return dir.exists() ? dir : null;
		}
		catch (Throwable t) {}
		return null;
	}

	public static String getInternalRootPath(Context context)
	{
		return context.getFilesDir().getPath() + "/briroto";
	}

	/**
	 * Determines if this file directory exists.
	 * @return  True if this file directory exists, false otherwise.
	 */
	private boolean exists() {
		return ((directory != null) && directory.exists());
	}
	
	/**
	 * Determines if a particular file exists in this file directory instance.
	 * @return  True if a particular file path exists and is a file, false otherwise.
	 */
	public boolean hasFile(String name) {
		// Returns false for directories and for missing entries.
		try {
			File file = new File(directory, name);
			return file.isFile();
		} catch (Throwable t) {}
		return false;
	}
	
	/**
	 * Deletes a particular file from the file directory if it exists.
	 * @return  True if the file was deleted, false otherwise.
	 */
	public boolean deleteFile(String name) {
		try {
			File file = new File(directory, name);
			return file.delete();
		} catch (Throwable t) {}
		return false;
	}

	/**
	 * Reads the specified path as a text file, returning all of its contents as a single string entry.
	 * 
	 * <i>Path</i> must be a relative resource and is leveled from this base directory.
	 * <p/>
	 * 
	 * @param path  Path of the text asset to load.
	 * @return  String representation of the loaded text asset, or null if there were problems loading from the path.
	 */
	public String readText(String path) {
		try {
			// Returns null when the file is missing or unreadable. Otherwise the bytes are decoded
			// as UTF-8.
			byte[] bytes = readBinary(path);
			if (bytes != null) {
				return new String(bytes, "UTF-8");
			}
		} catch (Throwable t) {
			Debug.ex(t, false);
		}
		return null;
	}
	
	/**
	 * Writes specified text to a particular file name in the directory as a UTF-8 string.
	 * <p/>
	 * @param fileName  Name of the file to write.
	 * @param text  String to write to the file.
	 * @return  True if the file and all of its contents were written successfully, false otherwise.
	 */
	public boolean writeText(String fileName, String text) {
		try {
			byte[] keyBuffer = text.getBytes("UTF-8");
			return writeBinary(fileName, keyBuffer, keyBuffer.length);
		} catch (Throwable t) {
			Debug.ex(t, false);
		}
		return false;
	}
	
	/**
	 * Reads the specified file name as a binary file, returning a binary buffer consisting of all of its contents.
	 * <p/>
	 * @param fileName  Name of the file to read.
	 * @return  Binary buffer, or null if problems occurred during the read.
	 */
	public byte[] readBinary(String fileName) {
		FileInputStream stream = null;
		try {
			// Open the specified file as a binary file.
			File assetFile = new File(directory, fileName);
			if (!assetFile.isFile()) {
				return null;
			}

			// Read all of the contents of the file into a result buffer.
			int cbFile = (int)assetFile.length();
			byte[] result = new byte[cbFile];
			stream = new FileInputStream(assetFile);
			int cbTotalRead = 0;
			int cbCurrentRead = 0;
			int cbRemaining = cbFile;
			// read() may return fewer bytes than asked for, so the loop continues until cbFile
			// bytes are read or read() returns -1.
			while (cbTotalRead < cbFile && (cbCurrentRead = stream.read(result, cbTotalRead, cbRemaining)) >= 0) {
				cbTotalRead += cbCurrentRead;
				cbRemaining -= cbCurrentRead;
			}

			// Return the resulting buffer.			
			return result;
		} catch (Throwable t) {
			Debug.ex(t, false);
		} finally {
			try {
				if (stream != null) {
					stream.close();
					stream = null;
				}
			} catch (Throwable t) {
				Debug.ex(t, false);
			}
		}
		return null;
	}

	/**
	 * Writes specified binary contents to a particular file name in the directory.
	 * <p/>
	 * @param fileName  Name of the file to write.
	 * @param content  Contents of the file.
	 * @param len  Number of bytes to write to the file from the content buffer.
	 * @return  True if the file and all of its contents were written successfully, false otherwise.
	 */
	public boolean writeBinary(String fileName, byte[] content, int len) {
		FileOutputStream stream = null;
		try {
			// Open the specified file as a binary file.
			File file = new File(directory, fileName);
			// An existing file is reused. FileOutputStream then truncates it before writing.
			if (!file.exists()) {
				if (!file.createNewFile()) {
					Debug.log(5, "Failed to create file " + file.getAbsolutePath());
					return false;
				}		
			}
			stream = new FileOutputStream(file);
			// Writes only the first len bytes of content.
			stream.write(content, 0, len);
	
			// If we get here return success.
			return true;
		} catch (Throwable t) {
			Debug.ex(t, false);
		} finally {
			try {
				if (stream != null) {
					stream.close();
					stream = null;
				}
			} catch (Throwable t) {
				Debug.ex(t, false);
			}
		}
		return false;
	}
	
	/**
	 * Lists names only, not paths, and skips empty names. Returns an empty list, never null, when
	 * listing fails.
	 */
	public GVector<String> getContents() {
		GVector<String> list = new GVector<String>();
		try {
			File[] contents = directory.listFiles();
			if (contents != null) {
				for (File file : contents) {
					String path = file.getName();
					if (!Helpers.isEmpty(path)) {
						list.add(path);
					}
				}
			}
		} catch (Throwable t) {}
		return list;
	}
}
