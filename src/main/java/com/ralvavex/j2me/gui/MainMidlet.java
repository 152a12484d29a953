/*
 * Runs the ebook reader as a MIDlet: startApp loads language, storage and saved parameters behind
 * a splash canvas, then opens a book or falls back to the library list. Opening a book, and the
 * first build of the library, run on worker threads behind a WaitForm, and results return to the
 * UI thread through Display.callSerially. The midlet holds the library and reader screens, each
 * created on first use, plus one previous screen for returnToPrevious; showLibraryScreen drops the
 * reader and that previous screen. Parameters are saved on pause, after settings change and when a
 * platform request asks the midlet to exit.
 */
package com.ralvavex.j2me.gui;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Dictionary;
import unnamed.BookRecord;
import unnamed.CredentialProvider;
import unnamed.FileStore;
import unnamed.ReaderScreen;
import unnamed.Navigator;
import unnamed.ParamStore;
import unnamed.PasswordRequester;
import unnamed.Preferences;
import unnamed.ReaderSettings;
import unnamed.RecordStoreManager;
import unnamed.Repository;
import unnamed.Resources;
import unnamed.SettingsMenu;
import unnamed.SettingsStore;
import unnamed.SplashCanvas;
import unnamed.StoragePaths;
import unnamed.WaitForm;

public class MainMidlet extends MIDlet implements CommandListener
{
	/**
	 * Guards startApp, which MIDP calls again each time the midlet resumes from pause, so startup
	 * runs only once.
	 */
	private boolean started = false;
	/**
	 * Path given on the device command line; stays null when none is given or the command-line API
	 * is absent.
	 */
	private String initialPath;
	public static StoragePaths context;

	/**
	 * Set from the display's foreground color in startApp; black until then.
	 */
	public static int accentColor = 0x000000;

	private Navigator libraryScreen = null;
	private ReaderScreen reader = null;
	private Displayable previousScreen = null;
	/**
	 * Appended to the text of every alert that showLibraryScreen shows.
	 */
	private static String alertSuffix = "";

	private SettingsStore params = null;
	public Preferences settings = null;
	public Repository bookStore = null;

	/**
	 * Chooses FileStore over RecordStoreManager for books and the parameter file; it is set to
	 * true here.
	 */
	private boolean useStorageRoot = true;
	private boolean exitRequested = false;

	public Command libraryCommand =	 new Command(">> Library", Command.EXIT, 0);

	/**
	 * Sets FileStore's roots and home directory before startApp first asks for the store, and sets
	 * PasswordRequester's static property and midlet.
	 */
	public MainMidlet()
		{
			context = new StoragePaths();
			if (useStorageRoot)
				{
					FileStore.setRoots(context.getSearchPaths());
					FileStore.setHomeDir(context.getDefaultRoot());
				}

			PasswordRequester.passwordProperty = context.getImeiProperty();
			PasswordRequester.midlet = this;
			new Form("Ebook Viewer");

			{
				String[] params = null;
				// The vendor command-line class is missing on other devices; the
				// NoClassDefFoundError is swallowed so initialPath stays null there.
				try
					{
						params = com.siemens.mp.MIDlet.getCommandLine();
					}
				catch (NoClassDefFoundError ignored){}

				// Element 1 is taken as the book path, with backslashes turned into slashes, so
				// a\b.txt becomes a/b.txt.
				if ((params != null) && (params.length > 1))
					{
						initialPath = params[1].replace('\\', '/');
					}
			}
		}

