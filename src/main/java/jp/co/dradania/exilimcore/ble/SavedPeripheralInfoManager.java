/*
 * Keeps the list of paired cameras in shared preferences and mirrors it in an in-memory set.
 * load() reads the stored records into a HashSet. It must run before the other instance methods
 * except hasPairingCamera and findWithAddress, since the set stays null until then. add, remove
 * and updatePassword change the set and then rewrite the whole stored list through save. The
 * static getters read preferences afresh on each call and need no load.
 */
package jp.co.dradania.exilimcore.ble;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.co.dradania.exilimcore.preferences.Pref;
import jp.co.dradania.exilimcore.preferences.SharedPreferencesUtil;

public class SavedPeripheralInfoManager {

    private static final String TAG = SavedPeripheralInfoManager.class.getSimpleName();

    public static List<PeripheralInfo> getBleDeviceInfos() {
        return loadPeripheralInfos(SharedPreferencesUtil.instance());
    }

    /**
     * Collects SSIDs in stored index order and keeps duplicates; with no stored cameras the list
     * is empty.
     */
    public static List<String> getSSIDList() {
        List<String> ssids = new ArrayList<String>();
        List<PeripheralInfo> peripheralInfos = getBleDeviceInfos();
        if(peripheralInfos.size() > 0){
            for(PeripheralInfo p : peripheralInfos){
                ssids.add(p.getSSID());
            }
            return ssids;
        }
        return ssids;

    }


    /**
     * Null until load(). Holds at most one record per address, because PeripheralInfo equality and
     * hashing use the address.
     */
    private HashSet<PeripheralInfo> mPeripheralInfos;

    public SavedPeripheralInfoManager() {
    }

    public void load() {
        // If preferences hold two records with the same address, the one at the lower index is
        // kept, because HashSet.add leaves an existing equal element in place.
        mPeripheralInfos = new HashSet<>(loadPeripheralInfos(SharedPreferencesUtil.instance()));
        for (PeripheralInfo peripheralInfo : mPeripheralInfos) {
            Log.d(TAG, "Loaded " + peripheralInfo);
        }

    }

    public boolean hasPairingCamera() {
        return null != mPeripheralInfos && !mPeripheralInfos.isEmpty();
    }

    public List<String> getAddressList() {
        List<String> addressList = new ArrayList(mPeripheralInfos.size());

        for (PeripheralInfo peripheralInfo : mPeripheralInfos) {
            addressList.add(peripheralInfo.getDeviceAddress());
        }

        return addressList;
    }

    public List<String> getDisplayNameList() {
        List<String> displayNameList = new ArrayList(mPeripheralInfos.size());

        for (PeripheralInfo peripheralInfo : mPeripheralInfos) {
            displayNameList.add(peripheralInfo.getDisplayName());
        }

        return displayNameList;
    }

    /**
     * Returns the password of whichever element the set yields first, or null when the set is
     * empty. With several cameras, HashSet does not fix which one comes first.
     */
    public String getDisplayPasswordFirst() {
        for(PeripheralInfo p : mPeripheralInfos){
            return p.getPassword();
        }
        return null;
    }

    /**
     * Scans linearly and compares addresses. Returns null when nothing is loaded or no address
     * matches, so removeWithAddress with an unknown address ends in remove(null) and does nothing.
     */
    public PeripheralInfo findWithAddress(String address) {
        if(null != mPeripheralInfos) {
            for (PeripheralInfo peripheralInfo : mPeripheralInfos) {
                if (peripheralInfo.getDeviceAddress().equals(address)) {
                    return peripheralInfo;
                }
            }
        }
        return null;
    }

    public boolean isExistsWithSSID(String ssid) {
        if (null == ssid) {
            return false;
        }

        for (PeripheralInfo peripheralInfo : mPeripheralInfos) {
            if (peripheralInfo.getSSID().equals(ssid)) {
                return true;
            }
        }

        return false;
    }

