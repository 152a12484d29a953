/*
 * Own code, not the emulator's: the JSR-75 file system given to MicroEmulator 2.0.4 with
 * `--impl org.microemu.cldc.file.WritableFileSystem` (README's run command, the tests' TestDevice)
 * in place of the emulator's org.microemu.cldc.file.FileSystem. Its connections are the emulator's
 * FileSystemFileConnection (same roots, file:///c/ under ~/.microemulator/filesystem, listing,
 * streams) with setWritable and setReadable done as JSR-75 says: they set that one attribute. The
 * emulator's end by making the file read-only, and FileStore calls setWritable(true) on a book's
 * folder and on each file it writes (a .mbp, ralvavex.par, a feed's book), so for any user but root
 * the ebooks folder turned read-only and every save failed. In the emulator's package because the
 * constructors of its connection and connector are package-private.
 */
package org.microemu.cldc.file;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Vector;

import javax.microedition.io.Connection;

import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.log.Logger;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;

public class WritableFileSystem implements ImplementationInitialization {
    private Files files;

    public void registerImplementation(Map parameters) {
        String root = (String) parameters.get(FileSystem.fsRootConfigProperty);
        files = new Files(root);
        ImplFactory.registerGCF("file", files);
        ImplFactory.register(FileSystemRegistryDelegate.class,
                new FileSystemRegistryImpl(root, (String) parameters.get(FileSystem.fsSingleConfigProperty)));
        MIDletSystemProperties.setProperty(FileSystem.detectionProperty, "1.0");
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
        if (files.open.size() > 0) {
            Logger.warn("Still has " + files.open.size() + " open file connections");
        }
    }

    /** Opens file:// URLs as connections of the class below and counts the ones not closed yet. */
    static class Files extends FileSystemConnectorImpl {
        final String root;
        final Vector open = new Vector();

        Files(String root) {
            super(root);
            this.root = root;
        }

        public Connection open(String name, int mode, boolean timeouts) throws IOException {
            if (!name.startsWith("file://")) {
                throw new IOException("Invalid Protocol " + name);
            }
            // mode is not passed on, so a connection opened with Connector.READ can still write.
            // JSR-75 throws IllegalModeException for that.
            Connection c = new WritableFileConnection(root, name.substring(7), this);
            open.addElement(c);
            return c;
        }

        void notifyClosed(FileSystemFileConnection c) {
            open.removeElement(c);
        }
    }

    static class WritableFileConnection extends FileSystemFileConnection {
        private final String root;

        WritableFileConnection(String root, String name, Files files) throws IOException {
            super(root, name, files);
            this.root = root;
        }

        public void setWritable(boolean writable) throws IOException {
            if (!file().setWritable(writable)) {
                throw new IOException("Cannot set writable: " + getURL());
            }
        }

        public void setReadable(boolean readable) throws IOException {
            if (!file().setReadable(readable)) {
                throw new IOException("Cannot set readable: " + getURL());
            }
        }

        /** The file of the URL (file://host/path), under the file system's root folder. */
        private File file() {
            String url = getURL(); // throws ConnectionClosedException once closed
            return new File(getRoot(root), url.substring(url.indexOf('/', 7) + 1));
        }
    }
}
