/*
 * Holds a paired device's Bluetooth address and name, and defines the numeric codes for its golf
 * control point commands and responses. The codes also cover switch modes, calibration status
 * bits, configuration, data types and event logs. The instance part follows the same pattern as
 * PeripheralInfo but has no Wi-Fi fields. Identity is the address alone, so equals, hashCode and
 * compareTo all use it, and a HashSet keeps one record per address. The constants are plain values
 * grouped by the protocol field they belong to. The groups reuse the same numbers, so a value such
 * as 0x02 only has meaning together with the group it is read as.
 */
package jp.co.dradania.exilimcore.ble;

import android.bluetooth.BluetoothDevice;

public class PeripheralInfoForMT implements Comparable<PeripheralInfoForMT> {

    /**
     * Consecutive codes starting at 0; they are single values, not bit flags like the calibration
     * masks below.
     */
    public static final int MT_STATUS_LOW_BATTERY = 0;
    public static final int MT_STATUS_OVER_HEAT = 1;
    public static final int MT_STATUS_WLAN_CONNECTION_ERROR = 2;

    // SwitchMode
    public static final byte MT_GOLF_CONTROL_POINT_SWITCH_MODE_IDLE = 0x00;
    /**
     * Declared as byte, so they go into a byte array without a cast. CALIB3 is 0x06, after
     * MAG_OFFSET_CALIB at 0x05, so numeric order is not calibration-step order.
     */
    public static final byte MT_GOLF_CONTROL_POINT_SWITCH_MODE_REALTIME = 0x01;
    public static final byte MT_GOLF_CONTROL_POINT_SWITCH_MODE_ONESHOT = 0x02;
    public static final byte MT_GOLF_CONTROL_POINT_SWITCH_MODE_CALIB1 = 0x03;
    public static final byte MT_GOLF_CONTROL_POINT_SWITCH_MODE_CALIB2 = 0x04;
    public static final byte MT_GOLF_CONTROL_POINT_SWITCH_MODE_MAG_OFFSET_CALIB = 0x05;
    public static final byte MT_GOLF_CONTROL_POINT_SWITCH_MODE_CALIB3 = 0x06;

    /**
     * Bit flags that can be combined and are tested with (status & mask) != 0. For example, a
     * status of 0x05 has MT_CALIBRATION_STATUS_1_MASK and MT_CALIBRATION_STATUS_MAG_OFFSET_MASK
     * set and the other two clear. The bit for calibration 3 (0x08) comes after the magnetic
     * offset bit (0x04).
     */
    public static final int MT_CALIBRATION_STATUS_1_MASK = 0x01;
    public static final int MT_CALIBRATION_STATUS_2_MASK = 0x02;
    public static final int MT_CALIBRATION_STATUS_MAG_OFFSET_MASK = 0x04;
    public static final int MT_CALIBRATION_STATUS_3_MASK = 0x08;

    public static final byte MT_GOLF_CONFIGURATION_RIGHT = 0x00;
    public static final byte MT_GOLF_CONFIGURATION_LEFT = 0x01;

    public static final byte MT_DATA_TYPE_POINT = 0x00;
    public static final byte MT_DATA_TYPE_SWING = 0x01;

    // GolfEventLog
    public static final int MT_GOLF_EVENT_RFU = 0x00;
    /**
     * Each *_END event corresponds to a switch mode above but with a different number. For
     * example, the CALIB3 mode is 0x06 while CALIB3_END is 0x07, so one set cannot be used to
     * index the other.
     */
    public static final int MT_GOLF_EVENT_ADDRESS = 0x01;
    public static final int MT_GOLF_EVENT_SWING_END = 0x02;
    public static final int MT_GOLF_EVENT_CALIB1_END = 0x03;
    public static final int MT_GOLF_EVENT_CALIB2_END = 0x04;
    public static final int MT_GOLF_EVENT_ONESHOT_END = 0x05;
    public static final int MT_GOLF_EVENT_MAG_OFFSET_END = 0x06;
    public static final int MT_GOLF_EVENT_CALIB3_END = 0x07;