    public void removeWithAddress(String address) {
        remove(findWithAddress(address));
    }

    /**
     * If a record with the same address is already present, HashSet.add keeps the existing one, so
     * the new SSID and password are not taken. The stored list is still rewritten.
     */
    public void add(PeripheralInfo peripheralInfo) {
        if(null == peripheralInfo) {
            return;
        }

        Log.d(TAG, "Will add: " + peripheralInfo);

        mPeripheralInfos.add(peripheralInfo);
        save();
    }

    public void remove(PeripheralInfo peripheralInfo) {
        if(null == peripheralInfo) {
            return;
        }

        Log.d(TAG, "Will remove: " + peripheralInfo);

        // Writes only when the set actually changed.
        if(mPeripheralInfos.remove(peripheralInfo)) {
            save();
        }
    }

    /**
     * Changing the password does not alter hashCode, which uses only the address, so the record
     * stays findable in the set after the update.
     */
    public void updatePassword(String address, String password){

        if ( 0 < mPeripheralInfos.size() ) {
            PeripheralInfo peripheralInfo = findWithAddress(address);
            if(null != peripheralInfo) {
                peripheralInfo.setPassword(password);
                save();
            }
        }

    }

    /**
     * The set's iteration order decides each record's index in preferences, so a record's index
     * can change from one save to the next.
     */
    private void save() {
        List<PeripheralInfo> peripheralInfosSaved = new ArrayList(mPeripheralInfos.size());

        peripheralInfosSaved.addAll(mPeripheralInfos);

        savePeripheralInfos(peripheralInfosSaved, SharedPreferencesUtil.instance());
    }

    /**
     * Reads the count, then four strings per index, using keys formed by appending the index to
     * each base key. With a count of 2, for example, it reads the address, name, SSID and password
     * keys for 0 and 1.
     */
    private static List<PeripheralInfo> loadPeripheralInfos(SharedPreferencesUtil sharedPreferencesUtil) {

        int size = sharedPreferencesUtil.getInt(Pref.PERIPHERALINFO_SIZE);

        List<PeripheralInfo> peripheralInfos = new ArrayList(size);

        for (int i = 0; i < size; i++) {
            peripheralInfos.add(new PeripheralInfo(
                    sharedPreferencesUtil.getString(Pref.PERIPHERALINFO_DEVICEADDRESS.key() + i),
                    sharedPreferencesUtil.getString(Pref.PERIPHERALINFO_NAME.key() + i),
                    sharedPreferencesUtil.getString(Pref.PERIPHERALINFO_SSID.key() + i),
                    sharedPreferencesUtil.getString(Pref.PERIPHERALINFO_PASSWORD.key() + i)));
        }

        return peripheralInfos;
    }

    private void savePeripheralInfos(List<PeripheralInfo> peripheralInfos, SharedPreferencesUtil sharedPreferencesUtil) {
        if (null == peripheralInfos) {
            return;
        }

        int count = 0;

        // Only the count and the indices below it are written. When the list shrinks from 3 to 2,
        // the keys for index 2 remain in preferences, but loading stops at the count and never
        // reads them.
        sharedPreferencesUtil.set(Pref.PERIPHERALINFO_SIZE, peripheralInfos.size());


        for (PeripheralInfo peripheralInfo : peripheralInfos) {

            sharedPreferencesUtil.set(Pref.PERIPHERALINFO_DEVICEADDRESS.key() + count, peripheralInfo.getDeviceAddress());
            sharedPreferencesUtil.set(Pref.PERIPHERALINFO_NAME.key() + count, peripheralInfo.getName());
            sharedPreferencesUtil.set(Pref.PERIPHERALINFO_SSID.key() + count, peripheralInfo.getSSID());
            sharedPreferencesUtil.set(Pref.PERIPHERALINFO_PASSWORD.key() + count, peripheralInfo.getPassword());

            count++;
        }
    }
}
