package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.PhoneDevice;

/** Brings MicroEmulator up without a window, as org.microemu.app.Headless does, for the tests. */
public class TestDevice {
    /**
     * Built once on the first start and kept for the JVM; later calls only start another MIDlet on
     * it.
     */
    private static Common emulator;

    /** The device with record stores in memory and the JSR-75 file system on. */
    public static synchronized void start() {
        start(null);
    }

    /** The device as above, then the MIDlet of that class started on the system class loader. */
    public static synchronized MIDlet startMidlet(String midletClass) {
        start(midletClass);
        return MIDletBridge.getCurrentMIDlet();
    }

    private static void start(String midletClass) {
        if (emulator == null) {
            try {
                // Headless's constructor builds the Common, so a throwaway Headless is read by
                // reflection to get it without opening a window.
                Field f = Headless.class.getDeclaredField("emulator");
                f.setAccessible(true);
                emulator = (Common) f.get(new Headless());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            List args = new ArrayList();
            args.add("--rms");
            args.add("memory");
            args.add("--impl");
            args.add("org.microemu.cldc.file.WritableFileSystem");
            args.add("--usesystemclassloader");
            emulator.initParams(args, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), PhoneDevice.class); // soft keys as on a phone
            root().mkdirs();
            new File(root().getParentFile(), "e").mkdirs();
        }
        if (midletClass != null) {
            try {
                // The class goes into Common's private field by reflection, and initMIDlet(true)
                // then starts it. The MIDlet then shows up in MIDletBridge.
                Field f = Common.class.getDeclaredField("midletClassOrUrl");
                f.setAccessible(true);
                f.set(emulator, midletClass);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            emulator.initMIDlet(true);
        }
    }

    /** Root c/ of the file system (file:///c/). */
    public static File root() {
        return new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
    }
}