    // ControlPointResult
    public static final int MT_GOLF_CONTROL_POINT_RESPONSE_SUCCESS = 0x01;
    public static final int MT_GOLF_CONTROL_POINT_RESPONSE_FAILURE = 0x02;
    public static final int MT_GOLF_CONTROL_POINT_RESPONSE_INVALID_COMMAND_ID = 0x03;
    public static final int MT_GOLF_CONTROL_POINT_RESPONSE_SEQUENCE = 0x04;
    public static final int MT_GOLF_CONTROL_POINT_RESPONSE_INVALID_PARAM_LEN = 0x05;
    public static final int MT_GOLF_CONTROL_POINT_RESPONSE_INVALID_PARAMETER = 0x06;
    public static final int MT_GOLF_CONTROL_POINT_RESPONSE_INVALID_MODE = 0x07;
    public static final int MT_GOLF_CONTROL_POINT_RESPONSE_WLAN_CONNECTION = 0x08;
    public static final int MT_GOLF_CONTROL_POINT_RESPONSE_DATA_TRANSFER_BUSY = 0x09;

    public static final int MT_GOLF_EVENT_STATUS_SUCCESS = 0x00;
    public static final int MT_GOLF_EVENT_STATUS_FAILURE = 0x01;
    public static final int MT_GOLF_EVENT_STATUS_TIMEOUT = 0x02;
    public static final int MT_GOLF_EVENT_STATUS_WLAN_SYNC = 0x03;
    public static final int MT_GOLF_EVENT_STATUS_ONESHOT_CANCELED = 0x04;
    public static final int MT_GOLF_EVENT_STATUS_ADDRESS_DETECTION = 0x05;
    public static final int MT_GOLF_EVENT_STATUS_SWING_DETECTION = 0x06;
    public static final int MT_GOLF_EVENT_STATUS_REC_MOVIE = 0x07;
    public static final int MT_GOLF_EVENT_STATUS_SET_CUT_MOVIE = 0x08;
    public static final int MT_GOLF_EVENT_STATUS_UPSIDE_DOWN = 0x09;
    public static final int MT_GOLF_EVENT_STATUS_INSIDE_OUT = 0x0A;


    /**
     * The response ID 0x20 lies outside the request IDs 0x01 to 0x05, so the ID alone separates a
     * response from a command.
     */
    public static final byte MT_GOLF_CONTROL_POINT_COMMAND_ID_RESPONSE = 0x20;
    public static final byte MT_GOLF_CONTROL_POINT_COMMAND_ID_SWITCH_MODE = 0x01;
    public static final byte MT_GOLF_CONTROL_POINT_COMMAND_ID_START_ONE_SHOT = 0x02;
    public static final byte MT_GOLF_CONTROL_POINT_COMMAND_ID_STOP_ONE_SHOT = 0x03;
    public static final byte MT_GOLF_CONTROL_POINT_COMMAND_ID_DATA_TRANSFER_REQ = 0x04;
    public static final byte MT_GOLF_CONTROL_POINT_COMMAND_ID_DATA_TRANSFER_CANCEL_REQ = 0x05;

    private String mDeviceAddress;
    private String mName;
    private byte mSwitchMode;

    public PeripheralInfoForMT() {
        this("", "");
    }



    public PeripheralInfoForMT(BluetoothDevice device) {
        this(device.getAddress(), device.getName());
    }

    public PeripheralInfoForMT(String address, String name) {
        setDeviceAddress(address);
        setName(name);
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

    /**
     * Only trims the name; unlike PeripheralInfo, it strips no prefix. The name must be non-null.
     */
    public String getDisplayName() {
        return getName().trim();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getDeviceAddress() + ", " + getName() + "]";
    }

    /**
     * Compares addresses only, and returns false when either address is null.
     */
    @Override
    public boolean equals(Object obj) {
        if(null == obj) {
            return false;
        }

        if(!(obj instanceof PeripheralInfoForMT)) {
            return false;
        }

        String tester = ((PeripheralInfoForMT)obj).mDeviceAddress;

        return null != tester && null != mDeviceAddress && mDeviceAddress.equals(tester);
    }

    /**
     * Hashes the address alone to stay consistent with equals; requires a non-null address.
     */
    @Override
    public int hashCode() {
        return mDeviceAddress.hashCode();
    }

    @Override
    public int compareTo(PeripheralInfoForMT another) {
        return mDeviceAddress.compareTo(another.mDeviceAddress);
    }
}
