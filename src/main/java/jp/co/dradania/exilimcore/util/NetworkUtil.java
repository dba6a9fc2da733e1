/*
 * Inspects connectivity and asks the system for a Wi-Fi network through ConnectivityManager.
 * isNetworkAvailable looks only at the active network. requestIfNetwork first confirms that Wi-Fi,
 * or failing that any connected network, is reported, and only then calls requestNetwork. That
 * call files a request for an unrestricted Wi-Fi transport and leaves the outcome to the caller's
 * NetworkCallback. Below Lollipop both request methods do nothing, and requestIfNetwork returns
 * false.
 */
package jp.co.dradania.exilimcore.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

public class NetworkUtil {

	private static final String TAG = NetworkUtil.class.getSimpleName();

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connMgr == null) {
			return false;
		}

		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// Available does not mean connected, so a network that is still connecting already counts
		// as true.
		if (networkInfo == null || !networkInfo.isAvailable()) {
			return false;
		}

		return true;
	}
	
	/**
	 * Compared with NetworkInfo.getTypeName(), which reports Wi-Fi networks with this text.
	 */
	static final String NETWORKINFO_WIFI_TYPE = "WIFI";

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	static NetworkInfo getActiveNetworkInfo(ConnectivityManager connMgr) {
		// Before Lollipop the active network is returned; from Lollipop on, the first network
		// whose type name is Wi-Fi is returned even if another network is active, and null when
		// there is none.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return connMgr.getActiveNetworkInfo();
		}
		NetworkInfo networkInfo = null;
		Network[] networks = connMgr.getAllNetworks();
		if (networks == null) {
			return null;
		}
		for (Network n : networks) {
			networkInfo = connMgr.getNetworkInfo(n);
			if(networkInfo != null 
					&& networkInfo.getTypeName().equals(NetworkUtil.NETWORKINFO_WIFI_TYPE)) {
				return networkInfo;
			}
		}
		return null;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	static boolean requestIfNetwork(Context context, final NetworkCallback callback) {
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return false;
		}

		ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = null;
		// Check the Wi-Fi network first, then any connected network.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			Log.d(TAG, "requestNetwork: NetworkInfo="+networkInfo);
		}

		// If Wi-Fi is missing or unavailable, the first connected network of any type is taken
		// instead.
		if (networkInfo == null || !networkInfo.isAvailable()) {
			Network[] networks = connMgr.getAllNetworks();
			for (Network n : networks){
				NetworkInfo info = connMgr.getNetworkInfo(n);
				Log.d(TAG, "getAllNetworks: NetworkInfo="+info);
				if(info != null && info.isConnected()){
					networkInfo = info;
					break;
				}
			}
		}

		// Returns false without requesting anything when neither lookup found an available
		// network.
		if (networkInfo == null || !networkInfo.isAvailable()) {
			Log.w(TAG, "NetworkInfo is null or not available"+networkInfo);
			return false;
		}
		
		// A true result means only that the request was filed; the network itself arrives later
		// through the callback.
		requestNetwork(context, callback);

		return true;
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	static void requestNetwork(Context context, final NetworkCallback callback) {
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return;
		}

		Log.d(TAG, "Will requestNetwork");

		ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		try {

			// NOT_RESTRICTED together with the Wi-Fi transport asks for an ordinary Wi-Fi network,
			// so a cellular connection does not satisfy the request.
			NetworkRequest request = new NetworkRequest.Builder()
			.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
			.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
			.build();

			connMgr.requestNetwork(request, callback);

		} catch(Exception e){ 
			e.printStackTrace();
		}
	}

}
