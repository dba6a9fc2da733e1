/*
 * Holds the state of one camera BLE session: the GATT services found on the peripheral, the
 * target's address and name, Wi-Fi SSID and password, pairing and retry flags, a connection
 * timeout Timer and an album URL sent in chunks. Callers set the target with prepareConnect and
 * then build PeripheralInfo or PeripheralInfoForMT snapshots from these fields. The album URL is
 * sent by calling initAlbumURL once, then getNextSegment repeatedly until it returns null. At most
 * one timeout Timer is held, since starting one cancels the previous.
 */
package jp.co.dradania.exilimcore.ble;

import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Timer;

import jp.co.dradania.exilimcore.util.DelayedTask;

public class BleDeviceContext {
	private static final String TAG
			= BleDeviceContext.class.getSimpleName();

	/**
	 * Upper limit on the size of each chunk that getNextSegment returns.
	 */
	private static final int ALBUM_URL_SEGMENT_MAX_BYTES = 18;

	private BluetoothGattService mWiFiConnectionService;
	private BluetoothGattService mAppExecutionService;
	private BluetoothGattService mOneTimeShareService;
	private BluetoothGattService mCameraSettingService;
	private BluetoothGattService mMTGolfService;
	private BluetoothGattService mMTInfoService;
	private BluetoothGattService mMTWLanControlService;
	private BluetoothGattService mMTDeviceInformationService;
	private BluetoothGattService mNotifyGetLocationService;

	private BleFindDevice       mBleFindDevice;
	private Timer mBleTimeoutTimer;
	private boolean             mIsTryConnectBle = false;
	private boolean             mIsPairingMode;
	private int                 mScanRetryCount;
	private String              mSSID;
	private String              mPassword;
	/**
	 * Created with the object, so getBleFindWakeup never returns null.
	 */
	private DelayedTask         mBleFindWakeup = new DelayedTask();

	private String mAlbumURL;
	/**
	 * Byte offset into the UTF-8 encoding of mAlbumURL where the next segment begins, counted in
	 * bytes rather than characters.
	 */
	private int mIndexOfAlbumURL;


	public BleDeviceContext(Context context) {
		mBleFindDevice = new BleFindDevice(context);
	}

	public BluetoothGattService getWiFiConnectionService() {
		return mWiFiConnectionService;
	}
	public void setWiFiConnectionService(BluetoothGattService wiFiConnectionService) {
		this.mWiFiConnectionService = wiFiConnectionService;
	}
	public BluetoothGattService getAppExecutionService() {
		return mAppExecutionService;
	}
	public void setAppExecutionService(BluetoothGattService appExecutionService) {
		this.mAppExecutionService = appExecutionService;
	}
	public BluetoothGattService getOneTimeShareService() {
		return mOneTimeShareService;
	}
	public void setOneTimeShareService(BluetoothGattService oneTimeShareService) {
		this.mOneTimeShareService = oneTimeShareService;
	}
	public BluetoothGattService getNotifyGetLocationService() {
		return mNotifyGetLocationService;
	}
	public void setNotifyGetLocationService(BluetoothGattService notifyGetLocationService) {
		this.mNotifyGetLocationService = notifyGetLocationService;
	}
	public BluetoothGattService getCameraSettingService() {
		return mCameraSettingService;
	}
	public void setCameraSettingService(BluetoothGattService cameraSettingService) {
		this.mCameraSettingService = cameraSettingService;
	}
	public BluetoothGattService getMTGolfService() {
		return mMTGolfService;
	}
	public void setMTGolfService(BluetoothGattService mTGolfService) {
		this.mMTGolfService = mTGolfService;
	}
	public BluetoothGattService getMTInfoService() {
		return mMTInfoService;
	}
	public void setMTInfoService(BluetoothGattService mTInfoService) {
		this.mMTInfoService = mTInfoService;
	}
	public BluetoothGattService getMTWLanControlService() {
		return mMTWLanControlService;
	}
	public void setMTWLanControlService(BluetoothGattService mMTWLanControlService) {
		this.mMTWLanControlService = mMTWLanControlService;
	}
	public BluetoothGattService getMTDeviceInformationService() {
		return mMTDeviceInformationService;
	}
	public void setMTDeviceInformationService(BluetoothGattService mMTDeviceInformationService) {
		this.mMTDeviceInformationService = mMTDeviceInformationService;
	}
	public Timer getBleTimeoutTimer() {
		return mBleTimeoutTimer;
	}
	public boolean isPairingMode() {
		return this.mIsPairingMode;
	}
	public void setIsPairingMode(boolean isPairingMode) {
		this.mIsPairingMode = isPairingMode;
	}

