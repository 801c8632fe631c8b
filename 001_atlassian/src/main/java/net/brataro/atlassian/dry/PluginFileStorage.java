package net.brataro.atlassian.dry;

import java.io.File;
import java.io.IOException;

/**
 * Provides file access on plugin level.
 */
public interface PluginFileStorage {

	/**
	 * Read file from plugin data directory as text.
	 * @param filename
	 * @return the file content
	 * @throws IOException
	 */
	public String readTextFile(String filename) throws IOException;

	/**
	 * Read the given file as text.
	 * @param requestedFile
	 * @return the file content
	 * @throws IOException
	 */
	public String readTextFile(File requestedFile) throws IOException;

	/**
	 * Write a string value to a file into the plugin data directory.
	 * @param filename
	 * @param content
	 * @throws IOException
	 */
	public void writeTextFile(String filename, String content) throws IOException;

	/**
	 * Look for files on the plugin's data home directory
	 * using a filename pattern.
	 * 
	 * Wild cards may be used.
	 * 
	 * @param directoryName
	 * @param pattern
	 * @return the matching files
	 */
	public File[] findFiles(String directoryName, String pattern);

	/**
	 * Create a directory within the plugin home directory, if not present yet.
	 * @param directoryName
	 */
	void ensureDirectoryExists(String directoryName);

}
