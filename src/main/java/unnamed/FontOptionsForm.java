package unnamed;

import com.ralvavex.j2me.gui.MainMidlet;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

/**
 * Form for choosing what font to apply when rendering text from 
 * ralvavex documents.
 */
public final class FontOptionsForm 
extends Form
implements CommandListener, ItemStateListener
{
    
    /** OK command added to the form */
    private Command okCommand; 
    
    /** Command to return to the previous screen */
    private Command backCommand;
    
    /** Main Ralvavex midlet */
    private final MainMidlet midlet;
    
    /** Settings screen where this form was chosen */
    private final SettingsMenu previousScreen;
    
    /** Currently set reader settings from the Ralvavex midlet */
    private final ReaderSettings settings;
    
    /** Source of the available font face names */
    private final FontFactory fontCatalog;

    /** Checkbox for drawing text in bold */
    private ChoiceGroup boldBox;

    /** Checkbox stored in the underlineLinks setting */
    private ChoiceGroup underlineLinksBox;

    /** Text representing the font size choices */
    private ChoiceGroup fontSizeChoice;
    
    /** Text representing the font face choices */
    private ChoiceGroup fontFaceChoice;
    
    /** Sample text drawn in the chosen font */
    private StringItem preview;

    /** Instantiate the form, copying the settings from <code>midlet</code>.
     * @param midlet Application containing settings to modify (must not be null).
     * @param previousScreen The screen to return to (must not be null).
     */
    public FontOptionsForm(final MainMidlet midlet,
                           final SettingsMenu previousScreen)
    {
        // general initialisation
        super(Resources.getString(84) + " - " + Resources.getString(110));

        // The OK command's priority 1 ranks it ahead of Back (priority 2) where the device orders
        // commands.
        this.okCommand = new Command(Resources.getString(85), Command.OK, 1);
        this.backCommand = new Command(Resources.getString(43), Command.BACK, 2);
        
        this.fontFaceChoice = new ChoiceGroup(Resources.getString(111) + ":", ChoiceGroup.POPUP);
        this.fontSizeChoice = new ChoiceGroup(Resources.getString(112) + ":", ChoiceGroup.POPUP);
        this.boldBox = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
        this.underlineLinksBox = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
        this.preview = new StringItem("", Resources.getString(116), StringItem.PLAIN);
        
        this.midlet = midlet;
        this.previousScreen = previousScreen;
        this.settings = this.midlet.getReaderSettings();
        
        // initialise the typeface representation
        this.fontFaceChoice.setFitPolicy(Choice.TEXT_WRAP_ON);
        // The face list and faceToCode in updatePreview both come from FontFactory, so the names
        // shown here must be names faceToCode understands.
        this.fontCatalog = new FontFactory();
        String[] names = fontCatalog.getFaceNames();
        for (int i = 0; i < names.length; ++i) {
            fontFaceChoice.append(names[i], null);
        }
        String fName = this.settings.faceName;
        // A stored name not in the list, compared after trimming, selects the first face.
        fontFaceChoice.setSelectedIndex(indexOfTrimmed(names, fName), true);
        
        // initialise the font size representation
        this.fontSizeChoice.setFitPolicy(Choice.TEXT_WRAP_ON);
        this.fontSizeChoice.append(Resources.getString(113), null);
        this.fontSizeChoice.append(Resources.getString(114), null);
        this.fontSizeChoice.append(Resources.getString(115), null);
        int sIndex = this.settings.fontSize;
        // Font size constants are mapped to popup positions small 0, medium 1, large 2; any other
        // value shows small.
        sIndex = (sIndex == Font.SIZE_MEDIUM) ? 1 : ((sIndex == Font.SIZE_SMALL) ? 0 : ((sIndex == Font.SIZE_LARGE) ? 2 : 0));
        this.fontSizeChoice.setSelectedIndex(sIndex, true);

        // initialise the bold check box
        this.boldBox.setFitPolicy(Choice.TEXT_WRAP_ON);
        this.boldBox.append(Resources.getString(117), null);
        if (this.settings.bold) {
            this.boldBox.setSelectedIndex(0, true);
        }

        // initialise the second checkbox
        this.underlineLinksBox.setFitPolicy(Choice.TEXT_WRAP_ON);
        this.underlineLinksBox.append(Resources.getString(118), null);
        if (this.settings.underlineLinks) {
            this.underlineLinksBox.setSelectedIndex(0, true);
        }

        // add items to the form
        this.append(fontFaceChoice);
        this.append(fontSizeChoice);
        this.append(boldBox);
        this.append(underlineLinksBox);
        this.append(preview);
        
        // The preview is called once here so the sample text opens in the stored font before any
        // change.
        this.updatePreview();
        
        // add commands and their listeners
        this.addCommand(backCommand);
        this.addCommand(okCommand);
        // Every item change reruns updatePreview, so the sample follows the choices before OK is
        // pressed.
        this.setItemStateListener(this);//note item state listener handles changes
        this.setCommandListener(this);
    }

    /** {@inheritDoc} */
    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == backCommand) {
            // Back leaves settings untouched; only OK writes the choices.
            this.midlet.showScreen(previousScreen);
        } else if (command == okCommand) {
            this.saveSettings();
            this.midlet.showScreen(previousScreen);
        }
    }

    /** {@inheritDoc} */
    public final void itemStateChanged(Item item)
    {
        this.updatePreview();
    }

    private void updatePreview()
    {
        // A popup ChoiceGroup always has a selection, so getSelectedIndex is not -1 here.
        String faceName = fontFaceChoice.getString(fontFaceChoice.getSelectedIndex());
        int face = FontFactory.faceToCode(faceName);
        
        int weight = boldBox.isSelected(0) ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
        
        int index = fontSizeChoice.getSelectedIndex();
        int size = (index == 0) ? Font.SIZE_SMALL
                                : ((index == 1) ? Font.SIZE_MEDIUM
                                        : ((index == 2) ? Font.SIZE_LARGE : Font.SIZE_SMALL));
        
        Font f = Font.getFont(face, weight, size);
        
        this.preview.setFont(f);
        
        // re-append the preview so the form shows the new font
        this.delete(this.size() - 1);
        this.append(preview);
    }

    /** Apply choices to the settings object. */
    private void saveSettings()
    {
        String font = fontFaceChoice.getString(fontFaceChoice.getSelectedIndex());
        this.settings.faceName = font;
        int index = fontSizeChoice.getSelectedIndex();
        int size = (index == 0) ? Font.SIZE_SMALL
                                : ((index == 1) ? Font.SIZE_MEDIUM
                                        : ((index == 2) ? Font.SIZE_LARGE : Font.SIZE_SMALL));
        // The saved value is a Font size constant, the same mapping the constructor reverses.
        this.settings.fontSize = size;
        this.settings.bold = this.boldBox.isSelected(0);
        this.settings.underlineLinks = this.underlineLinksBox.isSelected(0);
    }

    private static int indexOfTrimmed(String[] names, String name)
    {
        int i = 0;
        // Both sides are trimmed, so stored names with extra spaces still match; a null name (none
        // stored yet) selects the first face, the default one.
        while (name != null && i < names.length && !names[i].trim().equals(name.trim())) {
            i++;
        }
        if (i >= names.length) { // item not found
            i = 0;
        }
        return i;
    }
}
