/*
 * Reader preferences loaded from a SettingsStore under fixed keys when constructed and kept in
 * public fields. Each setter updates its field and writes the new value straight back to the
 * store, flags as "1" or "0" and numbers as decimal strings. Assigning a public field directly
 * changes it in memory only; just the setters persist a value.
 */
package unnamed;

public final class Preferences {
    private SettingsStore store;
    public String lastBook;
    public boolean openLib;
    public int libDetails;
    public int searchOption;
    public boolean matchCase;
    public boolean wholeWord;
    public boolean fullScreen;
    public boolean pyjama;

    /**
     * Missing keys fall back to defaults. Flags are stored as "0" or "1", and a non-numeric stored
     * value throws NumberFormatException.
     */
    public Preferences(SettingsStore store) {
        this.store = store;
        // The last book has no default, so it stays null until one is saved.
        this.lastBook = store.getValue("LastBook", null);
        // Any non-zero number reads as true, e.g. a stored "2" sets openLib.
        this.openLib = Integer.parseInt(store.getValue("OpenLib", String.valueOf(0))) != 0;
        this.libDetails = Integer.parseInt(store.getValue("libDetails", String.valueOf(0)));
        // The search option alone defaults to 1; all other numbers and flags default to 0.
        this.searchOption = Integer.parseInt(store.getValue("SOption", String.valueOf(1)));
        this.matchCase = Integer.parseInt(store.getValue("SMatchCase", String.valueOf(0))) != 0;
        this.wholeWord = Integer.parseInt(store.getValue("SWholeWord", String.valueOf(0))) != 0;
        this.pyjama = Integer.parseInt(store.getValue("Pyjama", String.valueOf(0))) != 0;
        this.fullScreen = Integer.parseInt(store.getValue("FullScreen", String.valueOf(0))) != 0;
    }

    public final void setLastBook(String path) {
        this.lastBook = path;
        this.store.setValue("LastBook", this.lastBook);
    }

    public final void setOpenLib(boolean openMode) {
        this.openLib = openMode;
        this.store.setValue("OpenLib", this.openLib ? String.valueOf(1) : String.valueOf(0));
    }

    public final void setLibDetails(int libDetails) {
        this.libDetails = libDetails;
        this.store.setValue("libDetails", String.valueOf(this.libDetails));
    }

    public final void setSearchOption(int option) {
        this.searchOption = option;
        this.store.setValue("SOption", String.valueOf(this.searchOption));
    }

    public final void setMatchCase(boolean opt) {
        this.matchCase = opt;
        this.store.setValue("SMatchCase", this.matchCase ? String.valueOf(1) : String.valueOf(0));
    }

    public final void setWholeWord(boolean opt) {
        this.wholeWord = opt;
        this.store.setValue("SWholeWord", this.wholeWord ? String.valueOf(1) : String.valueOf(0));
    }

    public final void setFullScreen(boolean opt) {
        this.fullScreen = opt;
        this.store.setValue("FullScreen", this.fullScreen ? String.valueOf(1) : String.valueOf(0));
    }

    public final void setPyjama(boolean opt) {
        this.pyjama = opt;
        this.store.setValue("Pyjama", this.pyjama ? String.valueOf(1) : String.valueOf(0));
    }
}
