package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Displays a form with user interaction such as confirmation question,
 * input string, etc...
 */
public final class AlertDialog implements CommandListener {
	/**
	 * Alert type : standard question with yes / no answer
	 */
	public static int TYPE_QUESTION = 0;
	/**
	 * Alert type : input string, clear text
	 */
	public static int TYPE_STRING_INPUT = 1;
	/**
	 * Alert type : input string, numeric only
	 */
	public static int TYPE_NUMBER_INPUT = 2;
	private MIDlet midlet = null;
	private int type = -1;
	private int resultId = -1;
	private String title = null;
	private AlertCallback callback = null;
	private Displayable previousDisplayable = null;
	private boolean initialized = false;

	/**
	 * To set custom user data.  Optional
	 */
	public Object userData = null;

	// data related to the input string dialog
	private String label = null;
	private String text = null;
	private int maxSize = -1;
	private TextField textField = null;

	private String question = null;

	private Command okCommand = new Command(Resources.getString(8), Command.OK, 1);
	private Command cancelCommand = new Command(Resources.getString(1), Command.CANCEL, 1);
	private Command yesCommand = new Command(Resources.getString(13), Command.OK, 1);
	private Command noCommand = new Command(Resources.getString(7), Command.CANCEL, 1);

	/**
	 * Construct Alert dialog
	 *
	 * @param midlet
	 *            the owner midlet instance
	 * @param resultId
	 *            the result ID for the callback
	 * @param title
	 *            the dialog title
	 * @param type
	 *            the alert type
	 * @param callback
	 *            the callback for user input
	 */
	public AlertDialog(MIDlet midlet, int resultId, String title, int type, AlertCallback callback) {
		this.midlet = midlet;
		this.resultId = resultId;
		this.title = title;
		this.type = type;
		this.callback = callback;
		// The screen showing at construction is restored when any command is chosen.
		this.previousDisplayable = Display.getDisplay(this.midlet).getCurrent();
	}

	/**
	 * Initializes an InputStringDialog
	 *
	 * @param label
	 *            the string input label
	 * @param text
	 *            the default input text
	 * @param maxSize
	 *            the maximum input size
	 */
	public final void initStringInput(String label, String text, int maxSize) {
		// Number input uses TextField.NUMERIC.
		if (type != TYPE_STRING_INPUT && type != TYPE_NUMBER_INPUT)
			throw new RuntimeException("initStringInput can only be used for TYPE_STRING_INPUT alerts");

		this.label = label;
		this.text = text;
		this.maxSize = maxSize;

		initialized = true;
	}

	/**
	 * Initializes a QuestionDialog
	 *
	 * @param question
	 *            the question text
	 */
	public final void initYesNo(String question) {
		if (type != TYPE_QUESTION)
			throw new RuntimeException("initYesNo can only be used for TYPE_QUESTION alerts");

		this.question = question;

		initialized = true;
	}

	/**
	 * Retrieves the string that was input
	 *
	 * @return the text input string value
	 */
	public final String getInputText() {
		// Returns null-dereferences before show has created the text field.
		return textField.getString();
	}

	/**
	 * Displays the dialog once it has been initialized
	 */
	public final void show() {
		if (!initialized)
			throw new RuntimeException("You must call the correct init method before showing alert");

		Form f = new Form(title);

		if (type == TYPE_STRING_INPUT || type == TYPE_NUMBER_INPUT) {
			if (type == TYPE_STRING_INPUT)
				this.textField = new TextField(label, text, maxSize, TextField.ANY);
			else
				this.textField = new TextField(label, text, maxSize,
						TextField.NUMERIC);
			f.append(this.textField);
			f.addCommand(this.okCommand);
			f.addCommand(this.cancelCommand);
		} else if (type == TYPE_QUESTION) {
			f.append(new StringItem("", question, Item.PLAIN));
			f.addCommand(this.yesCommand);
			f.addCommand(this.noCommand);
		}

		f.setCommandListener(this);
		Display display = Display.getDisplay(midlet);
		display.setCurrent(f);
		if (type == TYPE_STRING_INPUT || type == TYPE_NUMBER_INPUT)
			display.setCurrentItem(this.textField);
	}

	@Override
	public final void commandAction(Command command, Displayable displayable) {
		// The previous screen is restored before the callback, so the callback may display another
		// screen. setCurrent may take effect later (it does on MicroEmulator), so the callback runs
		// after it, through callSerially.
		Display.getDisplay(midlet).setCurrent(previousDisplayable);
		final boolean ok = command != this.cancelCommand && command != this.noCommand;
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				callback.onResult(resultId, ok, AlertDialog.this);
			}
		});
	}
}
