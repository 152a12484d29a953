/*
 * Implicit list screen with two modes. Browse shows five fixed entries; genre mode shows one
 * leading entry with no genre filter, followed by the catalogue's genres. refreshItems rebuilds
 * the list for the current mode, fetching genres on a background thread and removing Back and
 * Select until the list is filled. commandAction maps Back to leaving the screen or returning to
 * browse, and Select to opening a results, search or RSS form or switching to genre mode.
 */
package unnamed;

import com.ralvavex.j2me.gui.MainMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class MenuScreen extends javax.microedition.lcdui.List implements CommandListener {
    private Command backCommand = new Command(Resources.getString(1), Command.BACK, 1);
    private Command selectCommand = new Command(Resources.getString(10), Command.ITEM, 1);
    /**
     * Created once per screen, so the genre list it caches is fetched only the first time genre
     * mode opens.
     */
    private CatalogClient catalog = null;
    public MainMidlet mainMidlet;
    private FeedContext library;
    private CatalogClient.Genre[] genres = null;
    /**
     * The modes are plain ints, 0 for browse and 1 for genres; mode starts in browse.
     */
    private int modeBrowse = 0;
    private int modeSearch = 1;
    private int mode = this.modeBrowse;
    private Image folderIcon = Resources.loadImage("folder.png");
    private Image searchIcon = Resources.loadImage("search.png");

    public MenuScreen(MainMidlet mainMidlet, FeedContext library) {
        super(Resources.getString(184), List.IMPLICIT);
        this.catalog = new CatalogClient(new HttpRequest());
        this.mainMidlet = mainMidlet;
        this.library = library;
        this.refreshItems();
        this.setCommandListener(this);
        this.addCommands();
    }

    private void refreshItems() {
        // Every rebuild starts from an empty list, so switching modes never mixes entries.
        this.deleteAll();
        if (this.mode == this.modeBrowse) {
            this.append(Resources.getString(185), this.folderIcon);
            this.append(Resources.getString(186), this.folderIcon);
            this.append(Resources.getString(187), this.folderIcon);
            this.append(Resources.getString(188), this.searchIcon);
            this.append(Resources.getString(189), this.searchIcon);
            return;
        }
        // No command can fire while the worker thread fills the list, so Select never reaches
        // genres before it is set.
        this.removeCommands();
        new Thread() {
            public final void run() {
                if (mode == modeSearch) {
                    genres = catalog.getGenres();
                    append(Resources.getString(190), null);
                    for (int i = 0; i < genres.length; ++i) {
                        MenuScreen.this.append(genres[i].toString(), folderIcon);
                    }
                }
                // Back and Select come back once the thread finishes.
                addCommands();
            }
        }.start();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.backCommand) {
            // In browse mode Back leaves to the library screen; in genre mode it returns to
            // browse.
            if (this.mode == this.modeBrowse) {
                this.mainMidlet.showLibraryScreen(false, null);
                return;
            }
            this.mode = this.modeBrowse;
            this.refreshItems();
            return;
        }
        if (command == this.selectCommand) {
            int selectedIndex = this.getSelectedIndex();
            if (this.mode == this.modeBrowse) {
                // Browse indices: 0 and 1 open results for the actions "Best" and "New", 2
                // switches to genre mode, 3 opens the search form and 4 the RSS form.
                if (selectedIndex == 0) {
                    SearchResultsForm f1 = new SearchResultsForm(this.mainMidlet, this.library, this.catalog, "Best", "", "");
                    this.mainMidlet.showScreen(f1);
                    return;
                }
                if (selectedIndex == 1) {
                    SearchResultsForm f2 = new SearchResultsForm(this.mainMidlet, this.library, this.catalog, "New", "", "");
                    this.mainMidlet.showScreen(f2);
                    return;
                }
                if (selectedIndex == 2) {
                    this.mode = this.modeSearch;
                    this.refreshItems();
                    return;
                }
                if (selectedIndex == 3) {
                    SearchForm sf = new SearchForm(this.mainMidlet, this.library);
                    this.mainMidlet.showScreen(sf);
                    return;
                }
                if (selectedIndex == 4) {
                    RssUrlForm rf = new RssUrlForm(this.mainMidlet, this.library);
                    this.mainMidlet.showScreen(rf);
                    return;
                }
            } else if (this.mode == this.modeSearch) {
                String genreId = "";
                // Index 0 is the leading no-filter entry, so genres are shifted by one, e.g.
                // selecting 3 uses genres[2].id, and 0 sends an empty genre id.
                if (selectedIndex > 0) {
                    genreId = this.genres[selectedIndex - 1].id;
                }
                SearchResultsForm rf2 = new SearchResultsForm(this.mainMidlet, this.library, this.catalog, "", "", genreId);
                this.mainMidlet.showScreen(rf2);
                return;
            }
        }
    }

    private void addCommands() {
        this.addCommand(this.backCommand);
        // On an implicit List, choosing an item fires selectCommand, which commandAction handles.
        this.setSelectCommand(this.selectCommand);
    }

    private void removeCommands() {
        this.removeCommand(this.backCommand);
        this.removeCommand(this.selectCommand);
    }
}
