/*
 * Parses raw BLE advertisement records and finds GATT services and characteristics from short or
 * full UUID text. parseAdvertisement walks the length-type-data structures of a scan record and
 * passes UUID lists to readUuids. readUuids cuts each list into fixed-size chunks, and parseUuid
 * expands each chunk against the Bluetooth base UUID. findService and findCharacteristic first run
 * the text through toFullUuid, so a 16-bit code such as 180F can be used directly. A lazily built
 * comparator matches device addresses, ignoring case, whether they are given as strings or as
 * BluetoothDevice objects.
 */
package com.seldezo.core.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.ParcelUuid;

import app.device.ObjectComparator;
import app.device.StringHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@TargetApi(18)
public final class BleUtils {
    public static final int NONE = 0;

    /**
     * Base UUID. In parseUuid, a 16- or 32-bit value is shifted left by 32 and added to its most
     * significant bits; toFullUuid appends the same suffix as text.
     */
    private static final ParcelUuid BASE_UUID = ParcelUuid.fromString("00000000-0000-1000-8000-00805F9B34FB");

    private static class Holder<T> { }

    /**
     * Throws when start or length runs outside source or when length is negative; callers catch
     * this to skip malformed fields.
     */
    private static byte[] copyRange(byte[] source, int start, int length) {
        byte[] result = new byte[length];
        System.arraycopy(source, start, result, 0, length);
        return result;
    }

    /**
     * Expands a short hex code to full UUID text by left-padding it with zeros to eight characters
     * and appending the base suffix, so 180F becomes 0000180F-0000-1000-8000-00805F9B34FB. A code
     * containing 0x loses its first two characters first. Null gives null, and text longer than
     * ten characters is returned as already full.
     */
    public static String toFullUuid(String code) {
        if (code == null) {
            return null;
        }
        if (code.length() > 10) {
            return code;
        }
        if (code.contains("0x")) {
            code = code.substring(2);
        }
        String zeros = "";
        for (int i = code.length(); i < 8; ++i) {
            zeros = zeros.concat("0");
        }
        return zeros.concat(code).concat("-0000-1000-8000-00805F9B34FB");
    }

