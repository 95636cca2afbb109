// Stand-in for a Flutter connectivity plugin's mapping: a network's transports as connection-type names.
package common

import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.*

object NetworkTypes {
    private val names = linkedMapOf(
        TRANSPORT_WIFI to "wifi", TRANSPORT_ETHERNET to "ethernet", TRANSPORT_VPN to "vpn",
        TRANSPORT_CELLULAR to "mobile", TRANSPORT_BLUETOOTH to "bluetooth",
    )

    /** "none" without a network that has internet; "other" when none of its transports is named. */
    fun fromCapabilities(caps: NetworkCapabilities?): ArrayList<String> {
        if (caps == null || !caps.hasCapability(NET_CAPABILITY_INTERNET)) return arrayListOf("none")
        val types = ArrayList(names.filterKeys { caps.hasTransport(it) }.values)
        if (types.isEmpty()) types.add("other")
        return types
    }
}