	public void startApp() throws MIDletStateChangeException
		{
			if (started)
				return;
			Display d = Display.getDisplay(this);
			// The splash is made current before the slow steps so setProgress can show 20, 50 and
			// 70 as loading goes on.
			SplashCanvas splash = new SplashCanvas();
			splash.setFullScreenMode(true);
			d.setCurrent(splash);

			accentColor = d.getColor(Display.COLOR_FOREGROUND);
			d.getColor(Display.COLOR_BACKGROUND);

			// A failed language load is ignored so startup continues.
			try
				{
					Resources.loadLanguage();
				}
			catch (Exception e) {}
			splash.setProgress(20);

			params = new SettingsStore();
			splash.setProgress(50);
			boolean paramsExist;
			if (useStorageRoot)
				{
					bookStore = FileStore.getInstance();
					// When the file store is not ready an error alert is shown, but startup still
					// goes on to load the parameters.
					if (!FileStore.isReady())
						{
							Display.getDisplay(this).setCurrent(new Alert("", Resources.getString(127), null, AlertType.ERROR));
						}
					// The result tells whether a saved ralvavex.par was found in the home
					// directory.
					paramsExist = params.loadFile(FileStore.getInstance(), FileStore.getHomeDir() + "ralvavex.par");
				}
			else
				{
					bookStore = RecordStoreManager.getInstance();
					paramsExist = params.loadFile(RecordStoreManager.getInstance(), "ralvavex.par");
				}

			// Without a saved parameter file, the primary reader settings start with lineSpacing 0.
			if (!paramsExist)
				{
					ReaderSettings rps = ParamStore.getInstance().primary;
					rps.lineSpacing = 0;
				}
			splash.setProgress(70);

			settings = new Preferences(params);

			// Tries initialPath first. If it is absent or fails, the library is shown when openLib
			// is set; otherwise the last book is tried, and the library is shown only if there is
			// none or it fails. Example: no command line, openLib false and a valid lastBook opens
			// that book without showing the library.
			if (!((initialPath != null) && openFile(initialPath)) &&
			    (settings.openLib ||
			     (settings.lastBook == null
			      || !openFile(settings.lastBook))))
				{
					showLibraryScreen(exitRequested, null);
				}

			started = true;
		}

	/**
	 * Builds the Navigator on first use, which loads the library, so callers can get the
	 * dictionary before the library is ever shown.
	 */
	public Dictionary getBookList()
		{
			if (libraryScreen == null)
				{
					libraryScreen = new Navigator(this);
				}
			return libraryScreen.getLibrary();
		}

	/**
	 * Builds the ReaderScreen on first use so its state exists even before any book is opened.
	 */
	public ReaderSettings getReaderSettings()
		{
			if (reader == null)
				{
					reader = new ReaderScreen(this);
				}
			return reader.getState();
		}

	public void pauseApp()
		{
			if (reader != null)
				{
					reader.saveState();
				}
			saveParams();
		}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {}

	/**
	 * Per MIDP, platformRequest returns true when the midlet must exit before the request can run,
	 * so only then are the open book closed and the parameters saved; false returns at once.
	 * ConnectionNotFoundException passes to the caller.
	 */
	public void openUrl(String url) throws ConnectionNotFoundException
		{
			boolean succeeded = false;
			succeeded = platformRequest(url);
			if (!succeeded)
				{
					return;
				} else
				{
					if (reader != null)
						{
							reader.closeAndSave();
						}
					saveParams();
				}
		}

	public void showScreen(Displayable screen)
		{
			// Remembers the screen being replaced so returnToPrevious can go back one step.
			previousScreen = Display.getDisplay(this).getCurrent();
			// The library is shown through restoreFocus, which selects the saved row and so makes
			// the form current; MicroEmulator's setCurrentItem does nothing, so it is made current
			// here first.
			if (screen == libraryScreen)
				{
					Display.getDisplay(this).setCurrent(screen);
					libraryScreen.restoreFocus();
				}
			else
				{
					Display.getDisplay(this).setCurrent(screen);
				}
		}

	public void focusItem(Item item)
		{
			if (item != null)
				{
					Display.getDisplay(this).setCurrentItem(item);
				}
		}

	/**
	 * The first call builds the Navigator on a worker thread behind a WaitForm, since building it
	 * reads the whole library; later calls switch screens at once.
	 */
	public void showLibrary()
		{
			if (libraryScreen == null)
				{
					Display display = Display.getDisplay(this);
					WaitForm wf = new WaitForm("");
					display.setCurrent(wf);
					display.setCurrentItem(wf.message);
					new Thread(showLibraryTask).start();
				}
			else
				{
					showLibraryScreen(false, null);
				}
		}

	private Runnable showLibraryTask = new Runnable()
		{
		        public void run()
			{
				showLibraryScreen(false, null);
			}
		};

	/**
	 * resetScreens drops the reader, so the next book opens in a new ReaderScreen. A new Navigator
	 * with fewer than two items holds only its summary label, so an info alert names the ebooks
	 * folder. An existing one is rebuilt when reloadLibary is true and only refreshed otherwise.
	 */
	public void showLibraryScreen(boolean reloadLibary, Alert alert)
		{
			resetScreens();
			if (libraryScreen == null)
				{
					libraryScreen = new Navigator(this);
					if (libraryScreen.size() < 2)
						{
							alert = new Alert(Resources.getString(6), Resources.getFormattedString(143, new String[] {(context.getEbooksFolder())}), null, AlertType.INFO);
						}
				}
			else if (reloadLibary)
				{
					libraryScreen.reloadEntries();
				}
			else
				{
					libraryScreen.commitEditing();
					libraryScreen.activateFocused();
				}

			if (alert != null)
				{
					// FOREVER keeps the alert up until the user dismisses it, after which
					// setCurrent(shown, libraryScreen) leaves the library showing.
					alert.setTimeout(Alert.FOREVER);
					alert.setString(alert.getString() + alertSuffix);
					// Shown after the screen change still pending (splash, wait form): on
					// MicroEmulator that change would otherwise come later and hide the alert.
					final Alert shown = alert;
					Display.getDisplay(this).callSerially(new Runnable()
						{
						        public void run()
							{
								Display.getDisplay(MainMidlet.this).setCurrent(shown, libraryScreen);
							}
						});
				}
			else
				{
					Display.getDisplay(this).setCurrent(libraryScreen);
					libraryScreen.restoreFocus();
				}
		}

