package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Before;
import org.junit.Test;

/** ralvavex.par saved and read back through ParamStore, SettingsStore and Preferences. */
public class SettingsFileTest {
    static final String PATH = "c/MyStuff/ebooks/ralvavex.par";
    File file;

    @Before
    public void device() {
        // Each test starts with no settings file, so the first loadFile returns false.
        TestDevice.start();
        FileStore.setRoots(new String[] {"c/"});
        FileStore.setHomeDir("c/MyStuff/ebooks/");
        file = new File(TestDevice.root(), "MyStuff/ebooks/ralvavex.par");
        file.getParentFile().mkdirs();
        file.delete();
    }

    @Test
    public void savesAndReadsBackSettingsFile() throws Exception {
        SettingsStore params = new SettingsStore();
        assertFalse(params.loadFile(FileStore.getInstance(), PATH));
        Preferences prefs = new Preferences(params);
        assertNull(prefs.lastBook);
        // With no file, searchOption defaults to 1.
        assertEquals(1, prefs.searchOption);
        prefs.setLastBook("c/MyStuff/ebooks/a-book-with-a-long-name.prc");
        prefs.setOpenLib(true);
        prefs.setLibDetails(2);
        prefs.setMatchCase(true);
        prefs.setFullScreen(true);
        ReaderSettings look = ParamStore.getInstance().primary;
        look.faceName = "Sans";
        look.margin = 3;
        look.backColor = 0x102030;
        look.showImages = false;
        ParamStore.getInstance().options.itemCount = 7;
        SettingsStore.saveFile();
        // The first 78 bytes are the PDB header before the record list, so a longer file has
        // records in it.
        assertTrue(file.length() > 78);

        SettingsStore again = new SettingsStore();
        assertTrue(again.loadFile(FileStore.getInstance(), PATH));
        Preferences back = new Preferences(again);
        assertEquals("c/MyStuff/ebooks/a-book-with-a-long-name.prc", back.lastBook);
        assertTrue(back.openLib);
        assertEquals(2, back.libDetails);
        assertTrue(back.matchCase);
        assertTrue(back.fullScreen);
        assertFalse(back.wholeWord);
        look = ParamStore.getInstance().primary;
        assertEquals("Sans", look.faceName);
        assertEquals(3, look.margin);
        assertEquals(0x102030, look.backColor);
        assertFalse(look.showImages);
        assertEquals(7, ParamStore.getInstance().options.itemCount);

        // no last book: the shorter file reads back without it
        back.setLastBook(null);
        // A null face is saved and read back as null, not as an empty name.
        ParamStore.getInstance().primary.faceName = null; // no face chosen: the default one
        SettingsStore.saveFile();
        SettingsStore third = new SettingsStore();
        assertTrue(third.loadFile(FileStore.getInstance(), PATH));
        assertNull(ParamStore.getInstance().primary.faceName);
        assertNull(new Preferences(third).lastBook);
        assertTrue(new Preferences(third).openLib);
    }

    @Test
    public void brokenReaderRecordKeepsDefaultsAndTheRest() throws Exception {
        SettingsStore params = new SettingsStore();
        params.loadFile(FileStore.getInstance(), PATH);
        params.setValue("OpenLib", "1");
        // 3 differs from the default margin of 8, so a reset to the default shows in the assertion
        // below.
        ParamStore.getInstance().primary.margin = 3;
        SettingsStore.saveFile();
        // a wrong size in record 0 (the reader settings)
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        // The record list starts at 78, and its first four bytes are record 0's offset. The seek
        // goes there and overwrites the record's first int.
        raf.seek(78);
        raf.seek(raf.readInt());
        raf.writeInt(9);
        raf.close();

        SettingsStore again = new SettingsStore();
        // loadFile reports the broken record. The reader settings fall back to their defaults,
        // while OpenLib from another record is still read.
        assertFalse(again.loadFile(FileStore.getInstance(), PATH));
        assertEquals(8, ParamStore.getInstance().primary.margin);
        assertTrue(new Preferences(again).openLib);
    }
}
