/*
 * Reads and writes UTF-8 text files and lists files inside a per-plugin directory under the host's
 * shared home. The constructor creates that tree as home/data/<plugin key>, and every name-based
 * method resolves its argument against that plugin directory. Callers that write into a
 * subdirectory should call ensureDirectoryExists for it first, because writing into a missing
 * directory fails with an IOException.
 */
package net.brataro.atlassian.dry;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;

/**
 * Provides file access on plugin level.
 */
public class PluginFileStorageImpl implements PluginFileStorage {
	private final ExtendedApplicationProperties extendedApplicationProperties;
	/**
	 * This key names the plugin's own directory, so every plugin key maps to its own storage
	 * folder.
	 */
	private final String pluginKey = PluginInfo.PLUGIN_KEY;
	private final File dataHome;
	private final File pluginHome;
	private final String encoding = "UTF-8";

	public PluginFileStorageImpl(ExtendedApplicationProperties extendedApplicationProperties) {
		this.extendedApplicationProperties = extendedApplicationProperties;
		
		File appHome = this.extendedApplicationProperties.getSharedHomeDirectory();
		this.dataHome = new File(appHome, "data");
		// The data directory must exist before the plugin directory inside it, since mkdir creates
		// only one level.
		ensureAbsoluteDirectoryExists(this.dataHome);
		
		this.pluginHome = new File(this.dataHome, this.pluginKey);
		ensureAbsoluteDirectoryExists(this.pluginHome);	
	}
	
	/**
	 * Read file from plugin data directory as text.
	 * @param filename
	 * @return the file content
	 * @throws IOException
	 */
	@Override
	public String readTextFile(String filename) throws IOException {
		File requestedFile = new File(this.pluginHome, filename);
		// The name is resolved against the plugin directory and may contain subdirectory parts.
		return readTextFile(requestedFile);
	}

	/**
	 * Read the given file as text.
	 * @param requestedFile
	 * @return the file content
	 * @throws IOException
	 */
	@Override
	public String readTextFile(File requestedFile) throws IOException {
		FileInputStream inputStream = new FileInputStream(requestedFile);
		String content;
		try {
			// The whole file is read into memory as UTF-8; the finally block closes the stream
			// even when decoding fails.
			content = IOUtils.toString(inputStream, this.encoding);
		} finally {
			inputStream.close();
		}
		return content;
	}

	/**
	 * Write a string value to a file into the plugin data directory.
	 * @param filename
	 * @param content
	 * @throws IOException
	 */
	@Override
	public void writeTextFile(String filename, String content) throws IOException {
		File targetFile = new File(this.pluginHome, filename);
		// FileOutputStream without append truncates an existing file, so the content replaces
		// rather than extends it.
		Writer out = new OutputStreamWriter(new FileOutputStream(targetFile), this.encoding);		
		try {
			out.write(content);
		} finally {
			out.close();
		}
	}
	
	/**
	 * Look for files on the plugin's data home directory
	 * using a filename pattern.
	 * 
	 * Wild cards may be used.
	 * 
	 * @param directoryname
	 * @param pattern
	 * @return the matching files
	 */
	@Override
	public File[] findFiles(String directoryname, String pattern) {
		if (null == pattern) {
			// A null pattern becomes a wildcard that matches every entry.
			pattern = "*";
		}
		File dir = new File(this.pluginHome, directoryname);
		FileFilter fileFilter = new WildcardFileFilter(pattern);
		// File.listFiles returns null, not an empty array, when the directory does not exist or
		// cannot be read, so callers must check for null.
		File [] files = dir.listFiles(fileFilter);
		return files;
	}

	/**
	 * Create a directory within the plugin home directory, if not present yet.
	 * @param directoryName
	 */
	@Override
	public void ensureDirectoryExists(String directoryName) {
		File targetDir = new File(this.pluginHome, directoryName);
		if (!targetDir.exists()) {
			// Creates only the last level; the parent path must already exist inside the plugin
			// directory.
			targetDir.mkdir();
		}
	}
	
	private void ensureAbsoluteDirectoryExists(File directory) {
		if (!directory.exists()) {
			directory.mkdir();
		}	
	}

}
