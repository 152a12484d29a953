package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The key/value record of the parameter file ralvavex.par (record 2, kept by ParamStore), read and
 * written through Preferences. Stored as a count followed by UTF key/value pairs.
 */
public final class SettingsStore {
    /**
     * Keys and values are both Strings; save() casts the values back.
     */
    private final Hashtable values = new Hashtable();

    /**
     * Loads the parameter file through ParamStore; true when it existed and read without error.
     */
    public boolean loadFile(Repository repository, String path) {
        return ParamStore.getInstance().load(repository, path, this);
    }

    /**
     * Saves the parameter file with all three of its records.
     */
    public static void saveFile() throws IOException {
        // Static: it saves ParamStore's single instance, not this object.
        ParamStore.getInstance().save();
    }

    public String getValue(String key, String defaultValue) {
        String value = (String) this.values.get(key);
        return value != null ? value : defaultValue;
    }

    /**
     * A null value removes the key, so getValue gives the default again.
     */
    public void setValue(String key, String value) {
        if (value == null) {
            this.values.remove(key);
        } else {
            this.values.put(key, value);
        }
    }

    public void load(DataInputStream in) throws IOException {
        // Cleared first, so keys missing from the file do not survive a reload.
        this.values.clear();
        // A count of 0 or less reads no pairs.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            // A key stored twice keeps its later value.
            this.values.put(key, in.readUTF());
        }
    }

    public void save(DataOutputStream out) throws IOException {
        out.writeInt(this.values.size());
        // Pairs come in Hashtable order, not insertion order; load() does not depend on the order.
        Enumeration keys = this.values.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            out.writeUTF(key);
            // writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes.
            out.writeUTF((String) this.values.get(key));
        }
    }
}
