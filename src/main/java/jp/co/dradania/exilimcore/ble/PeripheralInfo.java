/*
 * Holds one saved camera's Bluetooth address and advertised name, plus its Wi-Fi SSID and
 * password. It also provides static helpers that classify and tidy a camera's Bluetooth name.
 * Identity rests on the address alone: equals, hashCode and compareTo all use it, so a set or a
 * sort treats two records with the same address as one camera whatever their other fields.
 * getDisplayName passes the stored name through deviceNameForDisplay.
 */
package jp.co.dradania.exilimcore.ble;

import android.bluetooth.BluetoothDevice;

public class PeripheralInfo implements Comparable<PeripheralInfo> {
    private static final String CAMERA_BLE_PREFIX_EX = "EX-";
    private static final String CAMERA_BLE_PREFIX_TR = "TR-";
    private static final String CAMERA_BLE_PREFIX_GZE = "GZE-";


    /**
     * Strips the "EX-" prefix and then trims, so "EX-ZR1 " becomes "ZR1". Every other name,
     * including "TR-" and "GZE-" ones, is only trimmed, so the last three branches give the same
     * result. The name must be non-null, since each branch calls methods on it.
     */
    public static String deviceNameForDisplay(String deviceName) {

        if(isEX(deviceName)) {
            return deviceName.substring(CAMERA_BLE_PREFIX_EX.length()).trim();
        } else if(isTR(deviceName)) {
            return deviceName.trim();
        } else if(isGZE(deviceName)) {
            return deviceName.trim();
        } else {
            return deviceName.trim();
        }
    }

    public static boolean isEX(String deviceName) {
        return deviceName.startsWith(CAMERA_BLE_PREFIX_EX);
    }

    public static boolean isTR(String deviceName) {
        return deviceName.startsWith(CAMERA_BLE_PREFIX_TR);
    }

    public static boolean isGZE(String deviceName) {
        return deviceName.startsWith(CAMERA_BLE_PREFIX_GZE);
    }

    /**
     * A name ending in this single space counts as paired. deviceNameForDisplay trims trailing
     * whitespace, so a display name never shows this marker.
     */
    public static final String CAMERA_IS_PAIRED_SUFFIX = " ";
    public static boolean isPaired(String deviceName) {
        return deviceName != null && deviceName.endsWith(CAMERA_IS_PAIRED_SUFFIX);
    }



    private String mDeviceAddress;
    private String mName;
    private String mSSID;
    private String mPassword;

    /**
     * Starts every field as an empty string, so getDisplayName returns "" here rather than failing
     * on a null name.
     */
    public PeripheralInfo() {
        this("", "", "", "");
    }

    public PeripheralInfo(BluetoothDevice device, String ssid, String password) {
        this(device.getAddress(), device.getName(), ssid, password);
    }

    public PeripheralInfo(String address, String name, String ssid, String password) {
        setDeviceAddress(address);
        setName(name);
        setSSID(ssid);
        setPassword(password);
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        mDeviceAddress = deviceAddress;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getSSID() {
        return mSSID;
    }

    public void setSSID(String ssid) {
        mSSID = ssid;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getDisplayName() {
        return deviceNameForDisplay(getName());
    }

    /**
     * A null password prints as null and any other password as four asterisks, so the log shows
     * whether a password is set without showing its text.
     */
    @Override
    public String toString() {
        // The Wi-Fi password is masked because this text is written to the log.
        return getClass().getSimpleName() + "[" + getDeviceAddress() + ", " + getName() + ", " + getSSID() + ", " + (getPassword() == null ? null : "****") + "]";
    }

    /**
     * Compares addresses only; name, SSID and password are ignored. The result is false when
     * either address is null.
     */
    @Override
    public boolean equals(Object obj) {
        if(null == obj) {
            return false;
        }

        if(!(obj instanceof PeripheralInfo)) {
            return false;
        }

        String tester = ((PeripheralInfo)obj).mDeviceAddress;

        return null != tester && null != mDeviceAddress && mDeviceAddress.equals(tester);
    }

    /**
     * Hashes the address alone to stay consistent with equals; the address must be non-null here.
     */
    @Override
    public int hashCode() {
        return mDeviceAddress.hashCode();
    }

    /**
     * Orders records by address in natural String order, so "00:11" sorts before "AA:BB" because
     * '0' precedes 'A'.
     */
    @Override
    public int compareTo(PeripheralInfo another) {
        return mDeviceAddress.compareTo(another.mDeviceAddress);
    }
}
