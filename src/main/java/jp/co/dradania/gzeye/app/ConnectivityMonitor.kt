/*
 * Turns Android Wi-Fi network callbacks into a single connected or disconnected broadcast on a
 * caller-chosen action, carrying an "IS_CONNECTED" extra. start registers the given receiver for
 * that action and a callback for unrestricted Wi-Fi. Callback events funnel through overloads of
 * updateNetworkState into sendBroadcastIf. sendBroadcastIf uses wasConnected and isFirst so that
 * only the first state after start and later changes are sent. stop undoes both registrations.
 * Exceptions in start and stop are logged and swallowed.
 */
package jp.co.dradania.gzeye.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log

import jp.co.dradania.exilimcore.util.WiFiUtil

class ConnectivityMonitor constructor(private val context: Context, private val action: String, private val broadcastReceiver: BroadcastReceiver) {

    /**
     * Last state sent, so repeated events with the same state send nothing.
     */
    private var wasConnected = false
    private val connectivityMgr: ConnectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val callback: ConnectivityManager.NetworkCallback = ConnectivityMonitorCallback()
    /**
     * Forces the first state after start to be sent even if it equals wasConnected; start resets
     * it to true.
     */
    private var isFirst = true

    enum class MessageType {
        Available,
        CapabilitiesChanged,
        LinkPropertiesChanged,
        Losing,
        Lost,
        Unavailable
    }

    fun start() {
        try {
            Log.d(TAG, "start")
            isFirst = true
            // The receiver is registered before the callback, so it is in place for the first
            // broadcast this monitor sends.
            context.registerReceiver(broadcastReceiver, IntentFilter(action))
            connectivityMgr.registerNetworkCallback(defaultRequest(NetworkRequest.Builder()), callback)
            // If there is no current Wi-Fi connection, false is sent at once. Without this,
            // listeners would get no initial state unless a callback event arrived.
            if (WiFiUtil.getNetworkConnected(context.applicationContext, true) == null) {
                sendBroadcastIf(false)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in start: ", e)
        }
    }

    fun stop() {
        try {
            Log.d(TAG, "stop")
            context.unregisterReceiver(broadcastReceiver)
            connectivityMgr.unregisterNetworkCallback(callback)
        } catch (e: Exception) {
            Log.w(TAG, "Exception caught in stop: ", e)
        }
    }

    /**
     * Each event is forwarded to the updateNetworkState overload that matches its arguments. Only
     * Available, Lost and Unavailable can lead to a broadcast; the other events are only logged.
     */
    private inner class ConnectivityMonitorCallback : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            updateNetworkState(MessageType.Available, network)
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            updateNetworkState(MessageType.CapabilitiesChanged, network, networkCapabilities)
        }

        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties)
            updateNetworkState(MessageType.LinkPropertiesChanged, network, linkProperties)
        }

        override fun onLosing(network: Network, maxMsToLive: Int) {
            super.onLosing(network, maxMsToLive)
            updateNetworkState(MessageType.Losing, network, maxMsToLive)
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            updateNetworkState(MessageType.Lost, network)
        }

        override fun onUnavailable() {
            super.onUnavailable()
            updateNetworkState(MessageType.Unavailable)
        }
    }

    /**
     * The connected flag comes from getNetworkInfo for this network. For example, onLost with info
     * still present sends that info's isConnected. onLost with null info sends false. onAvailable
     * with null info sends nothing.
     */
    private fun updateNetworkState(message: MessageType, network: Network) {
        Log.v(TAG, "$message: $network")
        val networkInfo = connectivityMgr.getNetworkInfo(network)
        if (networkInfo != null) {
            Log.d(TAG, "isConnected: ${networkInfo.isConnected}")
            sendBroadcastIf(networkInfo.isConnected)
        } else if (message == MessageType.Lost) {
            sendBroadcastIf(false)
        }
    }

    /**
     * Only Unavailable counts as a disconnect here.
     */
    private fun updateNetworkState(message: MessageType) {
        Log.v(TAG, "updateNetworkState($message)")
        if (message == MessageType.Unavailable) {
            sendBroadcastIf(false)
        }
    }

    private fun updateNetworkState(message: MessageType, network: Network, networkCapabilities: NetworkCapabilities) {
        Log.v(TAG, "$message: $network, $networkCapabilities")
    }

    private fun updateNetworkState(message: MessageType, network: Network, linkProperties: LinkProperties) {
        Log.v(TAG, "$message: $network, $linkProperties")
    }

    private fun updateNetworkState(message: MessageType, network: Network, maxMsToLive: Int) {
        Log.v(TAG, "$message: $network, $maxMsToLive")
    }

    /**
     * Example after start: true is sent because isFirst is set; a second true is dropped because
     * it matches wasConnected; a later false is sent.
     */
    private fun sendBroadcastIf(isConnected: Boolean) {
        if (wasConnected != isConnected || isFirst) {
            isFirst = false
            wasConnected = isConnected
            sendBroadcast(isConnected)
        }
    }

    /**
     * The receivers in this codebase read the same "IS_CONNECTED" key and treat a missing extra as
     * false.
     */
    private fun sendBroadcast(isConnected: Boolean) {
        Log.i(TAG, "Will broadcast connected=$isConnected")
        val intent = Intent(action)
        intent.putExtra("IS_CONNECTED", isConnected)
        context.sendBroadcast(intent)
    }

    // Watches unrestricted Wi-Fi networks only
    private fun defaultRequest(builder: NetworkRequest.Builder): NetworkRequest {
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
        return builder.build()
    }

    companion object {
        private val TAG = ConnectivityMonitor::class.java.simpleName
    }
}