	/**
	 * Returns false only when building the BookRecord throws; the book itself opens later on a
	 * worker thread, so a failure there is not seen here.
	 */
	public boolean openFile(String path)
		{
			try
				{
					BookRecord bookRec = new BookRecord(path, bookStore);
					openBook(bookRec);
				}
			catch (Exception ex)
				{
					return false;
				}
			return true;
		}

	/**
	 * Hand-off from openBook to openBookTask; it is set before the thread starts, so each call
	 * replaces the book the next task reads.
	 */
	private BookRecord pendingBook;

	/**
	 * Runs off the UI thread: creates the reader if needed and opens pendingBook; on success,
	 * refreshTask runs on the UI thread through callSerially to resume the reader.
	 */
	private Runnable openBookTask = new Runnable()
		{
		        public void run()
			{
				if (reader == null)
					{
						reader = new ReaderScreen(MainMidlet.this);
					}
				if (reader.openBook(pendingBook))
					{
						Display.getDisplay(MainMidlet.this).callSerially(refreshTask);
					}
			}
		};

	/**
	 * The WaitForm is made current and its message focused before the worker starts, so the user
	 * sees it while the book loads.
	 */
	public void openBook(BookRecord book)
		{
			Display display = Display.getDisplay(this);
			WaitForm wf = new WaitForm(Resources.getFormattedString(23, new String[] {(book.type)}));
			display.setCurrent(wf);
			display.setCurrentItem(wf.message);

			pendingBook = book;
			new Thread(openBookTask).start();
		}

	private Runnable refreshTask = new Runnable()
		{
		        public void run()
			{
				reader.resume();
			}
		};

	/**
	 * Goes back only one step: previousScreen is cleared after use, and with none the library is
	 * shown.
	 */
	public void returnToPrevious()
		{
			if (previousScreen == null)
				showLibraryScreen(false, null);
			else
				{
					showScreen(previousScreen);
					previousScreen = null;
				}
		}

	/**
	 * Only libraryCommand is handled; any other command sent to this listener is ignored.
	 */
	public void commandAction(Command c, Displayable d)
		{
			if (c == libraryCommand)
				{
					showLibraryScreen(false, null);
				}
		}


	/**
	 * The PID is the encoded password hash; when encoding yields null a resource string is shown
	 * instead. Closing the alert returns to previous.
	 */
	public void showAbout(Displayable previous)
		{
			String pid = new PasswordRequester().readPasswordHash();
			pid = CredentialProvider.encode(pid);
			if (pid == null)
				{
					pid = Resources.getString(20);
				}
			Alert a = new Alert(Resources.getString(19), "  Ebook Viewer\n    v5.2  -  Build 0034\n    PID: " + pid, null, AlertType.INFO);
			a.setTimeout(Alert.FOREVER);
			Display.getDisplay(this).setCurrent(a, previous);
		}

	public void showSettings(Displayable previous)
		{
			showScreen(new SettingsMenu(this, previous));
		}

	public void resetScreens()
		{
			reader = null;
			previousScreen = null;
		}

	/**
	 * Saves the parameters first, then lets an existing reader and library apply the new settings.
	 */
	public void refreshScreens()
		{
			saveParams();
			if (reader != null)
				{
					reader.onSettingsChanged();
				}
			if (libraryScreen != null)
				{
					libraryScreen.updateViewMode();
				}
		}

	/**
	 * Does nothing until startApp has created params; a failed save is ignored.
	 */
	public void saveParams()
		{
			try
				{
					if (params != null)
						{
							SettingsStore.saveFile();
						}
				}
			catch (IOException ignored) {}
		}

	/**
	 * Only sets the flag; startApp passes it to showLibraryScreen as reloadLibary.
	 */
	public void requestExit()
		{
			exitRequested = true;
		}
}
