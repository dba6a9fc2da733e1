/*
 * Wraps one Bluetooth LE scan result (the device, its raw advertisement bytes, signal strength,
 * address and time seen) so it can cross Android component boundaries as a Parcelable and sit in
 * sorted or hashed collections. Equality, hashing and ordering all rest on the address string
 * alone, so two results for the same address match even when RSSI or scan bytes differ.
 * fromScanRecord is the public way to build one, and the parcel constructor reads fields back in
 * the order writeToParcel writes them.
 */
package jp.co.dradania.exilimcore.ble;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class BleDevice implements Parcelable, Comparable<BleDevice> {
	private BluetoothDevice mDevice;
	private byte[] mScanRecord;
	private int mRssi;
	private String mDeviceAddress;
	private Date mDetectedDate;

	public BluetoothDevice getDevice() {
		return mDevice;
	}
	public byte[] getScanRecord() {
		return mScanRecord;
	}
	public int getRssi() {
		return mRssi;
	}
	public String getDeviceAddress() {
		return mDeviceAddress;
	}
	public Date getDetectedDate() {
		return mDetectedDate;
	}

	/**
	 * Marks the device as not currently heard: RSSI drops to 0 and the time resets to now, while
	 * the address, and so equality, stays the same.
	 */
	public void setToUnknown() {
		mRssi = 0;
		mDetectedDate = new Date();
	}

	public static BleDevice fromScanRecord(BluetoothDevice device, byte[] scanRecord, int rssi) {
		BleDevice bleDevice = new BleDevice();

		bleDevice.mDevice       = device;
		bleDevice.mScanRecord   = scanRecord;
		bleDevice.mRssi         = rssi;
		// The address is copied out once here, so equals, hashCode and compareTo work from this
		// string rather than from mDevice.
		bleDevice.mDeviceAddress= device.getAddress();
		bleDevice.mDetectedDate = new Date();

		return bleDevice;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj instanceof BleDevice == false) {
			return false;
		}
		BleDevice otherBleDevice = ((BleDevice)obj);
		String otherDeviceAddress = otherBleDevice.mDeviceAddress;

		// A null address on either side makes equals return false, even when an object is compared
		// with itself.
		if (otherDeviceAddress == null) {
			return false;
		}
		if (mDeviceAddress == null) {
			return false;
		}
		return mDeviceAddress.equals(otherDeviceAddress);
	}
	@Override
	public int hashCode() {
		// Matches equals because both use only the address; a null address throws
		// NullPointerException here and in compareTo.
		return mDeviceAddress.hashCode();
	}

	@Override
	public int compareTo(BleDevice rhs) {
		return mDeviceAddress.compareTo(rhs.mDeviceAddress);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mDevice, flags);
		// The length goes first so the reader can allocate an array of exactly that size before
		// readByteArray fills it.
		dest.writeInt(mScanRecord.length);
		dest.writeByteArray(mScanRecord);
		dest.writeInt(mRssi);
		dest.writeString(mDeviceAddress);
		dest.writeSerializable(mDetectedDate);
	}
	public static final Parcelable.Creator<BleDevice> CREATOR = new Parcelable.Creator<BleDevice>() {
		public BleDevice createFromParcel(Parcel in) {
			return new BleDevice(in);
		}

		public BleDevice[] newArray(int size) {
			return new BleDevice[size];
		}
	};

	private BleDevice() {
	}
	/**
	 * Reads must follow the exact order of writeToParcel, or every later field is read from the
	 * wrong position.
	 */
	private BleDevice(Parcel in) {
		mDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());

		int scanRecordLength = in.readInt();
		mScanRecord = new byte[scanRecordLength];
		in.readByteArray(mScanRecord);

		mRssi = in.readInt();
		mDeviceAddress = in.readString();

		mDetectedDate = (Date)in.readSerializable();
	}

	@Override
	public String toString() {
		// getName can return null when the name is unknown, and it then prints as null.
		return "(name: \"" +  mDevice.getName() + "\", rssi: " + mRssi
				+ ", deviceAddress: " + mDeviceAddress + ", detectedDate: " + mDetectedDate +")";
	}
}
