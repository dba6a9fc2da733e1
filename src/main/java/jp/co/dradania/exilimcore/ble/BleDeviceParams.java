/*
 * Holds the GATT connection for one remote device and turns each GATT callback into a broadcast
 * sent through the owning BluetoothLeService. connect opens or reuses the BluetoothGatt and marks
 * the state CONNECTING. The callback then records CONNECTED, broadcasts it and, 200 ms later on
 * the main looper, starts service discovery, whose success is broadcast in turn. Reads, writes and
 * notification setup go through the shared mBluetoothGatt. Their results arrive asynchronously as
 * DATA_AVAILABLE, DID_WRITE_CHARACTERISTIC and notification-state broadcasts, each tagged with the
 * device address. disconnectAndClose and close release the BluetoothGatt, after which reads,
 * writes, notification setup and service lookups return false or null until connect runs again.
 */
package jp.co.dradania.exilimcore.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import jp.co.dradania.exilimcore.ble.service.BluetoothLeService;
import jp.co.dradania.exilimcore.util.HandlerUtil;

/**
 * Bluetoothﾃﾞﾊﾞｲｽ毎に必要な情報を保持するｸﾗｽ
 * 
 */
public class BleDeviceParams {
	private final static String TAG = BleDeviceParams.class.getSimpleName();

	/**
	 * Tracked locally rather than queried from the platform: connect sets it to CONNECTING, the
	 * callback sets CONNECTED or DISCONNECTED, and disconnectAndClose sets DISCONNECTED and reads
	 * it to decide how to close.
	 */
	private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
	/**
	 * Null until connect creates it and again after close; most methods check it first and treat
	 * null as having no usable connection.
	 */
	private BluetoothGatt mBluetoothGatt = null;
	/**
	 * The address this object is bound to; connect reuses the existing BluetoothGatt only when
	 * asked for this same address, and every broadcast carries it as the address extra.
	 */
	private String mBluetoothDeviceAddress = null;
	private final static UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * Maps GATT status codes to names used only in log output; codes not in the map are logged as
	 * their number by getStstusString.
	 */
	private static HashMap<Integer,String> sStatuses = new HashMap<Integer, String>();
	private BluetoothLeService mBluetoothLeService = null;

	/**
	 * The service is the Context for connectGatt and also names and sends every broadcast, so it
	 * must be set before connect or any callback runs.
	 */
	public BleDeviceParams(String address, BluetoothLeService service) {
		mBluetoothDeviceAddress = address;
		mBluetoothLeService = service;
	}

	static {
		// ﾛｸﾞ出力用のGATTｽﾃｰﾀｽ名
		sStatuses.put(BluetoothGatt.GATT_SUCCESS, "GATT_SUCCESS");
		sStatuses.put(BluetoothGatt.GATT_READ_NOT_PERMITTED, "GATT_READ_NOT_PERMITTED");
		sStatuses.put(BluetoothGatt.GATT_WRITE_NOT_PERMITTED, "GATT_WRITE_NOT_PERMITTED");
		sStatuses.put(BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION, "GATT_INSUFFICIENT_AUTHENTICATION");
		sStatuses.put(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, "GATT_REQUEST_NOT_SUPPORTED");
		sStatuses.put(BluetoothGatt.GATT_INVALID_OFFSET, "GATT_INVALID_OFFSET");
		sStatuses.put(BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION, "GATT_INSUFFICIENT_ENCRYPTION");
		sStatuses.put(BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH, "GATT_INVALID_ATTRIBUTE_LENGTH");
		sStatuses.put(8, "GATT_INSUF_AUTHORIZATION");
		sStatuses.put(BluetoothGatt.GATT_FAILURE, "GATT_FAILURE");
	}

	public int getConnectionState() {
		return this.mConnectionState;
	}
	
