package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

public final class WaitForm extends Form {
    private Image waitIcon;
    public StringItem message;

    public WaitForm(String text) {
        super("BookViewer");
        this.waitIcon = Resources.loadImage("wait.png");
        // Layout 51 is LAYOUT_CENTER|LAYOUT_VCENTER.
        this.append(new ImageItem("", this.waitIcon, 51, "", 0));
        this.message = new StringItem(text, "", 0);
        this.message.setLayout(51);
        this.append(this.message);
    }
}
