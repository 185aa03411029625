/*
 * Stores each DeviceInfo as one record in the "mcud_device" RecordStore, serialized through
 * DeviceInfo.write and rebuilt through DeviceInfo.read. Every method opens the store, does one
 * operation and closes it in a finally block, resetting the shared store field to null so the next
 * call starts fresh. Record IDs link the two sides: loading hands each record ID to
 * DeviceInfo.read, and delete and update address records by device.getId(). Results come back as
 * int codes, with -1 for any store or I/O error.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
Persists DeviceInfo entries to a RecordStore so devices survive
application restarts. It offers save, load, delete, and update
operations.

 */
public final class DeviceStore {
    /**
     * Open only for the span of a single call and null between calls.
     */
    private RecordStore store = null;

    /**
     * Returns the record ID assigned by addRecord, -2 when the store already holds 64 or more
     * records, or -1 on any store or serialization error; the store is created if it does not
     * exist yet.
     */
    public final int saveDevice(DeviceInfo device) {
        try {
            store = RecordStore.openRecordStore("mcud_device", true);
            // The cap is checked before serializing, so a full store returns -2 without calling
            // device.write, and the finally block still closes the store.
            if (store.getNumRecords() >= 64) {
                return -2;
            }
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            device.write(new DataOutputStream(byteStream));
            byte[] data = byteStream.toByteArray();
            return store.addRecord(data, 0, data.length);
        } catch (RecordStoreNotFoundException e) {
            return -1;
        } catch (RecordStoreException e) {
            return -1;
        } catch (IOException e) {
            return -1;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                    store = null;
                }
            } catch (RecordStoreNotOpenException e) {
                System.out.println("insertDeviceInfo() RecordStore Exception");
            } catch (RecordStoreException e) {
                System.out.println("insertDeviceInfo() RecordStore Exception");
            }
        }
    }

    /**
     * Appends every stored device to list and returns 1, or -1 on error; devices read before a
     * failing record stay in list. No comparator is given, so the order follows the enumeration
     * and is not sorted.
     */
    public final int loadAllDevices(Vector list) {
        int returnCode = 1;
        try {
            store = RecordStore.openRecordStore("mcud_device", true);
            RecordEnumeration recordEnum = store.enumerateRecords(null, null, true);
            while (recordEnum.hasNextElement()) {
                DeviceInfo device = new DeviceInfo();
                // The record ID is passed to read so the device can later be deleted or updated
                // through getId().
                int recordId = recordEnum.nextRecordId();
                byte[] data = store.getRecord(recordId);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                device.read(recordId, new DataInputStream(byteStream));
                list.addElement(device);
            }
        } catch (RecordStoreNotFoundException e) {
            returnCode = -1;
        } catch (RecordStoreException e) {
            returnCode = -1;
        } catch (IOException e) {
            returnCode = -1;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                    store = null;
                }
            } catch (RecordStoreNotOpenException e) {
                System.out.println("getAllDevice() RecordStore Exception");
            } catch (RecordStoreException e) {
                System.out.println("getAllDevice() RecordStore Exception");
            }
        }
        return returnCode;
    }

    /**
     * Opens without creating, so a missing store raises RecordStoreNotFoundException and returns
     * -1 instead of creating an empty store; an unknown record ID also returns -1. Returns 1 on
     * success.
     */
    public final int deleteDevice(DeviceInfo device) {
        int recordId = device.getId();
        try {
            store = RecordStore.openRecordStore("mcud_device", false);
            store.deleteRecord(recordId);
        } catch (RecordStoreNotFoundException e) {
            return -1;
        } catch (RecordStoreException e) {
            return -1;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                    store = null;
                }
            } catch (RecordStoreNotOpenException e) {
                System.out.println("deleteDeviceInfo() RecordStore Exception");
            } catch (RecordStoreException e) {
                System.out.println("deleteDeviceInfo() RecordStore Exception");
            }
        }
        return 1;
    }

    /**
     * Overwrites the record at device.getId() with the freshly serialized device; returns 1, or -1
     * if that ID does not exist or writing fails.
     */
    public final int updateDevice(DeviceInfo device) {
        try {
            store = RecordStore.openRecordStore("mcud_device", true);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            device.write(new DataOutputStream(byteStream));
            byte[] data = byteStream.toByteArray();
            store.setRecord(device.getId(), data, 0, data.length);
        } catch (RecordStoreNotFoundException e) {
            return -1;
        } catch (RecordStoreException e) {
            return -1;
        } catch (IOException e) {
            return -1;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                    store = null;
                }
            } catch (RecordStoreNotOpenException e) {
                System.out.println("updateDeviceInfo() RecordStore Exception");
            } catch (RecordStoreException e) {
                System.out.println("updateDeviceInfo() RecordStore Exception");
            }
        }
        return 1;
    }
}
