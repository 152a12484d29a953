package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.io.file.IllegalModeException;

/**
 * File-system Repository; static state is set through setRoots and setHomeDir before first use.
 */
public final class FileStore implements Repository {

	private static FileStore instance = null;

	// if we have finished checking prc store
	private static boolean ready = false;

	// list of general roots for the program
	private static String[] roots;

	// our homeDir (for books for instance)
	private static String homeDir;

	/**
	 * Specify the different roots to be put in the list.
	 *
	 * @param in_roots	array of roots
	 */
	public static void setRoots(String[] in_roots) {
		roots = in_roots;
	}

	/**
	 * This function is used to set the program's home directory.
	 */
	public static void setHomeDir(String inHome) {
		// set the homeDir variable
		homeDir = inHome;
	}

	/**
	 * Get the file store's list of roots
	 */
	public static Enumeration listRoots() {
		return FileSystemRegistry.listRoots();
	}

	/**
	 * Get the FileStore instance. The instance is only created once roots
	 * are specified; until then the method returns null.
	 *
	 * @return the FileStore instance
	 */
	public static FileStore getInstance() {
		// we only create the object if roots are specified
		if (instance == null && roots != null) {
			instance = new FileStore();
		}

		return instance;
	}

	public static boolean isReady() {

		return ready;
	}

	/**
	 * Init filestore. Creates the home directory if it does not exist.
	 */
	public FileStore() {
		String curPath = getHomeDir();
		FileConnection fc = null;

		try {
			fc = (FileConnection) Connector.open("file:///" + curPath);

			// if the folder does not exist, we create it
			if (!fc.exists()) {
				// parse the path looking for inexistent path entries
				int sepIndex = curPath.indexOf('/');
				// path starts as the first segment including its slash, usually the file-system
				// root, which is not created.
				String path = curPath.substring(0, sepIndex + 1);
				String end = curPath.substring(sepIndex + 1);

				while (end.equals("") == false) {
					sepIndex = end.indexOf('/');
					// When no further slash exists, sepIndex is -1: path gains nothing and end
					// stays the same, so end would never shrink; a home dir without a trailing
					// slash makes this loop never exit.
					path += end.substring(0, sepIndex + 1);
					end = end.substring(sepIndex + 1);

					// if the current dir doens't exist, we create it
					if (sepIndex > 0) {
						// close the connection
						fc.close();

						// open connection
						fc = (FileConnection) Connector.open("file:///" + path);

						// if the folder doens't exist, we create it
						if (!fc.exists()) {
							// Parents are visited first, so each mkdir runs on a path whose parent
							// exists.
							fc.mkdir();
						}
					}
				}
			}

			// ready stays false if any step threw; those exceptions are swallowed.
			ready = true;
		} catch (IOException      e) {}
		catch (IllegalArgumentException e) {}
		catch (SecurityException  e) {}
		finally {
			// if still open, close
			if (fc != null) {
				try {
					fc.close();
				} catch (IOException ex) {}
			}
		}
	}

	/**
	 * Get all entries recursively into the roots.
	 * Return them in the format: @c path/myfile. Extensions accepted: .pdb,
	 * .mobi, .prc.
	 *
	 * @return array of entries in the form @c path/myfile
	 */
	public final Vector getEntries() {
		// Matching is case-insensitive and requires the dot, so "book.prc" matches but "bookprc"
		// does not.
		String[] xt = new String[]{"prc", "pdb", "mobi"};

		return listFiles(xt);
	}

	/**
	 * Get all entries recursively into the roots.
	 * Return them in the format: @c path/myfile. Extensions accepted: .sub.
	 *
	 * @return array of entries in the form @c path/myfile
	 */
	public final Vector listFeeds() {
		String[] xt = new String[]{"sub"};

		return listFiles(xt);
	}

	/**
	 * Get all entries recursively into the roots.
	 * Return them in the format: @c path/myfile
	 *
	 * @param xt	array of accepted file extensions
	 *
	 * @return array of entries in the form @c path/myfile
	 */
	private Vector listFiles(String[] xt) {
		Vector entries = new Vector();

		// iterate on every root
		for (int i = 0; i < roots.length; i++) {
			// roots must be set; getInstance guarantees that only for instances made through it.
			collectFiles(entries, xt, roots[i]);
		}

		return entries;
	}

