/*
 * Manages the saved PeripheralInfoForMT devices the way SavedPeripheralInfoManager manages
 * cameras, storing only address and name under separate preference keys. load() fills a HashSet
 * that holds one record per address. It must run before add, remove, getAddressList or
 * getDisplayNameList, which use the set without a null check. Each change to the set is written
 * back at once by rewriting the count and every indexed entry.
 */
package jp.co.dradania.exilimcore.ble;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.co.dradania.exilimcore.preferences.Pref;
import jp.co.dradania.exilimcore.preferences.SharedPreferencesUtil;

public class SavedPeripheralInfoManagerForMT {
    private static final String TAG = SavedPeripheralInfoManagerForMT.class.getSimpleName();

    public static final String MT_PERIPHERAL_ID = "CMT";

    public static List<PeripheralInfoForMT> getMTBleDeviceInfos() {
        return loadPeripheralInfoForMTs(SharedPreferencesUtil.instance());
    }

    /**
     * Null until load(); holds one element per address because PeripheralInfoForMT equality uses
     * the address.
     */
    private HashSet<PeripheralInfoForMT> mPeripheralInfos;

    public SavedPeripheralInfoManagerForMT() {
    }

    public void load() {
        // Duplicate addresses in preferences collapse to the record at the lower index, since
        // HashSet.add keeps the first equal element.
        mPeripheralInfos = new HashSet<>(loadPeripheralInfoForMTs(SharedPreferencesUtil.instance()));
        for (PeripheralInfoForMT peripheralInfo : mPeripheralInfos) {
            Log.d(TAG, "Loaded " + peripheralInfo);
        }
    }

    public boolean hasPairingMT() {
        return null != mPeripheralInfos && !mPeripheralInfos.isEmpty();
    }

    public List<String> getAddressList() {
        List<String> addressList = new ArrayList(mPeripheralInfos.size());

        for(PeripheralInfoForMT peripheralInfo: mPeripheralInfos) {
            addressList.add(peripheralInfo.getDeviceAddress());
        }

        return addressList;
    }

    public List<String> getDisplayNameList() {
        List<String> displayNameList = new ArrayList(mPeripheralInfos.size());

        for(PeripheralInfoForMT peripheralInfo: mPeripheralInfos) {
            displayNameList.add(peripheralInfo.getDisplayName());
        }

        return displayNameList;
    }

    /**
     * Returns null when nothing is loaded or no address matches; a null address never matches,
     * since String.equals(null) is false.
     */
    public PeripheralInfoForMT findWithAddress(String address) {
        if(null != mPeripheralInfos) {
            for (PeripheralInfoForMT peripheralInfo : mPeripheralInfos) {
                if (peripheralInfo.getDeviceAddress().equals(address)) {
                    return peripheralInfo;
                }
            }
        }
        return null;
    }

    public void removeWithAddress(String address) {
        remove(findWithAddress(address));
    }

    /**
     * An existing record with the same address is kept unchanged, yet preferences are still
     * rewritten.
     */
    public void add(PeripheralInfoForMT peripheralInfo) {
        if(null == peripheralInfo) {
            return;
        }

        Log.d(TAG, "Will add: " + peripheralInfo);

        mPeripheralInfos.add(peripheralInfo);
        save();
    }

    public void remove(PeripheralInfoForMT peripheralInfo) {
        if(null == peripheralInfo) {
            return;
        }

        Log.d(TAG, "Will remove: " + peripheralInfo);

        // Saves only when an element was actually removed.
        if(mPeripheralInfos.remove(peripheralInfo)) {
            save();
        }
    }

    /**
     * Index order in preferences follows the set's iteration order, not the order of adds.
     */
    private void save() {
        List<PeripheralInfoForMT> peripheralInfosSaved = new ArrayList(mPeripheralInfos.size());
        peripheralInfosSaved.addAll(mPeripheralInfos);

        savePeripheralInfoForMTs(peripheralInfosSaved, SharedPreferencesUtil.instance());
    }

    /**
     * Reads the count, then an address and a name per index, using keys formed by appending the
     * index; a count of 3 reads indices 0, 1 and 2.
     */
    private static List<PeripheralInfoForMT> loadPeripheralInfoForMTs(SharedPreferencesUtil sharedPreferencesUtil) {

        int size = sharedPreferencesUtil.getInt(Pref.PERIPHERALINFO_MT_SIZE);

        List<PeripheralInfoForMT> peripheralInfos = new ArrayList(size);

        for(int i=0; i<size; i++) {
            peripheralInfos.add(new PeripheralInfoForMT(sharedPreferencesUtil.getString(Pref.PERIPHERALINFO_MT_DEVICEADDRESS.key()+i), sharedPreferencesUtil.getString(Pref.PERIPHERALINFO_MT_NAME.key()+i)));
        }

        return peripheralInfos;
    }

    private void savePeripheralInfoForMTs(List<PeripheralInfoForMT> peripheralInfos, SharedPreferencesUtil sharedPreferencesUtil) {
        if(null == peripheralInfos) {
            return;
        }

        int count = 0;

        // Keys above the new count stay in preferences after a shrink; loading stops at the count
        // and never reads them.
        sharedPreferencesUtil.set(Pref.PERIPHERALINFO_MT_SIZE, peripheralInfos.size());


        for (PeripheralInfoForMT peripheralInfo : peripheralInfos) {

            sharedPreferencesUtil.set(Pref.PERIPHERALINFO_MT_DEVICEADDRESS.key() + count, peripheralInfo.getDeviceAddress());
            sharedPreferencesUtil.set(Pref.PERIPHERALINFO_MT_NAME.key() + count, peripheralInfo.getName());
            count++;
        }
    }
}