    /**
     * Tries the expanded UUID as given, then lowercased, then uppercased, and returns the first
     * characteristic found; a null service or text that does not form a UUID yields null through
     * the catch.
     */
    public static BluetoothGattCharacteristic findCharacteristic(BluetoothGattService service, String uuid) {
        try {
            BluetoothGattCharacteristic result = service.getCharacteristic(UUID.fromString(toFullUuid(uuid)));
            if (result == null) {
                result = service.getCharacteristic(UUID.fromString(toFullUuid(uuid.toLowerCase())));
            }
            if (result == null) {
                result = service.getCharacteristic(UUID.fromString(toFullUuid(uuid.toUpperCase())));
            }
            return result;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Builds a UUID from little-endian bytes. Sixteen bytes give the least significant bits from
     * bytes 0 to 7 and the most significant from bytes 8 to 15. Two or four bytes form a short
     * value placed into the base UUID, so {0x0F, 0x18} gives 0x180F and then
     * 0000180F-0000-1000-8000-00805F9B34FB. Any other length throws IllegalArgumentException.
     */
    private static UUID parseUuid(byte[] uuidBytes) {
        long least;
        long most;
        int length = uuidBytes.length;
        if (length == 2 || length == 4 || length == 16) {
            if (length == 16) {
                ByteBuffer buffer = ByteBuffer.wrap(uuidBytes).order(ByteOrder.LITTLE_ENDIAN);
                most = buffer.getLong(8);
                least = buffer.getLong(0);
                return new UUID(most, least);
            }
            if (length == 2) {
                most = (long) ((uuidBytes[0] & 255) + ((uuidBytes[1] & 255) << 8));
            } else {
                most = (long)((uuidBytes[0] & 255) + ((uuidBytes[1] & 255) << 8) + ((uuidBytes[2] & 255) << 16) + ((uuidBytes[3] & 255) << 24));
            }
            most = ((most << 32) + BleUtils.BASE_UUID.getUuid().getMostSignificantBits());
            least = BleUtils.BASE_UUID.getUuid().getLeastSignificantBits();
            return new UUID(most, least);
        }
        throw new IllegalArgumentException("uuidBytes length invalid - " + length);
    }

    /**
     * Adds one UUID to serviceUuids for each uuidLength-byte chunk of a field and stops silently
     * at the first chunk that cannot be copied or parsed. Returns the position after the last
     * chunk; parseAdvertisement ignores this and advances by the field length itself.
     */
    private static int readUuids(byte[] scanRecord, int currentPos, int numBytes, int uuidLength, List<UUID> serviceUuids) {
        try {
            int remaining = numBytes;
            while (remaining > 0) {
                serviceUuids.add(BleUtils.parseUuid(BleUtils.copyRange(scanRecord, currentPos, uuidLength)));
                currentPos += uuidLength;
                remaining -= uuidLength;
            }
        } catch (Throwable e) {
        }
        return currentPos;
    }

    /**
     * Orders String or BluetoothDevice values by address text, ignoring case. Null values, other
     * types and devices with no address count as empty, so "AA:BB" and a device reporting "aa:bb"
     * compare equal.
     */
    public static ObjectComparator getAddressComparator() {
        if (addressComparator == null) {
            addressComparator = new ObjectComparator() {
                @Override
                public int compare(Object leftObj, Object rightObj) {
                    String leftStr = "";
                    String rightStr = "";
                    if (leftObj != null) {
                        if (leftObj instanceof String) {
                            leftStr = (String) leftObj;
                        } else if (leftObj instanceof BluetoothDevice) {
                            leftStr = StringHelpers.nullToEmpty(((BluetoothDevice) leftObj).getAddress());
                        }
                    }
                    if (rightObj != null) {
                        if (rightObj instanceof String) {
                            rightStr = (String) rightObj;
                        } else if (rightObj instanceof BluetoothDevice) {
                            rightStr = StringHelpers.nullToEmpty(((BluetoothDevice) rightObj).getAddress());
                        }
                    }
                    return StringHelpers.compareIgnoreCase(leftStr, rightStr);
                }
            };
        }
        return addressComparator;
    }

    private static ObjectComparator addressComparator = null;

    /**
     * Uses the same three-step lookup as findCharacteristic, applied to the services of the GATT
     * connection.
     */
    public static BluetoothGattService findService(BluetoothGatt gatt, String uuid) {
        try {
            BluetoothGattService result = gatt.getService(UUID.fromString(toFullUuid(uuid)));
            if (result == null) {
                result = gatt.getService(UUID.fromString(toFullUuid(uuid.toLowerCase())));
            }
            if (result == null){
                result = gatt.getService(UUID.fromString(toFullUuid(uuid.toUpperCase())));
            }
            return result;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Walks the advertising structures of scanRecord, which must not be null, and returns the
     * service UUIDs and 16-bit service data it collects.
     */
    public static AdvertisementData parseAdvertisement(byte[] scanRecord) {
        int totalMiscLength = scanRecord.length;

        Holder<Integer> nameStart = new Holder();
        Holder<Integer> nameLength = new Holder();
        Map<UUID, byte[]> serviceData = new HashMap();
        serviceData.clear();
        List<UUID> uuids = new ArrayList();
        uuids.clear();
        int companyManufacturerId = -1;
        byte[] manufacturerData = new byte[34];
        String localName = null;

        int currentPos = 0;
        // Each structure is one length byte, which counts the type byte plus the data, then the
        // type, then the data. For 03 03 0F 18 the length is 3, the type is 0x03 and dataLength is
        // 2, which yields UUID 0x180F and moves currentPos from 2 to 4.
        while (currentPos < totalMiscLength) {
            int fieldLength = scanRecord[currentPos++] & 0xFF;
            // A zero length ends parsing, and any bytes after it are ignored.
            if (fieldLength == 0) {
                break;
            }
            int dataLength = fieldLength - 1;
            // A structure that claims more bytes than remain is truncated, so parsing stops
            // instead of reading past the record.
            if (fieldLength > totalMiscLength - currentPos) {
                break;
            }
            int fieldCode = scanRecord[currentPos++] & 0xFF;
            switch (fieldCode) {
                case 0x01:
                    if (dataLength > 0) {
                        byte flags = scanRecord[currentPos];
                    }
                    break;
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    readUuids(scanRecord, currentPos, dataLength, 2, uuids);
                break;
                case 0x04: // Partial list of 32 bit service UUIDs
                case 0x05: // Complete list of 32 bit service UUIDs
                    readUuids(scanRecord, currentPos, dataLength, 4, uuids);
                break;
                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                    readUuids(scanRecord, currentPos, dataLength, 16, uuids);
                break;
                // The first two data bytes are the company identifier in little-endian order, so
                // 34 12 gives 0x1234, and the rest is copied as the payload. With fewer than two
                // data bytes the copy throws, and manufacturerData keeps its earlier value.
                case 0xFF: // Manufacturer Specific Data
                    try {
                        companyManufacturerId = (scanRecord[currentPos + 1] & 0xFF) << 8;
                        companyManufacturerId += (scanRecord[currentPos] & 0xFF);
                        manufacturerData = copyRange(scanRecord, currentPos + 2, dataLength - 2);
                    } catch (Throwable ex) {
                    }
                break;
                case 0x08: // Shortened Local Name
                case 0x09: // Complete Local Name
                    // Decodes the name bytes with the platform default charset.
                    try {
                        localName = new String(copyRange(scanRecord, currentPos, dataLength));
                    } catch (Throwable ex) {
                    }
                break;
                case 0x0A: // Tx Power Level
                    if (dataLength > 0) {
                        byte txPowerLevel = scanRecord[currentPos];
                    }
                break;
                // The first two data bytes are the 16-bit UUID key and the rest is its value; a
                // later entry with the same UUID replaces the earlier one.
                case 0x16: // Service Data - 16-bit UUID
                    try {
                        byte[] info = copyRange(scanRecord, currentPos, 2);
                        UUID uuid = parseUuid(info);
                        serviceData.put(uuid, copyRange(scanRecord, currentPos + 2, dataLength - 2));
                    } catch (Throwable ex) {
                    }
                    break;
            }
            // Advance to next structure
            currentPos += dataLength;
        }

        return new AdvertisementData(nameLength, nameStart, uuids, companyManufacturerId, manufacturerData, serviceData, localName);
    }

    /**
     * Holds what parseAdvertisement returns: the UUID list and the service data map it is given.
     */
    public static class AdvertisementData {
        private final List<UUID> uuids;
        private final Map<UUID, byte[]> serviceData;

        public AdvertisementData(Holder<Integer> nameLength, Holder<Integer> nameStart, List<UUID> uuids, int companyManufacturerId, byte[] manufacturerData, Map<UUID, byte[]> serviceData, String localName) {
            this.uuids = uuids;
            this.serviceData = serviceData;
        }

        public List<UUID> getUuids() {
            return uuids;
        }
    }
}
