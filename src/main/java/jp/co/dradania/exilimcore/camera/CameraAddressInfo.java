/*
 * Holds what is known about a camera found through network service discovery: its service name,
 * host address, MAC, series name, nickname and port. Instances are built from an NsdServiceInfo
 * plus an attribute map, or straight from values. They are Parcelable so they can be passed in
 * Intents or Bundles. Equality checks compare only the service name, host address and port.
 */
package jp.co.dradania.exilimcore.camera;

import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.RequiresApi;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class CameraAddressInfo implements Parcelable {

    private String mCameraName;
    private String mAddress;
    private String mMacAddress;
    private String mNickName;
    private String mSeriesName;
    private int mPort;

    /**
     * The MAC comes from the raw TXT bytes of serviceInfo, and only on API 21 or later; otherwise
     * it stays null. The series name and nickname come from the caller's string map under TYP and
     * MDL, so a null map leaves both null.
     */
    public static CameraAddressInfo createFromNsdServiceInfo(NsdServiceInfo serviceInfo, Map<String,String> attributes) {
        String macAddress = null;
        if (Build.VERSION.SDK_INT >= 21) {
            Map<String, byte[]> attrs = serviceInfo.getAttributes();
            macAddress = CameraAddressInfo.getTxtRecordStringForKey(attrs, "MAC");
        }
        String seriesName = null;
        String nickName = null;
        if (attributes != null) {
            seriesName = attributes.get("TYP");
            nickName = attributes.get("MDL");
        }
        // The host is read with no null check, so serviceInfo must already carry a host address.
        return createFromServiceInfo(serviceInfo.getServiceName(), serviceInfo.getHost().getHostAddress(), macAddress, seriesName, nickName, serviceInfo.getPort());
    }

    public static CameraAddressInfo createFromServiceInfo(String serviceName, String address,
                                                          String macAddress, String seriesName, String nickName, int port) {
        return new CameraAddressInfo(serviceName, address, macAddress, seriesName, nickName, port);
    }

    private CameraAddressInfo(String cameraName, String address,
                              String macAddress, String seriesName, String nickName, int port) {
        mCameraName = cameraName;
        mAddress = address;
        mMacAddress = macAddress;
        mSeriesName = seriesName;
        mNickName = nickName;
        mPort = port;
    }


    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing the order on one
     * side only would put values into the wrong fields.
     */
    private CameraAddressInfo(Parcel source) {
        mCameraName = source.readString();
        mAddress = source.readString();
        mMacAddress = source.readString();
        mSeriesName = source.readString();
        mNickName = source.readString();
        mPort = source.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCameraName);
        dest.writeString(mAddress);
        dest.writeString(mMacAddress);
        dest.writeString(mSeriesName);
        dest.writeString(mNickName);
        dest.writeInt(mPort);
    }

    public static final Parcelable.Creator<CameraAddressInfo> CREATOR = new Parcelable.Creator<CameraAddressInfo>() {

        @Override
        public CameraAddressInfo createFromParcel(Parcel source) {
            return new CameraAddressInfo(source);
        }

        @Override
        public CameraAddressInfo[] newArray(int size) {
            return new CameraAddressInfo[size];
        }
    };

    /**
     * Omits the MAC, series name and nickname.
     */
    public String toString() {
        return getClass().getSimpleName() +
                "[" + mCameraName + ", " + mAddress + ", " + mPort + "]";
    }

    public String getCameraName() {
        return mCameraName;
    }


    public String getAddress() {
        return mAddress;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public String getSeriesName() {
        return mSeriesName;
    }

    public String getNickName() {
        return mNickName;
    }

    public int getPort() {
        return mPort;
    }


    /**
     * A null name or address in this object never matches, even when the other object's value is
     * also null, unless both references point to the same instance.
     */
    public boolean isEqualAddressInfo(CameraAddressInfo another) {
        if (this == another) {
            return true;
        }

        if (another == null) {
            return false;
        }

        return getCameraName() != null && getCameraName().equals(another.getCameraName()) &&
                getAddress() != null && getAddress().equals(another.getAddress()) &&
                getPort() == another.getPort();
    }

    public boolean isEqualWithCameraName(String serviceName) {
        return getCameraName() != null && getCameraName().equals(serviceName);
    }

    public boolean isEqualWithHostAddress(String hostAddress) {
        return getAddress() != null && getAddress().equals(hostAddress);
    }


    /**
     * Decodes a TXT record value as UTF-8 and returns null when the key is absent. Both branches
     * decode the same way; the version check only chooses between the StandardCharsets constant
     * and a charset lookup by name.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static String getTxtRecordStringForKey(Map<String, byte[]> attrs, String key) {

        byte[] bytes = attrs.get(key);
        if (bytes != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return new String (bytes, StandardCharsets.UTF_8);
            }
            else {
                return new String (bytes, Charset.forName("UTF-8"));
            }
        } else {
            return null;
        }
    }

}