	public void setConnectionState(int state) {
		this.mConnectionState = state;
	}

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 *
	 * @param address
	 *            The device address of the destination device.
	 *
	 * @return Return true if the connection is initiated successfully. The
	 *         connection result is reported asynchronously through the
	 *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 *         callback.
	 */
	public boolean connect(final String address, BluetoothAdapter adapter) {
		// Reuse path: with the same address and a live BluetoothGatt, the existing object
		// reconnects instead of a second one being created; its result is returned directly, and
		// the state changes only on success.
		if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
				&& mBluetoothGatt != null) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
			if (mBluetoothGatt.connect()) {
				setConnectionState(BluetoothProfile.STATE_CONNECTING);
				return true;
			} else {
				return false;
			}
		}

		// getRemoteDevice expects a valid address string; the null check covers a device that
		// cannot be resolved.
		final BluetoothDevice device = adapter.getRemoteDevice(address);
		if (device == null) {
            Log.w(TAG, "Device not found. Unable to connect.");
			return false;
		}
		// A new BluetoothGatt is created only when none exists; autoConnect is false, so the
		// platform makes a direct connection attempt and reports it through mGattCallback.
		if (mBluetoothGatt == null) {
			mBluetoothGatt = device.connectGatt(mBluetoothLeService, false, mGattCallback);
		}

		Log.d(TAG, "Trying to create a new connection for \"" + device.getName() + "\"..");
		mBluetoothDeviceAddress = address;
		// Returning true only means the request was issued; the real outcome arrives later in
		// onConnectionStateChange.
		setConnectionState(BluetoothProfile.STATE_CONNECTING);
		return true;
	}

	/**
	 * Disconnects an existing connection or cancel a pending connection. The
	 * disconnection result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	boolean mDisconnectAndClose;
	/**
	 * When connected, the close is deferred: the flag is set, and onConnectionStateChange closes
	 * the BluetoothGatt after the DISCONNECTED event arrives, so that event is still received and
	 * broadcast. When connecting or already disconnected, it closes at once. In both cases the
	 * local state is DISCONNECTED on return.
	 */
	public void disconnectAndClose() {
		if (mBluetoothGatt == null) {
			Log.w(TAG, "disconnectAndClose: BluetoothAdapter not initialized");
			setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
			return;
		}
		
		int connectionState = getConnectionState();
		if (connectionState == BluetoothProfile.STATE_CONNECTED) {
			// すでに接続されていた場合
			mDisconnectAndClose = true;
			mBluetoothGatt.disconnect();
			// The state is set to DISCONNECTED right away, before the callback confirms the
			// disconnect.
			setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
		} else {
			// 接続中の場合 または 解除済みの場合 
			mBluetoothGatt.disconnect();
			close();
			setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
		}
	}

	/**
	 * Unlike disconnectAndClose, this keeps the BluetoothGatt open so connect can reuse it, and it
	 * leaves the state to the callback; it sets DISCONNECTED itself only when no BluetoothGatt
	 * exists.
	 */
	public void disconnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		} else {
			setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
		}
	}

	/**
	 * After using a given BLE device, the app must call this method to ensure
	 * resources are released properly.
	 */
	public void close() {
		// Clearing the field makes the next connect build a fresh BluetoothGatt through
		// connectGatt instead of reusing the closed one.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	/**
	 * Request a read on a given {@code BluetoothGattCharacteristic}. The read
	 * result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * callback.
	 *
	 * @param characteristic
	 *            The characteristic to read from.
	 */
	public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothGatt != null) {
			Log.v(TAG, "readCharacteristic(" + mBluetoothGatt.getDevice().getName() 
					+ ", " + characteristic.getUuid().toString() + ")");
			// The boolean only says whether the read was started; the value arrives in
			// onCharacteristicRead and is sent on as a DATA_AVAILABLE broadcast.
			return mBluetoothGatt.readCharacteristic(characteristic);
		} else {
			Log.w(TAG, "readCharacteristic: BluetoothGatt is null");
		}
		return false;
	}

	/**
	 * Request a write on a given {@code BluetoothGattCharacteristic}. The write
	 * result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onCharacteristicWrite(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * callback.
	 *
	 * @param characteristic
	 *            The characteristic to write to.
	 */
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothGatt != null) {
			Log.v(TAG, "writeCharacteristic(" + mBluetoothGatt.getDevice().getName()
					+ ", " + characteristic.getUuid().toString() + ")");
			// True only means the write was started; its completion is broadcast as
			// DID_WRITE_CHARACTERISTIC from onCharacteristicWrite.
			return mBluetoothGatt.writeCharacteristic(characteristic);
		} else {
			Log.w(TAG, "writeCharacteristic: BluetoothGatt is null");
		}
		return false;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public boolean requestMtu(int mtuSize) {
		// Before Lollipop the MTU request API does not exist, so the call is skipped and true is
		// returned as if it had succeeded; the negotiated size would come through onMtuChanged,
		// which mGattCallback does not override.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			boolean result = mBluetoothGatt.requestMtu(mtuSize);
			if (!result) {
				Log.w(TAG, "Fail requestMtu(" + mtuSize + ")");
			}
			return result;
		} else {
			return true;
		}
	}

	/**
	 * Sets notification on a given characteristic and writes the indication
	 * value to its client characteristic configuration descriptor.
	 *
	 * @param characteristic
	 *            Characteristic to act on.
	 * @param enabled
	 *            Passed to {@code BluetoothGatt#setCharacteristicNotification}.
	 */
	public boolean setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		boolean result = false;

		if (mBluetoothGatt != null) {
			// Notifications are enabled locally first and the descriptor is written second; the
			// remote side starts pushing values only once the descriptor write lands, and
			// onDescriptorWrite reports that.
			if (mBluetoothGatt.setCharacteristicNotification(characteristic, enabled)) {
				BluetoothGattDescriptor descriptor = characteristic
						.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
				if (descriptor != null) {
					// Always writes the indication value, whatever the enabled argument or the
					// characteristic's properties; setMtCharacteristicNotification chooses between
					// notify and indicate instead.
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
					result = mBluetoothGatt.writeDescriptor(descriptor);
					if (!result) {
						Log.e(TAG, "Fail writeDescriptor: " + characteristic.getUuid().toString());
					}
				} else {
					Log.e(TAG, "Fail getDescriptor(" + UUID_CLIENT_CHARACTERISTIC_CONFIG.toString() + ")");
				}
			} else {
				Log.e(TAG, "Fail setCharacteristicNotification");
			}
		} else {
			Log.w(TAG, "setCharacteristicNotification: mBluetoothGatt is null");
		}

		// False at any failed step: no BluetoothGatt, local enable refused, descriptor absent, or
		// descriptor write not started.
		return result;
	}

	/**
	 * Same steps as setCharacteristicNotification, except the descriptor value follows the
	 * characteristic's properties.
	 */
	public boolean setMtCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		boolean result = false;

		if (mBluetoothGatt != null) {
			if (mBluetoothGatt.setCharacteristicNotification(characteristic, enabled)) {
				BluetoothGattDescriptor descriptor = characteristic
						.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
				if (descriptor != null) {
					// Notify wins when both bits are set; when neither is set, the descriptor is
					// written with whatever value it already holds.
					if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
						descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						Log.v(TAG, "ENABLE_NOTIFICATION_VALUE: " + characteristic.getUuid().toString());
					} else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
						descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
						Log.v(TAG, "ENABLE_INDICATION_VALUE: " + characteristic.getUuid().toString());
					}

					result = mBluetoothGatt.writeDescriptor(descriptor);
					if (!result) {
                        Log.e(TAG, "Fail writeDescriptor: " + characteristic.getUuid().toString());
					}
				} else {
					Log.e(TAG, "Fail getDescriptor(" + UUID_CLIENT_CHARACTERISTIC_CONFIG.toString() + ")");
				}
			} else {
				Log.e(TAG, "Fail setMtCharacteristicNotification");
			}
		} else {
			Log.w(TAG, "setMtCharacteristicNotification: mBluetoothGatt is null");
		}

		return result;
	}

	/**
	 * Retrieves a list of supported GATT services on the connected device. This
	 * should be invoked only after {@code BluetoothGatt#discoverServices()}
	 * completes successfully.
	 *
	 * @return A {@code List} of supported services.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		// Returns null, not an empty list, when there is no BluetoothGatt, so callers must check
		// for null.
		if (mBluetoothGatt == null) {
			return null;
		}

		return mBluetoothGatt.getServices();
	}
	
	/**
	 * 指定したUUIDに関連付けられている BLE service インスタンスを返す
	 * @param uuid UUID of the BLE service
	 * @return BluetoothGattService
	 */
	public BluetoothGattService getService(UUID uuid) {
		// Null either when there is no BluetoothGatt or when the device offers no service with
		// this UUID.
		if (mBluetoothGatt == null) {
			return null;
		}
		
		return mBluetoothGatt.getService(uuid);
	}
	
	/**
	 * Adds the GATT status under the operation-status extra; it is used for disconnects so
	 * receivers can see the status the link dropped with.
	 */
	private void broadcastUpdate(final String action, int status) {
		final Intent intent = intentWithAction(action);
		intent.putExtra(".ble.OPERATION_STATUS", status);
		sendBroadcast(intent);
	}

	private void broadcastUpdate(final String action) {
		final Intent intent = intentWithAction(action);
		sendBroadcast(intent);
	}

	/**
	 * Carries the characteristic's UUID and, only when its value is non-empty, the value bytes, so
	 * receivers must treat a missing data extra as an empty value.
	 */
	private void broadcastUpdate(final String action,
			final BluetoothGattCharacteristic characteristic) {
		final Intent intent = intentWithAction(action);
		intent.putExtra(".ble.EXTRA_DATA_UUID", characteristic.getUuid());
		final byte[] data = characteristic.getValue();
		if ((data != null) && (data.length > 0)) {
			intent.putExtra(".ble.EXTRA_DATA", data);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * Every broadcast gets the device address extra so receivers can tell which device it came
	 * from.
	 */
	private Intent intentWithAction(String action) {
		return new Intent(actionString(action))
		.putExtra(".ble.EXTRA_ADDRESS", mBluetoothDeviceAddress);
	}
	
	/**
	 * The short action name is handed to the service, so the final action string is whatever the
	 * service builds from it.
	 */
	private String actionString(String action) {
		return mBluetoothLeService.actionString(action);
	}
	
	private void sendBroadcast(Intent intent) {
		mBluetoothLeService.sendBroadcast(intent);
	}

	/**
	 * Implements callback methods for GATT events that the app cares about. For
	 * example,connection change and services discovered.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		// Connected: record the state, broadcast it, then post discoverServices 200 ms later on
		// the main looper. Disconnected: record the state, broadcast it with the status and, if
		// disconnectAndClose asked for it, close and clear the flag. Any other state is only
		// logged.
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status,
				final int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				setConnectionState(BluetoothProfile.STATE_CONNECTED);
				broadcastUpdate("BluetoothLeService.GATT_CONNECTED");
				Log.d(TAG, "Did connected to \"" + gatt.getDevice().getName() + "\"");

				if (mBluetoothGatt == null) {
					Log.w(TAG, "onConnectionStateChange mBluetoothGatt is null.");
				} else {
					// ｻｰﾋﾞｽ探索はﾒｲﾝｽﾚｯﾄﾞで少し遅らせて行う
					HandlerUtil.postOnMainLooper(new Runnable() {
						@Override
                        public void run() {
							// Rechecked inside the delayed task because close may have cleared the
							// field during the 200 ms wait.
							if (mBluetoothGatt != null) {
								boolean result = mBluetoothGatt.discoverServices();
								if (result) {
									Log.d(TAG, "Will discoverServices of \""
											+ gatt.getDevice().getName() + "\"");
								} else {
                                    Log.w(TAG, "discoverServices failed.");
								}
							} else {
								Log.w(TAG, "BluetoothGatt is null when discoverServices.");
							}
						}
					}, 200L);
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
				Log.i(TAG, "Disconnected from GATT server ("+ getStstusString(status) + ")");
				broadcastUpdate("BluetoothLeService.GATT_DISCONNECTED", status);

				// Only disconnectAndClose sets this flag, and only for a connected link; closing
				// here after the broadcast finishes that deferred close, and resetting it keeps a
				// later plain disconnect from closing.
				if (mDisconnectAndClose) {
					close();
					mDisconnectAndClose = false;
				}
				
			} else {
				Log.w(TAG, "onConnectionStateChange(" + gatt.getDevice().getName() + ", "
						+ getStstusString(status) + ", " + newState + ")");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Only success is broadcast; a failed discovery is logged and receivers get no event.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate("BluetoothLeService.GATT_SERVICES_DISCOVERED");
			} else {
				Log.w(TAG, "onServicesDiscovered(" + gatt.getDevice().getName() + ", "
						+ getStstusString(status) + ")");
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.v(TAG, "onCharacteristicRead(" + gatt.getDevice().getName() 
						+ ", " + characteristic.getUuid().toString() + ")");
				broadcastUpdate("BluetoothLeService.DATA_AVAILABLE", characteristic);
			} else {
				Log.w(TAG, "onCharacteristicRead(" + gatt.getDevice().getName()
						+ ", " + characteristic.getUuid().toString() + ", " + getStstusString(status) + ")");
				// TODO onCharacteristicRead(.., GATT_FAILURE)だった場合にはどのようにする!?
			}
		}

		// Pushed values reuse the DATA_AVAILABLE action, so receivers handle them and read results
		// the same way.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			broadcastUpdate("BluetoothLeService.DATA_AVAILABLE", characteristic);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.v(TAG, "onCharacteristicWrite(" + gatt.getDevice().getName()
						+ ", " + characteristic.getUuid().toString() + ")");
				broadcastUpdate("BluetoothLeService.DID_WRITE_CHARACTERISTIC", characteristic);
			} else {
				Log.w(TAG, "onCharacteristicWrite(" + gatt.getDevice().getName()
						+ ", " + characteristic.getUuid().toString() + ", " + getStstusString(status) + ")");
				// TODO onCharacteristicWrite(.., GATT_FAILURE)だった場合にはどのようにする!?
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Only writes to the configuration descriptor are broadcast, and they carry the owning
			// characteristic, which marks notification setup for it as finished.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (descriptor.getUuid().equals(UUID_CLIENT_CHARACTERISTIC_CONFIG)) {
					Log.d(TAG, "Notification began on " + descriptor.getCharacteristic().getUuid().toString());
					broadcastUpdate("BluetoothLeService.DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC", descriptor.getCharacteristic());
				}
			} else {
				Log.w(TAG, "onDescriptorWrite(" + gatt.getDevice().getName()
						+ ", " + descriptor.getUuid().toString() + ", " + getStstusString(status) + ")");
			}
		};
	};
	
	/**
	 * Looks the code up in sStatuses and falls back to its decimal text; for example, an unmapped
	 * code 200 is logged as "200".
	 */
	private static String getStstusString(Integer status) {
		String name = sStatuses.get(status);
		if (name == null) {
			name = status.toString();
		}
		
		return name;
	}

}