	public boolean isTryConnectBle() {
		return this.mIsTryConnectBle;
	}
	public void setIsTryConnectBle(boolean isTryConnectBle) {
		this.mIsTryConnectBle = isTryConnectBle;
	}
	public int getScanRetryCount() {
		return mScanRetryCount;
	}
	public void setScanRetryCount(int retryCount) {
		this.mScanRetryCount = retryCount;
	}

	public String getSSID() {
		return this.mSSID;
	}
	public void setSSID(String ssid) {
		this.mSSID = ssid;
	}

	public String getPassword() {
		return this.mPassword;
	}
	public void setPassword(String password) {
		this.mPassword = password;
	}

	public BleFindDevice getBleFindDevice() {
		return this.mBleFindDevice;
	}
	public DelayedTask getBleFindWakeup() {
		return this.mBleFindWakeup;
	}

	/**
	 * Clears five service references so they can be set again; the four MT services are left as
	 * they are.
	 */
	public void onConnected() {
		mWiFiConnectionService = null;
		mAppExecutionService = null;
		mOneTimeShareService = null;
		mNotifyGetLocationService = null;
		mCameraSettingService = null;
	}

	/**
	 * Restarts segmenting at byte 0; passing null makes the next getNextSegment return null.
	 */
	public void initAlbumURL(String albumURL) {
		mAlbumURL = albumURL;
		mIndexOfAlbumURL = 0;
	}
	public byte[] getNextSegment() {
		byte[] result = null;
		if (mAlbumURL != null) {
			// The URL is encoded again on every call, so segments are byte ranges and a multi-byte
			// character can fall across two segments.
			byte[] bytes = mAlbumURL.getBytes(Charset.forName("UTF-8"));
			int numberOfRemainingBytes = (bytes.length - mIndexOfAlbumURL);
			// For example, a 40-byte URL yields bytes 0 to 18, then 18 to 36, then 36 to 40, and
			// the fourth call returns null.
			int numberOfBytesToCopy = Math.min(numberOfRemainingBytes, ALBUM_URL_SEGMENT_MAX_BYTES);
			int endPositionOfCopy = mIndexOfAlbumURL + numberOfBytesToCopy;
			Log.d(TAG, "Will write album URL: from=" + mIndexOfAlbumURL + ", to=" + endPositionOfCopy);
			result = Arrays.copyOfRange(bytes, mIndexOfAlbumURL, endPositionOfCopy);
			mIndexOfAlbumURL = endPositionOfCopy;
			// Dropping the URL after its last byte makes the next call return null; an empty URL
			// yields one empty array first.
			if (endPositionOfCopy == bytes.length) {
				mAlbumURL = null;
			}
		}

		return result;
	}

	private String mTargetBleDeviceAddress;
	private String mTargetBleDeviceName;

	/**
	 * SSID and password are not touched here and must be set separately before getPeripheralInfo.
	 */
	public void prepareConnect(String bleDeviceAddress, String bleDeviceName, boolean isPairingMode) {
		mTargetBleDeviceAddress = bleDeviceAddress;
		mTargetBleDeviceName = bleDeviceName;
		setIsPairingMode(isPairingMode);
	}
	public PeripheralInfo getPeripheralInfo() {
		// Builds a new snapshot from the current fields on each call; any field not yet set is
		// passed as null.
		return new PeripheralInfo(mTargetBleDeviceAddress, mTargetBleDeviceName, mSSID, mPassword);
	}
	public PeripheralInfoForMT getPeripheralInfoForMT() {
		return new PeripheralInfoForMT(mTargetBleDeviceAddress, mTargetBleDeviceName);

	}

	// ---- Utils ----
	public Timer wakeupBleConnectionTimer(String message) {
		// The previous timer is cancelled first so its scheduled timeout cannot fire after a
		// restart; the caller schedules its task on the returned Timer.
		if (mBleTimeoutTimer != null) {
			mBleTimeoutTimer.cancel();
			mBleTimeoutTimer = null;
		}
		Log.i(TAG, message + ": Wakeup connection timer.");
		mBleTimeoutTimer = new Timer();
		return mBleTimeoutTimer;
	}
	public void cancelBleConnectionTimer() {
		// Does nothing when no timer is running; afterwards getBleTimeoutTimer returns null.
		if (mBleTimeoutTimer != null) {
			mBleTimeoutTimer.cancel();
			mBleTimeoutTimer = null;
		}
	}
}
