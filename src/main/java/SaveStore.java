/*
 * Keeps byte records in one named MIDP record store, treating record ids 1 to getNumRecords() as
 * slot numbers. Each call opens the store, reads or writes one slot and closes it again, so the
 * recordStore field holds a handle only for that span. Only saveRecord creates a missing store;
 * the loaders return null instead.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveStore {
    public String storeName;
    private RecordStore recordStore;

    public SaveStore(String name) {
        storeName = name;
    }

    public final boolean saveRecord(int recordIndex, byte[] data) {
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
        } catch (RecordStoreException e) {
        }

        // Returns false when the store could not be opened or the write itself threw.
        if (recordStore == null) {
            return false;
        } else {
            boolean saved = true;
            try {
                // With 3 records, index 2 overwrites record 2 in place, while index 4 appends a
                // new record instead.
                if (recordIndex <= recordStore.getNumRecords()) {
                    int index = 1;

                    while (index <= recordStore.getNumRecords()) {
                        if (index == recordIndex) {
                            recordStore.setRecord(index, data, 0, data.length);
                        }
                        index++;
                    }
                } else {
                    recordStore.addRecord(data, 0, data.length);
                }
            } catch (RecordStoreException e) {
                saved = false;
            }

            // Closing runs even after a failed write; a close failure is only printed and does not
            // change the returned result.
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
            // Cleared, so a later failed open is not hidden by this closed handle.
            recordStore = null;

            return saved;
        }
    }

    public final String loadString(int recordIndex) {
        boolean found = false;
        String result = "";

        try {
            // Opened without create, so a store that does not exist yet leaves the handle null and
            // the method returns null.
            recordStore = RecordStore.openRecordStore(storeName, false);
        } catch (RecordStoreException e) {
        }

        if (recordStore == null) {
            return null;
        } else {
            byte[] data = null;

            try {
                // Only the pass where index equals recordIndex reads anything; an index above the
                // record count skips the loop and returns null.
                for (int index = recordIndex; index <= recordStore.getNumRecords(); index++) {
                    if (index == recordIndex) {
                        data = recordStore.getRecord(index);
                        // getRecord gives null for a record with no data, which counts as not
                        // found. The bytes are decoded with the platform's default encoding.
                        if (data != null) {
                            result = new String(data, 0, data.length);
                            found = true;
                        } else {
                            found = false;
                        }
                    }
                }
            } catch (RecordStoreException e) {
            }

            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreException e) {
                recordStore = null;
            } finally {
                recordStore = null;
            }

            return found ? result : null;
        }
    }

    public final byte[] loadBytes(int recordIndex) {
        boolean found = false;

        try {
            recordStore = RecordStore.openRecordStore(storeName, false);
        } catch (RecordStoreException e) {
        }

        if (recordStore == null) {
            return null;
        } else {
            byte[] data = null;

            try {
                int index = 1;

                while (index <= recordStore.getNumRecords()) {
                    if (index == recordIndex) {
                        data = recordStore.getRecord(index);
                        // Unlike loadString, an empty record still counts as found, but its data
                        // is null, so both an empty and a missing record return null.
                        found = true;
                    }
                    index++;
                }
            } catch (RecordStoreException e) {
            }

            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }

            return found ? data : null;
        }
    }
}
