/*
 * Shows a progress gauge with a Cancel command while a search runs, then returns to the reader
 * screen it was opened from. initGauge must be called before setProgress, because it creates the
 * gauge and clears any earlier cancel. The searching code polls isCancelled and reports its
 * outcome through onSearchResult.
 */
package unnamed;

import com.ralvavex.j2me.gui.MainMidlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public final class SearchProgressForm extends Form implements CommandListener
{
	private Gauge progressGauge;
	private MainMidlet midlet;
	private ReaderScreen previous;
	/**
	 * volatile, so a value set by commandAction on the event thread is seen by any other thread
	 * calling isCancelled.
	 */
	private volatile boolean cancelled;
	private Command cancelCommand;

	public SearchProgressForm(MainMidlet midlet, ReaderScreen previous)
	{
		super("Search progress");
		cancelCommand = new Command("Cancel", Command.CANCEL, 1);

		this.cancelled = false;
		this.midlet = midlet;
		this.previous = previous;

		addCommand(cancelCommand);
		setCommandListener(this);
	}

	public void initGauge(int progress, int maxProgress)
	{
		cancelled = false;
		progressGauge = new Gauge("Progress :", false, maxProgress, progress);
		progressGauge.setPreferredSize(getWidth(), 10);
		// Emptying the form first leaves exactly one gauge on it after each call.
		deleteAll();
		append(progressGauge);
	}

	public void setProgress(int progress)
	{
		progressGauge.setValue(progress);
	}

	public void onSearchResult(boolean stringFound)
	{
		if(stringFound)
		{
			// A found string refreshes the reader's search commands before switching back to that
			// screen.
			previous.updateSearchCommands();
			midlet.showScreen(previous);
		}
		else
		{
			// A miss shows a warning alert, and the display moves on to the reader screen after
			// the alert.
			final Alert alert = new Alert("String not found", "String not found", null, AlertType.WARNING);
			// After this form is shown: a search that ends at once would otherwise leave it on top.
			Display.getDisplay(midlet).callSerially(new Runnable()
			{
				public void run()
				{
					Display.getDisplay(midlet).setCurrent(alert, previous);
				}
			});
		}
	}

	public void commandAction(Command com, Displayable dis)
	{
		if(com == cancelCommand)
		{
			cancelled = true;
		}
	}

	public boolean isCancelled()
	{
		return cancelled;
	}
}
