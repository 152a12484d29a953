package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Byte sink writing to a record store in the layout RecordStoreSource reads: record 1 is the
 * header, then one record per accepted piece. An earlier store of the same name is replaced.
 */
public final class RecordStoreWriter implements ByteSink {
  private RecordStore store;

  public RecordStoreWriter(String name, byte[] header) {
    try {
      // Deleting a store that does not exist throws; that is ignored so a first write works.
      RecordStore.deleteRecordStore(name);
    }
    catch(RecordStoreException ex) {
    }

    try {
      store = RecordStore.openRecordStore(name, true);
      // In a freshly created store this first record gets id 1.
      store.addRecord(header, 0, header.length);
    }
    catch(RecordStoreException ex) {
      // A null store makes every accept() return false and finish() do nothing.
      store = null;
    }
  }

  public final boolean accept(byte[] data) {
    if(store == null) {
      return false;
    }

    try {
      store.addRecord(data, 0, data.length);
      return true;
    }
    catch(RecordStoreException ex) {
      return false;
    }
  }

  public final void finish() {
    try {
      if(store != null) {
        store.closeRecordStore();
      }
    }
    catch(RecordStoreException ex) {
    }
  }
}
