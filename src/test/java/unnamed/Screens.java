package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

import com.ralvavex.j2me.gui.MainMidlet;

/** Drives the running MIDlet as a user does: the current screen, its commands and its keys. */
public class Screens {
    public final MainMidlet midlet;

    Screens(MainMidlet midlet) {
        this.midlet = midlet;
    }

    /** The program from its start, on the emulator's c/ root, with the books the test placed. */
    static Screens start() {
        return new Screens((MainMidlet) TestDevice.startMidlet(MainMidlet.class.getName()));
    }

    /** The ebooks folder on the device, as the program names it (the first root's MyStuff/ebooks). */
    static String DIR;
    static Vector errors = new Vector();

    /** The device up, and the storage as MainMidlet sets it, so that tests can place books. */
    static void device() {
        if (DIR == null) {
            // What the emulator reports (a MIDlet that threw in startApp, for instance) fails the test.
            org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
                public void showMessage(int level, String title, String text, Throwable t) {
                    errors.addElement(title + ": " + text + (t != null ? " " + t : ""));
                    if (t != null) {
                        t.printStackTrace();
                    }
                }
            });
        }
        TestDevice.start();
        StoragePaths paths = new StoragePaths();
        FileStore.setRoots(paths.getSearchPaths());
        FileStore.setHomeDir(paths.getDefaultRoot());
        DIR = paths.getDefaultRoot();
        file("").mkdirs();
    }

    static File file(String name) {
        return new File(TestDevice.root().getParentFile(), DIR + name);
    }

    static void clearBooks() {
        File[] files = file("").listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        file("").mkdirs();
    }

    static String book(String name, String title, String html) throws Exception {
        MobiWriter w = new MobiWriter(FileStore.getInstance());
        w.appendText(html);
        w.write(DIR + name, title);
        return DIR + name;
    }

    static void put(String name, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(file(name));
        out.write(data);
        out.close();
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits until the current screen is of the class (or an Alert), and returns it. */
    Displayable waitFor(Class type) throws Exception {
        for (int i = 0; i < 200; i++) {
            Displayable d = current();
            if (type.isInstance(d)) {
                return d;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no " + type.getSimpleName() + " but " + current());
    }

    /** Closes the alert on screen, as its Done does, and returns its text. */
    String dismiss() throws Exception {
        Alert a = (Alert) waitFor(Alert.class);
        String text = a.getString();
        Field next = Alert.class.getDeclaredField("nextDisplayable");
        next.setAccessible(true);
        Displayable back = (Displayable) next.get(a);
        Display.getDisplay(midlet).setCurrent(back);
        return text;
    }

    static Vector commands(Object o) throws Exception {
        if (o instanceof Item) {
            return (Vector) field(Item.class, "commands").get(o);
        }
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector) m.invoke(o);
    }

    static Command find(Vector v, String label) {
        for (int i = 0; i < v.size(); i++) {
            if (((Command) v.elementAt(i)).getLabel().equals(label)) {
                return (Command) v.elementAt(i);
            }
        }
        return null;
    }

    static boolean has(Object o, String label) throws Exception {
        return find(commands(o), label) != null;
    }

    /** Chooses the command with that label on the current screen. */
    void command(String label) throws Exception {
        Displayable d = current();
        Command c = find(commands(d), label);
        if (c == null) {
            throw new AssertionError("no command " + label + " on " + d);
        }
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        ((CommandListener) m.invoke(d)).commandAction(c, d);
    }

    /** Chooses the command with that label on the item, as the form's focused row offers it. */
    void command(Item item, String label) throws Exception {
        Command c = find(commands(item), label);
        if (c == null) {
            throw new AssertionError("no item command " + label);
        }
        ((ItemCommandListener) field(Item.class, "commandListener").get(item)).commandAction(c, item);
    }

    /** A key press on the current screen. */
    void key(int code) throws Exception {
        Displayable d = current();
        Method m = d.getClass().getDeclaredMethod("keyPressed", new Class[] {int.class});
        m.setAccessible(true);
        m.invoke(d, new Object[] {new Integer(code)});
    }

    static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    Form form() throws Exception {
        return (Form) waitFor(Form.class);
    }
}
