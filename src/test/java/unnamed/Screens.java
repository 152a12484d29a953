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
    static Vector requests = new Vector();

    /** The device up, and the storage as MainMidlet sets it, so that tests can place books. */
    static void device() {
        // DIR is null only before the first call, so the listener is added once; adding it on
        // every call would report each message several times.
        if (DIR == null) {
            // What the emulator reports (a MIDlet that threw in startApp, for instance) fails the test.
            org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
                public void showMessage(int level, String title, String text, Throwable t) {
                    // The emulator reports a platformRequest as a message that starts with this
                    // text, so such a message is kept in requests and not counted as an error.
                    String url = "MIDlet requests that the device handle the following URL: ";
                    if (text != null && text.startsWith(url)) {
                        requests.addElement(text.substring(url.length())); // platformRequest
                    } else if (level == ERROR) {
                        errors.addElement(title + ": " + text + (t != null ? " " + t : ""));
                    }
                }
            });
        }
        TestDevice.start();
        StoragePaths paths = new StoragePaths();
        FileStore.setRoots(paths.getSearchPaths());
        FileStore.setHomeDir(paths.getDefaultRoot());
        DIR = paths.getDefaultRoot();
        // The folder has to exist before a test places books in it or the program lists it.
        file("").mkdirs();
    }

    static File file(String name) {
        // DIR starts with the root's own folder name, so it is resolved against the root's parent
        // and not the root itself.
        return new File(TestDevice.root().getParentFile(), DIR + name);
    }

    /** Empties the ebooks folder, the settings file with it. */
    static void clearBooks() {
        delete(file(""));
        file("").mkdirs();
    }

    static void delete(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        f.delete();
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

    /**
     * Waits until the display has done what was asked of it: a screen change takes two turns of
     * the emulator's event queue (show the new screen, then hide the old one).
     */
    void settle() throws Exception {
        // Three turns, one more than the two turns a screen change takes.
        for (int i = 0; i < 3; i++) {
            turn();
        }
    }

    private void turn() throws Exception {
        // Once the MIDlet has ended, no turn is queued, so settle returns at once and does not
        // wait out the timeout.
        if (org.microemu.MIDletBridge.getMIDletContext(midlet) == null) {
            return; // the MIDlet has ended
        }
        serially(new Runnable() {
            public void run() {
            }
        }, 5000);
    }

    /** Runs r on the device's event thread and waits, at most wait ms, until it has run. */
    private void serially(final Runnable r, long wait) throws Exception {
        // The array can be set from the anonymous Runnable, and it also serves as the lock and the
        // monitor for the wake-up.
        final boolean[] done = new boolean[1];
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                r.run();
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            // If the runnable already ran, its notifyAll came before this point, so waiting now
            // would last the whole timeout. After wait ms this returns even if r has not run, and
            // the caller is not told.
            if (!done[0]) {
                done.wait(wait);
            }
        }
    }

    /** Waits until the current screen is of the class (or an Alert), and returns it. */
    Displayable waitFor(Class type) throws Exception {
        // This keeps trying for at least 5 seconds (200 tries of 25 ms), plus the time each settle
        // takes.
        for (int i = 0; i < 200; i++) {
            settle();
            Displayable d = current();
            if (type.isInstance(d)) {
                return d;
            }
            Thread.sleep(25);
        }
        // On timeout, the stacks of threads running program or test code are added to the message,
        // to show where it is stuck.
        StringBuffer threads = new StringBuffer();
        java.util.Map all = Thread.getAllStackTraces();
        for (java.util.Iterator i = all.keySet().iterator(); i.hasNext();) {
            Thread t = (Thread) i.next();
            StackTraceElement[] st = (StackTraceElement[]) all.get(t);
            String text = java.util.Arrays.asList(st).toString();
            if (text.indexOf("unnamed.") >= 0 || text.indexOf("ralvavex") >= 0) {
                threads.append("\n").append(t.getName()).append(": ").append(text);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " but " + current() + threads);
    }

    /** Closes the alert on screen, as its Done does, and returns its text. */
    String dismiss() throws Exception {
        Alert a = (Alert) waitFor(Alert.class);
        String text = a.getString();
        // Done sets nextDisplayable as the current screen. MicroEmulator keeps that screen in this
        // private field, so it is read by reflection.
        Field next = Alert.class.getDeclaredField("nextDisplayable");
        next.setAccessible(true);
        Displayable back = (Displayable) next.get(a);
        Display.getDisplay(midlet).setCurrent(back);
        settle();
        return text;
    }

    static Vector commands(Object o) throws Exception {
        if (o instanceof Item) {
            Vector v = new Vector();
            // The item's own command list is copied, so adding the default command below leaves
            // the item unchanged.
            Object all = field(Item.class, "commands").get(o);
            for (int i = 0; all != null && i < ((Vector) all).size(); i++) {
                v.addElement(((Vector) all).elementAt(i));
            }
            Object fire = field(Item.class, "defaultCommand").get(o);
            if (fire != null && !v.contains(fire)) {
                v.addElement(fire); // setDefaultCommand keeps it apart in MicroEmulator
            }
            return v;
        }
        // getCommands is not public in MicroEmulator's Displayable, so it is called by reflection.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector) m.invoke(o);
    }

    /**
     * Labels must match exactly, including case. The first matching command wins, and null means
     * there is none.
     */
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
        deliver(CommandListener.class.getMethod("commandAction", new Class[] {Command.class, Displayable.class}), m.invoke(d), new Object[] {c, d});
    }

    /** Chooses the command with that label on the item, as the form's focused row offers it. */
    void command(Item item, String label) throws Exception {
        // Moving focus up into the row first makes the item offer its commands as the focused row
        // does. Only a BaseItem is focused this way.
        if (item instanceof BaseItem) {
            ((BaseItem) item).traverse(javax.microedition.lcdui.Canvas.UP, 0, 0, new int[4]); // focus the row
        }
        Command c = find(commands(item), label);
        if (c == null) {
            throw new AssertionError("no item command " + label);
        }
        deliver(ItemCommandListener.class.getMethod("commandAction", new Class[] {Command.class, Item.class}), field(Item.class, "commandListener").get(item), new Object[] {c, item});
    }

    /** Chooses the command from the device's Menu list (its soft key, then Select), as in the window. */
    void menu(String label) throws Exception {
        Vector keys = org.microemu.device.DeviceFactory.getDevice().getSoftButtons();
        int k = 0;
        // This assumes the device has a Menu soft button. Without one, elementAt throws once k
        // runs past the list.
        while (((org.microemu.device.impl.SoftButton) keys.elementAt(k)).getCommand() != org.microemu.device.impl.ui.CommandManager.CMD_MENU) {
            k++;
        }
        // Pressing the Menu soft key puts the menu List on screen. The cast below fails if
        // something else is showing.
        deliver(org.microemu.device.j2se.J2SEInputMethod.class.getMethod("buttonPressed", new Class[] {org.microemu.device.j2se.J2SEButton.class, char.class}),
                org.microemu.device.DeviceFactory.getDevice().getInputMethod(), new Object[] {keys.elementAt(k), new Character('\0')});
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        int i = 0;
        while (i < list.size() && !list.getString(i).equals(label)) {
            i++;
        }
        if (i == list.size()) {
            throw new AssertionError("no " + label + " in the menu");
        }
        select(list, i);
    }

    /** Chooses entry i of the list on screen, as Select on it does. */
    void select(javax.microedition.lcdui.List list, int i) throws Exception {
        // The entry is selected first, so the listener sees it as the selection when
        // SELECT_COMMAND arrives.
        list.setSelectedIndex(i, true);
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        deliver(CommandListener.class.getMethod("commandAction", new Class[] {Command.class, Displayable.class}), m.invoke(list), new Object[] {javax.microedition.lcdui.List.SELECT_COMMAND, list});
    }

    /** A key press on the current screen, as the device's key event hands it on (a Form to its focused item). */
    void key(int code) throws Exception {
        Displayable d = current();
        // keyPressed is not public on Displayable, so it is invoked by reflection. A Form passes
        // the key to its focused item.
        deliver(Displayable.class.getDeclaredMethod("keyPressed", new Class[] {int.class}), d, new Object[] {new Integer(code)});
    }

    /** The key code of a game action (Canvas.FIRE, DOWN...) on this device, for any screen. */
    static int keyOf(int gameAction) {
        return org.microemu.device.DeviceFactory.getDevice().getInputMethod().getKeyCode(gameAction);
    }

    /** Runs the event on the device's event thread, as the device delivers it: never during a paint. */
    void deliver(final Method m, final Object target, final Object[] args) throws Exception {
        // An exception thrown on the event thread is kept and thrown again on the test thread, so
        // the test fails with the program's own exception. InvocationTargetException is unwrapped
        // first.
        final Throwable[] thrown = new Throwable[1];
        m.setAccessible(true);
        serially(new Runnable() {
            public void run() {
                try {
                    m.invoke(target, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    thrown[0] = e.getCause();
                } catch (Throwable t) {
                    thrown[0] = t;
                }
            }
        }, 20000);
        // The test sees the exception only after the screen change that the event started has
        // settled.
        settle();
        if (thrown[0] instanceof Exception) {
            throw (Exception) thrown[0];
        } else if (thrown[0] != null) {
            throw (Error) thrown[0];
        }
    }

    static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(Object o, String name) throws Exception {
        // Only fields declared by the object's own class are found, not inherited ones.
        return field(o.getClass(), name).get(o);
    }

    Form form() throws Exception {
        return (Form) waitFor(Form.class);
    }
}
