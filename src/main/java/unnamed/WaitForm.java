/*
 * Busy screen with a fixed title: a centered wait icon above a centered StringItem whose label is
 * the given text. message is public so callers can change it while the form is shown.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class WaitForm extends Form {
    private Image waitIcon;
    public StringItem message;

    public WaitForm(String text) {
        super("BookViewer");
        this.waitIcon = Resources.loadImage("wait.png");
        this.append(new ImageItem("", this.waitIcon, Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER, "", 0));
        this.message = new StringItem(text, "", 0);
        this.message.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER);
        this.append(this.message);
    }
}
