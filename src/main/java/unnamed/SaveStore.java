/*
 * Keeps a string-to-string table in record 1 of a record store. openStore reads the record into a
 * static table, putString and the static getters work on that table, and save writes it back and
 * closes the store. Because every instance shares the table, getString reads from the store opened
 * last.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * A string table kept in one record of a record store.
 */
public final class SaveStore {
    /** The table of the store opened last */
    private static Hashtable table = new Hashtable();

    private RecordStore store;

    /** Opens the record store and loads it into the table */
    public final void openStore(String name) throws Exception {
        store = RecordStore.openRecordStore(name, true);
        // The table is replaced before reading, so keys from a store opened earlier don't carry
        // over.
        table = new Hashtable();
        if (store.getNumRecords() > 0) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // Record layout: an int count, then that many key and value pairs as UTF strings.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                table.put(key, in.readUTF());
            }
        }
    }

    public static String getString(String key) {
        return (String) table.get(key);
    }

    public static int getInt(String key, int defaultValue) {
        String value = getString(key);
        if (value == null) {
            return defaultValue;
        }
        // A value that isn't a decimal integer throws NumberFormatException.
        return Integer.parseInt(value);
    }

    public final void putString(String key, String value) {
        table.put(key, value);
    }

    /** Writes the table back and closes the store */
    public final void save() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(table.size());
        for (Enumeration keys = table.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            out.writeUTF(key);
            out.writeUTF((String) table.get(key));
        }
        byte[] data = bytes.toByteArray();
        // The first save adds the record, which becomes record 1 in a new store; later saves
        // overwrite it.
        if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
        } else {
            store.addRecord(data, 0, data.length);
        }
        // Once closed, the store must be opened again before this instance can save.
        store.closeRecordStore();
    }
}
