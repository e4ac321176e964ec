package resource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Keeps one record of bytes in the record store of the given name.
 */
public final class ResourceLoader {

    /** The stored record as a stream, or null when the store or its record does not exist. */
    public static InputStream open(String name) throws RecordStoreException {
        RecordStore store;
        try {
            // false: a missing store means nothing saved yet, not an error.
            store = RecordStore.openRecordStore(name, false);
        } catch (RecordStoreNotFoundException e) {
            return null;
        }
        try {
            if (store.getNumRecords() == 0) {
                return null;
            }
            // Record 1 is the only one; getRecord gives a copy, so the store can close before the
            // stream is read.
            return new ByteArrayInputStream(store.getRecord(1));
        } finally {
            // Closed on every path, the null return included.
            store.closeRecordStore();
        }
    }

    public static void write(String name, byte[] bytes) throws RecordStoreException {
        // true creates the store on the first save.
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // The first write adds record 1; later writes replace it.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }
}