	/**
	 * Get all entries recursively into the given directory
	 *
	 * @param entries	the array containing all the found entries
	 * @param xt		list of accepted extensions
	 * @param dir		the directory from which we run
	 */
	private void collectFiles(Vector entries, String[] xt, String dir) {
		FileConnection fc = null;

		try {
			// Each directory opens its own connection, closed in finally before returning, while
			// recursion opens nested ones.
			fc = (FileConnection) Connector.open("file:///" + dir);

			if (fc.exists()) {
				for (Enumeration e = fc.list(); e.hasMoreElements();) {
					String file = (String) e.nextElement();

					// if it's a dir
					if (file.endsWith("/")) {
						// recursive diving
						collectFiles(entries, xt, dir + file);
					} else {
						// check matching extensions
						for (int i = 0; i < xt.length; i++)
							if (file.toLowerCase().endsWith("." + xt[i])) {
								entries.addElement(dir + file);
							}
					}
				}
			}
		} catch (IOException      e) {}
		catch (IllegalModeException e) {}
		catch (SecurityException  e) {}
		finally {
			// if still open, close
			if (fc != null) {
				try {
					fc.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	/**
	 * returns path + file's name with the .mbp extension
	 * and verifies that writing for that path is possible.
	 * If not, we write to our home directory
	 */
	public final String resolvePath(String path) {
		// iHavePerm: flag used to detect if we can write to the path containing aURI
		boolean iHavePerm = true;

		// extract path and write to SD folder
		int slashIndex = path.lastIndexOf('/');
		// Both separators are considered and the later one wins.
		int backslashIndex = path.lastIndexOf('\\');
		int indexT = 0;

		if (slashIndex > backslashIndex) {
			indexT = slashIndex + 1;
		} else {
			indexT = backslashIndex + 1;
		}

		String folder = "";

		// A path ending in a separator, or with none, tests the empty folder and keeps the whole
		// name as file name.
		if (indexT > 0 && indexT <  path.length()) {
			folder = path.substring(0, indexT);
		} else {
			indexT = 0;
			folder = "";
		}

		FileConnection fc = null;
		try {
			// test for the folder permissions
			fc = (FileConnection) Connector.open("file:///" + folder);
			// Writability is probed through setWritable.
			fc.setWritable(true);
		} catch (IOException e2) {
			iHavePerm = false;
		} catch (IllegalModeException e3) {
			iHavePerm = false;
		} catch (SecurityException e6) {
			iHavePerm = false;
		} finally {
			// if still open, close
			if (fc != null) {
				try {
					fc.close();
				} catch (IOException ex) {}
			}
		}

		// if we don't have permission :(, we write the file in homeDir directory
		if (iHavePerm == false) {
			// we take filename without folder and append it to our folder
			path = getHomeDir() + (path.substring(indexT));
		}

		// update file name and add .mbp extension
		int lastIndex = path.lastIndexOf('.');

		if (lastIndex != -1) {
			// Only the last extension is replaced. Example: "a/b.prc" gives "a/b.mbp". A dot
			// inside a folder name with no extension in the file name is cut there.
			path = (path.substring(0, lastIndex)).concat(".mbp");
		} else path += ".mbp";

		return path;
	}

	public final ChunkSource openEntry(String inURI) {
		try {
			// Errors other than IOException propagate to the caller.
			return new PdbRecordSource("file:///" + inURI);
		} catch (IOException e) {
			return null;
		}
	}

	public static FileConnection openConnection(String aURI) {
		FileConnection fc = null;

		// try to open and return connection
		try {
			fc = (FileConnection) Connector.open(aURI);

			if (fc.exists()) {
				// On success the connection is handed to the caller, who must close it.
				return fc;
			}
		} catch (IOException ex) {
		} catch (IllegalArgumentException ex) {
		} catch (SecurityException ex) {}

		// couldn't open or create, return null
		if (fc != null) {
			try {
				fc.close();
			} catch (IOException ex) {}
		}

		return null;
	}

	public final ByteSink store(String file, byte[] bytes) {
		FileConnection fc = null;

		try {
			fc = (FileConnection) Connector.open("file:///" + file);

			if (!fc.exists()) {
				// try / catch for Security exceptions
				try {
					fc.create();
				} catch (SecurityException se) {

					// the catch below closes fc and returns null
					throw se;
				}
			} else fc.truncate(0);

			try {
				fc.setWritable(true);
			} catch (SecurityException se) {

				throw se;
			}

			// get the StreamWriter
			StreamWriter nStreamWriter = new StreamWriter(fc.openDataOutputStream(), bytes);

			// close the connection
			try {
				// The connection is closed right after its output stream is handed to
				// StreamWriter; the stream is expected to outlive it.
				fc.close();
			} catch (IOException ex) {
			}

			return nStreamWriter;

		} catch (IOException | IllegalArgumentException | SecurityException ex) {
			// close the connection
			if (fc != null) {
				try {
					fc.close();
				} catch (IOException ex1) {
				}
			}

			return null;
		}
	}

	public final boolean delete(String file) {
		FileConnection fc = null;

		try {
			fc = (FileConnection) Connector.open("file:///" + file);

			if (!fc.exists()) {

				return false;
			}

			fc.setWritable(true);
			// Deletes the file if present; true means it existed and was deleted.
			fc.delete();

			return true;
		} catch (IOException ex) {
			return false;
		} finally {
			// close the connection
			if (fc != null) {
				try {
					fc.close();
				} catch (IOException ex1) {}
			}
		}
	}

	public static String getHomeDir() {
		return homeDir;
	}

	public final String getFeedPath(String name) {
		// Trims the given name and puts it under homeDir with ".sub".
		return getHomeDir() + name.trim() + ".sub";
	}

	public final String getTempPath(String name) {
		// Same as getFeedPath with the ".tmp" extension.
		return getHomeDir() + name.trim() + ".tmp";
	}
}
