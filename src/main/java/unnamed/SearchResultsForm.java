/*
 * Runs a catalog search and lets the user save chosen results to a feed library. The constructor
 * starts a thread that fills a multiple-choice list from the search, and only then adds the
 * commands. Download starts another thread that swaps the form's contents for a message and a
 * progress gauge, saves each selected URL not already in the library, and then shows the library
 * screen. The public results array is written by the search thread and read by the download
 * thread.
 */
package unnamed;

import com.ralvavex.j2me.gui.MainMidlet;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

/** Results from a library search request */
public final class SearchResultsForm
extends Form 
implements CommandListener
{

    /** Command to go back to the previous screen */
    private Command backCommand;

    /** Command to download the selected results */
    private Command downloadCommand; 

    public MainMidlet midlet;

    private CatalogClient source = null;

    private ChoiceGroup resultList;
    
    public CatalogClient.SearchItem[] results = null;

    /** Image shown next to each result */
    private Image image;

    private String keyword = null;
    private String genreId = null;
    private String action = null;

    private FeedContext library = null;

    public SearchResultsForm(final MainMidlet midlet, final FeedContext library,
                             final CatalogClient client,
                             final String action, final String keyword, 
                             final String genreId)
    {
        super("Search results");
        this.backCommand = new Command(Resources.getString(1), Command.BACK, 1);
        this.downloadCommand = new Command(Resources.getString(191), Command.OK, 1);
        this.resultList = new ChoiceGroup("", Choice.MULTIPLE);

        this.library = library;
        this.midlet = midlet;
        this.source = client;

        this.keyword = keyword;
        this.genreId = genreId;
        this.action = action;

        // image stays null, so each result is listed without an icon.
        this.image = null;
        try {
            // Any failure loading the picture is swallowed, so the form still shows the list.
            this.append(Image.createImage("/com/ralvavex/common/rss/enews.gif"));
        } catch (Exception ignored) {
        }

        this.append(this.resultList);

        this.setCommandListener(this);

        // run the search in the background and fill the list when done
        Thread th = new Thread() {
            public final void run()
            {
                // Names are appended in array order, so list entry i always stands for results[i],
                // which the download thread relies on.
                results = source.search(action, keyword, genreId);

                for (int i = 0; i < results.length; i++) {
                    resultList.append(results[i].name, image);
                }

                // The commands appear only after results is set, so download cannot run before the
                // search returns.
                addCommand(downloadCommand);
                addCommand(backCommand);
            }
        };
        th.start();
    }

    public final void commandAction(final Command command, final Displayable displayable)
    {
        if (command == this.backCommand) {
            this.midlet.returnToPrevious();
        } else if (command == this.downloadCommand) {
            Thread th = new Thread() {
                public final void run()
                {
                    // The gauge runs in steps of 10 per result, matching setValue(i * 10) below; at
                    // least 1, which a gauge needs, when there is no result.
                    Gauge waiter = new Gauge("", false, Math.max(results.length * 10, 1), 0);
                    waiter.setPreferredSize(getWidth(), 20);
                    deleteAll();
                    append(Resources.getString(192));
                    append(waiter);
                    
                    boolean[] downList = new boolean[resultList.size()];
                    resultList.getSelectedFlags(downList);
                    for (int i = 0; i < downList.length; i++) {
                        // Selected URLs already in the library are skipped, so nothing is saved
                        // twice.
                        if (downList[i] && !library.contains(results[i].url)) {
                            library.save(results[i].url);
                        }
                        // With 3 results the gauge maximum is 30 and the values set are 0, 10 and
                        // 20.
                        waiter.setValue(i * 10);
                    }
                    
                    midlet.showLibraryScreen(true, null);
                }
            };
            th.start();
            // The download command is removed once the thread starts, so it cannot be chosen again
            // from this form.
            this.removeCommand(downloadCommand);
        }
    }
}
