/*
 * Form that collects a keyword and an optional genre, then opens SearchResultsForm with them. The
 * constructor starts a thread that fetches genres from a CatalogClient and fills the popup. The
 * first entry is the no-genre string 190, followed by each genre's name in order, so popup index i
 * matches genres[i - 1]. The Search and Back commands are added only after the list is filled.
 * Until then, commandAction cannot be reached with a selection that points past the loaded genres.
 */
package unnamed;

import com.ralvavex.j2me.gui.MainMidlet;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * This class provides a form used to get keywords and a genre from the user.
 */
public final class SearchForm extends Form implements CommandListener {

    private Command searchCommand = new Command(Resources.getString(193),
            Command.OK, 1);

    private Command backCommand = new Command(Resources.getString(1),
            Command.BACK, 1);

    private TextField queryField;

    private ChoiceGroup genreChoice;

    /**
     * Stays null until the loading thread assigns it. The thread reads it back through getGenres
     * while filling the popup.
     */
    private CatalogClient.Genre[] genres = null; // Filled by the loading thread

    private CatalogClient source = null;

    private FeedContext backTarget;

    public MainMidlet midlet;

    public SearchForm(final MainMidlet midlet, final FeedContext backTarget) {
        super(Resources.getString(194));
        this.backTarget = backTarget;
        this.midlet = midlet;
        this.queryField = new TextField(Resources.getString(193) + " :", "",
                256, TextField.ANY);
        this.genreChoice = new ChoiceGroup("Genres", Choice.POPUP);
        source = new CatalogClient(new HttpRequest());
        // If the banner image cannot be loaded, the form is shown without it.
        try {
            Image enewsImg = (javax.microedition.lcdui.Image.createImage("/com/ralvavex/common/rss/enews.gif"));
            super.append(enewsImg);
        } catch (final Exception e) {
            // Do nothing
        }
        super.append(queryField);
        super.append(genreChoice);
        super.setCommandListener(this);

        // Focus the keyword field
        Display.getDisplay(midlet).setCurrentItem(queryField);

        // Load the genre list
        final Thread loadMeta = new Thread() {

            public void run() {
                /*
                 * For info, we do not add commands while loading catalog
                 * info
                 */
                genres = getSource(SearchForm.this).getGenres();
                getGenreChoice(SearchForm.this).append(
                        Resources.getString(190), null);

                // Now fills the genre list
                for (int i = 0; i < getGenres(SearchForm.this).length; i++) {
                    getGenreChoice(SearchForm.this).append(
                            getGenres(SearchForm.this)[i].name, null);
                }
                SearchForm.this.addCommand(getSearchCommand(SearchForm.this));
                SearchForm.this.addCommand(getBackCommand(SearchForm.this));
            }
        };
        loadMeta.start();
    }

    public void commandAction(final Command command, final Displayable s) {

        // "Go" command
        if (command == searchCommand) {

            // The first choice selects no genre
            int i = genreChoice.getSelectedIndex();
            String genre = "";
            if (i > 0) {
                genre = genres[i - 1].id;
            }

            // Launches the search screen
            SearchResultsForm searchResults = new SearchResultsForm(midlet,
                    backTarget, source, "Search", queryField.getString(), genre);
            midlet.showScreen(searchResults);
        } else

        // "Back" command
        if (command == backCommand) {
            // Back returns to whatever screen the midlet had before, not to backTarget. backTarget
            // is only passed on to the results form.
            midlet.returnToPrevious();
        }
    }

    public static CatalogClient getSource(final SearchForm searchForm) {
        return searchForm.source;
    }

    public static void setGenres(final SearchForm form, CatalogClient.Genre[] b) {
        form.genres = b;
    }

    public static ChoiceGroup getGenreChoice(final SearchForm form) {
        return form.genreChoice;
    }

    public static CatalogClient.Genre[] getGenres(final SearchForm searchForm) {
        return searchForm.genres;
    }

    public static Command getSearchCommand(final SearchForm form) {
        return form.searchCommand;
    }

    public static Command getBackCommand(final SearchForm form) {
        return form.backCommand;
    }

}
