/*
 * Shows the library as a Form of book and feed rows followed by one summary label, and acts on the
 * focused row. reloadEntries builds the rows from DictionaryLibrary.getAll, treating entries whose
 * getValue is 0 as books and the rest as feeds. focusIndex follows the row reported through
 * setFocusedItem, and savedIndex copies it whenever a command or key is handled, so restoreFocus
 * can put focus back after a rebuild. The view mode lives in the midlet's settings; commands and
 * keys change it, and updateViewMode pushes it to the rows. Confirmations go through AlertDialog
 * and come back to onResult.
 */
package unnamed;

import com.ralvavex.j2me.gui.MainMidlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class Navigator
	extends Form
	implements CommandListener, AlertCallback
{

	/**
	 * Action ids that tag AlertDialog answers so onResult can tell which question was answered.
	 */
	public int openActionId = 100;
	public int selectActionId = 200;
	public int menuActionId = 300;
	private DictionaryLibrary library = null;
	private LibraryActions actions = null;

	public Command exitCommand = new Command(Resources.getString(128), Command.EXIT, 1);
	public Command openCommand = new Command(Resources.getString(21), Command.ITEM, 2);
	public Command detailsCommand = new Command(Resources.getString(146), Command.ITEM, 3);
	public Command importCommand = new Command(Resources.getString(129), Command.ITEM, 5);
	public Command syncCommand = new Command(Resources.getString(132), Command.ITEM, 5);
	public Command deleteCommand = new Command(Resources.getString(136), Command.ITEM, 5);
	public Command buyCommand = new Command(Resources.getString(130), Command.ITEM, 6);
	public Command bookStoreCommand =  new Command(">>bkStore", Command.ITEM, 6);
	public Command newsCommand =  new Command(Resources.getString(131), Command.ITEM, 7);
	public Command viewListCommand = new Command(Resources.getString(144), Command.ITEM, 10);
	public Command viewGridCommand = new Command(Resources.getString(145), Command.ITEM, 10);
	public Command viewDetailCommand = new Command(Resources.getString(146), Command.ITEM, 10);
	public Command settingsCommand = new Command(Resources.getString(11), Command.ITEM, 12);
	public Command infoCommand = new Command(Resources.getString(6), Command.ITEM, 13);
	public Command aboutCommand = new Command(Resources.getString(0), Command.ITEM, 14);
	public Command debugCommand = new Command(">> DEBUG", Command.ITEM, 100);
	public Command updateCommand = new Command(">> Update", Command.ITEM, 101);
	public Command cleanCommand = new Command(">> Clean", Command.ITEM, 102);

	public MainMidlet midlet;
	/**
	 * Copied from focusIndex when a command or key is handled; restoreFocus clamps and reapplies
	 * it.
	 */
	private int savedIndex = 0;
	/**
	 * Row index of the focused item, set by setFocusedItem and clamped in reloadEntries.
	 */
	private int focusIndex = 0;

	/**
	 * Library data comes from the midlet's bookStore plus a feed context built on the record store
	 * and an HTTP request; the rows are built before the exit command is added.
	 */
	public Navigator(MainMidlet midlet)
		{
			super("Ebook Viewer");
			this.midlet = midlet;
			Dictionary dicts = new Dictionary(midlet.bookStore);
			FeedContext feedCtx = new FeedContext(RecordStoreManager.getInstance(), midlet.bookStore, new HttpRequest());
			this.library = new DictionaryLibrary(dicts, feedCtx);
			this.actions = new LibraryActions(this);
			reloadEntries();
			addCommand(exitCommand);
			setCommandListener(this);
		}

	public Dictionary getLibrary()
		{
			return library.dictionary;
		}

	/**
	 * Rows alternate the odd flag starting with false, so rows 0, 2 and 4 get false. Focus is
	 * clamped against the entry rows before the label is appended; with no entries it becomes 0,
	 * which is then the label.
	 */
	public void reloadEntries()
		{
			deleteAll();
			boolean odd = false;
			int bookCount = 0;
			ValueProvider[] entries = library.getAll();
			int viewMode = midlet.settings.libDetails;
			updateCommands(viewMode);
			for (int i = 0; i < entries.length; i++)
				{
					ValueProvider entry = entries[i];
					if (entry.getValue() == 0)
						{
							append(new BookListItem(this, (BookRecord)entry, viewMode, odd, this));
							bookCount++;
						}
					else
						{
							append(new FeedItem(this, (FeedEntry)entry, viewMode, odd, this));
						}
					odd = !odd;
				}

			if (focusIndex >= this.size())
				{
					focusIndex = size() - 1;
				}
			if (focusIndex < 0)
				{
					focusIndex = 0;
				}

			// Example: three books give the count, a space and string 134; exactly one uses string
			// 133, and none uses 135. Feeds are not counted.
			String labelText = null;
			if (bookCount == 1)
				{
					labelText = Resources.getString(133);
				}
			else if (bookCount > 0)
				{
					labelText = bookCount + " " + Resources.getString(134);
				}
			else
				{
					labelText = Resources.getString(135);
				}
			append(new PanelLabel(this, this, labelText));

			if ((focusIndex < size()) && (focusIndex >= 0))
				{
					// A focus request that throws IllegalStateException is ignored so the rebuild
					// still finishes.
					try
						{
							Display.getDisplay(midlet).setCurrentItem(get(focusIndex));
						}
					catch (IllegalStateException ignored) {}
				}
		}

	/**
	 * Leaves out the last item, the summary label, and refreshes only selectable rows before
	 * restoring focus.
	 */
	public void commitEditing()
		{
			int validChildren = size() - 1;
			for (int i = 0; i < validChildren; i++)
				{
					BaseItem item = (BaseItem)get(i);
					if (!(item.isSelectable()))
						{
							continue;
						}
					item.refresh();
				}

			restoreFocus();
		}

	/**
	 * Clamps savedIndex into 0 to size()-1, or 0 on an empty form, and makes it the focused row.
	 */
	public void restoreFocus()
		{
			if (savedIndex >= size())
				{
					savedIndex = size() - 1;
				}
			if (savedIndex < 0)
				{
					savedIndex = 0;
				}

			if (savedIndex < size())
				{
					try
						{
							focusIndex = savedIndex;
							Display.getDisplay(midlet).setCurrentItem(get(focusIndex));
						}
					catch (IllegalStateException ignored) {}
				}
		}

	/**
	 * Refreshes only the row at savedIndex, and only when it is in range.
	 */
	public void activateFocused()
		{
			if ((savedIndex < size()) && (savedIndex >= 0))
				{
					((BaseItem)get(savedIndex)).refresh();
				}
		}


	/**
	 * Form-level commands: exit saves parameters and ends the midlet, and the view commands store
	 * mode 0, 1 or 2 and reapply it.
	 */
	public void commandAction(Command c, Displayable d)
		{
			savedIndex = focusIndex;

			if (c == exitCommand)
				{
					midlet.saveParams();
					midlet.notifyDestroyed();
				}
			else if (c == viewListCommand)
				{
					midlet.settings.setLibDetails(0);
					updateViewMode();
				}
			else if (c == viewGridCommand)
				{
					midlet.settings.setLibDetails(1);
					updateViewMode();
				}
			else if (c == viewDetailCommand)
				{
					midlet.settings.setLibDetails(2);
					updateViewMode();
				}
		}

	/**
	 * Handles item commands against the row at focusIndex; savedIndex is taken first so focus can
	 * be restored later.
	 */
	public void handleMenuCommand(Command c)
		{
			savedIndex = focusIndex;
			BaseItem source = (BaseItem)get(focusIndex);

			if (c == openCommand)
				{
					// Selectable rows are expected to be feeds here, since openEntry casts to
					// FeedItem. Any other row is cast to BookListItem.
					if (source.isSelectable())
						{
							openEntry();
						}
					else
						{
							BookListItem bookItem = (BookListItem)source;
							midlet.openBook(bookItem.getBook());
						}
				}
			else if (c == importCommand)
				{
					actions.importBooks();
				}
			else if (c == syncCommand)
				{
					actions.syncFeeds();
				}
			else if (c == detailsCommand)
				{
					((FeedItem)source).toggleExpanded();
				}
			else if (c == deleteCommand)
				{
					// The answer comes back to onResult under menuActionId.
					AlertDialog dlg = new AlertDialog(midlet, menuActionId, Resources.getString(136), AlertDialog.TYPE_QUESTION, this);
					dlg.initYesNo(Resources.getString(137));
					dlg.show();
				}
			else if (c == buyCommand)
				{
					// The purchase page gets the encoded PID as a query parameter, empty when
					// encoding yields null. The midlet's exit flag is set only if openUrl does not
					// throw; a ConnectionNotFoundException is shown in an alert over this form.
					String pid = new PasswordRequester().readPasswordHash();
					pid = CredentialProvider.encode(pid);
					if (pid == null)
						{
							pid = "";
						}
					try
						{
							midlet.openUrl("http://www.ebookviewer.example/mobile?pid=" + pid);
							midlet.requestExit();
						}
					catch (ConnectionNotFoundException cnfe)
						{
							Alert a = new Alert(Resources.getString(15) + ":", Resources.getString(142) + "\n" + cnfe.getMessage(), null, AlertType.ERROR);
							Display.getDisplay(midlet).setCurrent(a, this);
						}
				}
			else if (c == bookStoreCommand)
				{

				}
			else if (c == newsCommand)
				{
					openNews();
				}

			else if (c == settingsCommand)
				{
					midlet.showSettings(this);
				}
			else if (c == infoCommand)
				{
					Alert a = new Alert(Resources.getString(6), Resources.getFormattedString(143, new String[] {(MainMidlet.context.getEbooksFolder())}), null, AlertType.INFO);

					a.setTimeout(Alert.FOREVER);
					Display.getDisplay(midlet).setCurrent(a, this);
				}
			else if (c == aboutCommand)
				{
					midlet.showAbout(this);
				}
			else if (c == debugCommand)
				{
					// Asks the runtime to collect garbage and does nothing else.
					Runtime rt = Runtime.getRuntime();
					rt.gc();

				}
			else if (c == updateCommand)
				{
					actions.checkUpdates();
				}
			else if (c == cleanCommand)
				{
					((FeedItem)source).feed.reset();
					// After the focused feed is reset, every selectable row is refreshed and focus
					// restored.
					commitEditing();
				}
		}

	/**
	 * For openActionId, confirming updates the feed, then opens its book; declining opens it as it is. For
	 * menuActionId, confirming removes the focused entry, reports a failed removal, and rebuilds
	 * the list either way.
	 */
	public void onResult(int actionId, boolean confirmed, AlertDialog dialog)
		{
			// A yes under selectActionId updates and opens the feed held in the dialog's userData;
			// a no does nothing.
			if (actionId == selectActionId)
				{
					if (confirmed)
						{
							actions.updateAndOpen((FeedItem)dialog.userData);
						}
			}
			else if (actionId == openActionId)
				{
					if (confirmed)
						{
							actions.updateAndOpen((FeedItem)dialog.userData);
						}
					else
						{
							FeedEntry entry = (FeedEntry)((FeedItem)dialog.userData).content;
							midlet.openBook(entry.openBook());
						}
				}
			else if (actionId == menuActionId)
				{
					if (confirmed)
						{
							// The entry removed is the row focused when the answer arrives, read
							// from focusIndex again.
							BaseItem source = (BaseItem)get(focusIndex);
							if (!(library.remove(source.content)))
								{
									Alert a = new Alert(Resources.getString(15) + " :", Resources.getString(14), null, AlertType.ERROR);
									a.setTimeout(Alert.FOREVER);
									Display.getDisplay(midlet).setCurrent(a, this);
								}
							reloadEntries();
						}
				}
		}

	/**
	 * Example: mode 2 with key 0 gives 0 through modeForKey, while key 8 sets 1 whatever the mode
	 * was.
	 */
	public void onKeyPressed(int code)
		{
			savedIndex = focusIndex;
			int mode = midlet.settings.libDetails;

			// '0' cycles the view mode, and '7' to '9' pick list, grid or detail. Any other key
			// keeps the mode but still reapplies it.
			if (code == Canvas.KEY_NUM0)
				{
					mode = modeForKey(mode);
				}

			if (code == Canvas.KEY_NUM7)
				{
					mode = 0;
				}
			else if (code == Canvas.KEY_NUM8)
				{
					mode = 1;
				}
			else if (code == Canvas.KEY_NUM9)
				{
					mode = 2;
				}

			midlet.settings.setLibDetails(mode);
			updateViewMode();
		}

	/**
	 * Cycles 0 to 1 to 2 and back to 0; any other value also gives 0.
	 */
	private static int modeForKey(int mode)
		{
			switch (mode)
				{
				case 0:
					return 1;
				case 1:
					return 2;
				default:
					return 0;
				}
		}

	/**
	 * Offers only the command for the next mode: list shows grid, grid shows detail, detail shows
	 * list, and an unknown mode shows grid. Removing all three first keeps at most one view
	 * command on the form.
	 */
	private void updateCommands(int viewMode)
		{
			removeCommand(viewListCommand);
			removeCommand(viewGridCommand);
			removeCommand(viewDetailCommand);

			switch (viewMode)
				{
				case 0:
					addCommand(viewGridCommand);
					break;
				case 1:
					addCommand(viewDetailCommand);
					break;
				case 2:
					addCommand(viewListCommand);
					break;
				default:
					addCommand(viewGridCommand);
					break;
		}
	}

	public void updateViewMode()
		{
			int mode = midlet.settings.libDetails;
			BaseItem item;

			updateCommands(mode);

			// Only the first and last rows are compared with the mode; when both already match, no
			// row is changed.
			int lim = size();
			if (lim > 0)
				{
					if ((mode != ((BaseItem)this.get(0)).displayMode)
					    || (mode != ((BaseItem)this.get(lim - 1)).displayMode))
						{
							for (int i = 0; i < lim; i++)
								{
									item = (BaseItem)this.get(i);
									item.setDisplayMode(mode);
								}
						}
				}
		}

	/**
	 * The focused row must be a FeedItem, or the cast throws ClassCastException.
	 */
	private void openEntry()
		{
			FeedItem item = (FeedItem)get(focusIndex);
			FeedEntry entry = item.feed;
			// An up-to-date feed opens at once. Otherwise a yes/no dialog carries the row as
			// userData, and onResult handles the answer under openActionId.
			if (entry.isUpToDate())
				{
					BookRecord rec = entry.openBook();
					midlet.openBook(rec);
				}
			else
				{
					AlertDialog dlg = new AlertDialog(midlet, openActionId, Resources.getString(139), AlertDialog.TYPE_QUESTION, this);
					dlg.initYesNo(Resources.getString(140));
					dlg.userData = get(focusIndex);
					dlg.show();
				}
		}

	public BaseItem getFocusedItem()
		{
			return (BaseItem)get(focusIndex);
		}

	/**
	 * Searches rows by identity and stops at the first match; an item not on the form leaves
	 * focusIndex unchanged.
	 */
	public void setFocusedItem(BaseItem item)
		{
			boolean stop = false;
			for (int i = 0; (!(stop)) && (i < size()); i++)
				{
					if (get(i) == item)
						{
							stop = true;
							focusIndex = i;
						}
				}
		}

	/**
	 * Focuses the row just before the summary label, which is the last entry, when the form has
	 * more than one item.
	 */
	public void showPrevious()
		{
			int itemsCount = size();
			if (itemsCount > 1)
				{
					midlet.focusItem(get(itemsCount - 2));
				}
		}


	/**
	 * Opens a MenuScreen on the library's feed context; showScreen records this form as the
	 * previous screen.
	 */
	private void openNews()
		{
			MenuScreen newsScreen = new MenuScreen(midlet, library.feedContext);
			midlet.showScreen(newsScreen);
		}

	/**
	 * Left and right keys both update the focused feed and then refocus the row at focusIndex.
	 */
	public void onLeftKey()
		{
			actions.updateFocusedFeed();
			midlet.focusItem(getFocusedItem());
		}

	public void onRightKey()
		{
			actions.updateFocusedFeed();
			midlet.focusItem(getFocusedItem());
		}
}
