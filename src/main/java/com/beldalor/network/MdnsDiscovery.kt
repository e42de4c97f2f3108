/*
 * Advertises this device on the local network through Android's DNS-SD service under a per-device
 * name, and browses for other devices offering the same service type, publishing what it finds as
 * a name-sorted StateFlow of peers. start takes a multicast lock, registers, then begins
 * discovery; stop unregisters, stops discovery, releases the lock and empties the peer list.
 * rescan restarts only discovery. Each found service becomes a peer either straight from its "ip"
 * attribute or after a resolve, and both paths end in addPeer, which keys peers by IP address.
 */
package com.beldalor.network

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import com.beldalor.util.MeshLog
import com.beldalor.util.NetworkInfo
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Charsets
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * localIp is called each time it is needed, so a changed address is seen on the next build or
 * lookup. port is both the advertised port and the fallback for peers that report a port of zero
 * or less.
 */
class MdnsDiscovery(
    context: Context,
    private val localIp: () -> String,
    private val port: Int = 9090,
) {
    private val appContext = context.applicationContext
    private val serviceType = "_beldalor._tcp."
    private val nsdManager = appContext.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    /**
     * Computed once at construction; discovery compares found names against it to skip this
     * device's own advertisement.
     */
    private val serviceName = buildServiceName()

    private var multicastLock: WifiManager.MulticastLock? = null
    private var registrationListener: NsdManager.RegistrationListener? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    /**
     * Makes repeated start or stop calls no-ops; rescan does not consult it.
     */
    private var isRunning = false

    /**
     * Keyed by IP, so two services seen at the same address collapse into whichever was added
     * last.
     */
    private val peerMap = ConcurrentHashMap<String, DiscoveredPeer>()
    private val _peers = MutableStateFlow<List<DiscoveredPeer>>(emptyList())
    val peers: StateFlow<List<DiscoveredPeer>> = _peers.asStateFlow()

    fun start() {
        if (isRunning) return
        isRunning = true
        acquireMulticastLock()
        MeshLog.i("mDNS: start (service=$serviceName)")
        registerService()
        discoverServices()
    }

    fun stop() {
        if (!isRunning) return
        isRunning = false
        MeshLog.i("mDNS: stop")
        unregisterService()
        stopDiscovery()
        releaseMulticastLock()
        peerMap.clear()
        _peers.value = emptyList()
    }

    /**
     * Leaves registration and the multicast lock untouched; the list is emptied so it refills only
     * from services found by the new discovery.
     */
    fun rescan() {
        MeshLog.i("mDNS: rescan")
        stopDiscovery()
        peerMap.clear()
        _peers.value = emptyList()
        discoverServices()
    }

    private fun buildServiceName(): String {
        // Strips every non-alphanumeric character and keeps at most 16, e.g. "Pixel 7 Pro" becomes
        // "Pixel7Pro".
        val model = Build.MODEL.replace(Regex("[^a-zA-Z0-9]"), "").take(16)
        // Masking with 0xFFFF keeps the low 16 bits, giving one to four hex digits with no zero
        // padding, e.g. 0x0a3f prints as "a3f".
        val hash = (Build.ID + Build.DEVICE).hashCode().and(0xFFFF).toString(16)
        return "BeldaLor-$model-$hash"
    }

    private fun matchesServiceType(type: String?): Boolean {
        if (type.isNullOrBlank()) return false
        // A substring test, so the type matches whether or not it carries the trailing dot.
        return type.contains("_beldalor._tcp")
    }

    private fun buildServiceInfo(): NsdServiceInfo {
        val ip = localIp()
        // On API 34 and above the Builder is tried first; any reflection failure is logged and
        // falls through to the plain object below, which has no "ip" attribute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // NsdServiceInfo.Builder is reached via reflection so the attribute can carry the local IP
            try {
                val cls = Class.forName("android.net.nsd.NsdServiceInfo\$Builder")
                val ctor = cls.getConstructor(String::class.java, String::class.java)
                val instance = ctor.newInstance(serviceName, serviceType)
                cls.getMethod("setPort", Int::class.javaPrimitiveType).invoke(instance, port)
                // The attribute is added only for a usable LAN address, and a failure to set it is
                // ignored so the service is still built and registered.
                if (NetworkInfo.isUsableLanIp(ip)) {
                    try {
                        cls.getMethod("setAttribute", String::class.java, String::class.java)
                            .invoke(instance, "ip", ip)
                    } catch (_: Exception) {
                    }
                }
                return cls.getMethod("build").invoke(instance) as NsdServiceInfo
            } catch (e: Exception) {
                MeshLog.e("mDNS: Builder reflection failed", e)
            }
        }
        return NsdServiceInfo().apply {
            serviceName = this@MdnsDiscovery.serviceName
            serviceType = this@MdnsDiscovery.serviceType
            port = this@MdnsDiscovery.port
        }
    }

    private fun acquireMulticastLock() {
        try {
            val lock = wifiManager.createMulticastLock("BeldaLor_mDNS")
            // With reference counting each acquire needs one release; the isRunning guard in start
            // keeps it to one acquire per start.
            lock.setReferenceCounted(true)
            lock.acquire()
            multicastLock = lock
            MeshLog.d("mDNS: multicast lock acquired")
        } catch (e: Exception) {
            MeshLog.w("mDNS: multicast lock failed", e)
        }
    }

    private fun releaseMulticastLock() {
        try {
            // The field is cleared afterwards even if the release threw, so a later start creates
            // a fresh lock.
            if (multicastLock?.isHeld == true) {
                multicastLock?.release()
            }
        } catch (e: Exception) {
            MeshLog.w("mDNS: multicast lock release failed", e)
        }
        multicastLock = null
    }

    private fun registerService() {
        try {
            val info = buildServiceInfo()
            // Kept in a field because unregisterService must pass this same listener instance back
            // to NsdManager.
            registrationListener = object : NsdManager.RegistrationListener {
                override fun onServiceRegistered(info: NsdServiceInfo) {
                    MeshLog.i("mDNS: registered ${info.serviceName}")
                }

                override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                    MeshLog.e("mDNS: registration failed code=$errorCode")
                }

                override fun onServiceUnregistered(info: NsdServiceInfo) {
                    MeshLog.d("mDNS: unregistered ${info.serviceName}")
                }

                override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                    MeshLog.w("mDNS: unregistration failed code=$errorCode")
                }
            }
            // Registration completes asynchronously; success or failure is only logged through the
            // listener.
            @Suppress("DEPRECATION")
            nsdManager.registerService(info, NsdManager.PROTOCOL_DNS_SD, registrationListener)
        } catch (e: Exception) {
            MeshLog.e("mDNS: register error", e)
        }
    }

    private fun unregisterService() {
        registrationListener?.let { listener ->
            try {
                nsdManager.unregisterService(listener)
            } catch (e: Exception) {
                MeshLog.w("mDNS: unregister error", e)
            }
        }
        registrationListener = null
    }

    private fun discoverServices() {
        try {
            discoveryListener = object : NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(type: String) {
                    MeshLog.d("mDNS: discovery started for $type")
                }

                override fun onDiscoveryStopped(type: String) {
                    MeshLog.d("mDNS: discovery stopped")
                }

                override fun onStartDiscoveryFailed(type: String, errorCode: Int) {
                    MeshLog.e("mDNS: start discovery failed code=$errorCode")
                }

                override fun onStopDiscoveryFailed(type: String, errorCode: Int) {
                    MeshLog.w("mDNS: stop discovery failed code=$errorCode")
                }

                override fun onServiceFound(info: NsdServiceInfo) {
                    val type = info.serviceType
                    MeshLog.d("mDNS: found name=${info.serviceName} type=$type")
                    if (!matchesServiceType(type)) return
                    // Skips this device's own advertisement by its service name.
                    if (info.serviceName == serviceName) return

                    val attrIp = readIpAttribute(info)
                    // When the advertisement carries an IP other than this device's, the peer is
                    // added without a resolve; a missing attribute, or one equal to the local IP,
                    // falls through to resolveService.
                    if (attrIp != null && attrIp != localIp()) {
                        // A reported port of 0 falls back to the configured port, e.g. 9090.
                        addPeer(info.serviceName, attrIp, info.port.takeIf { it > 0 } ?: port)
                        return
                    }
                    resolveService(info)
                }

                override fun onServiceLost(info: NsdServiceInfo) {
                    MeshLog.i("mDNS: lost ${info.serviceName}")
                    // Removes by name, scanning every IP key, since the map is not keyed by name.
                    peerMap.entries.removeIf { it.value.name == info.serviceName }
                    _peers.value = peerMap.values.sortedBy { it.name }
                }
            }
            @Suppress("DEPRECATION")
            nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
        } catch (e: Exception) {
            MeshLog.e("mDNS: discover error", e)
        }
    }

    private fun readIpAttribute(info: NsdServiceInfo): String? {
        return try {
            // Attribute values are raw bytes; a missing map, a missing key or a decoding error all
            // yield null.
            val attrs = info.attributes ?: return null
            val raw = attrs["ip"] ?: return null
            String(raw, Charsets.UTF_8)
        } catch (_: Exception) {
            null
        }
    }

    private fun resolveService(info: NsdServiceInfo) {
        try {
            @Suppress("DEPRECATION")
            nsdManager.resolveService(
                info,
                object : NsdManager.ResolveListener {
                    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                        MeshLog.w("mDNS: resolve failed ${serviceInfo.serviceName} code=$errorCode")
                    }

                    override fun onServiceResolved(resolved: NsdServiceInfo) {
                        // Prefers the resolved host address, then the "ip" attribute; with
                        // neither, the service is dropped.
                        val ip = resolved.host?.hostAddress
                            ?: readIpAttribute(resolved)
                            ?: return
                        // Catches this device when its advertisement was not filtered earlier by
                        // name or attribute.
                        if (ip == localIp()) {
                            MeshLog.d("mDNS: skip own device $ip")
                            return
                        }
                        val resolvedPort = resolved.port.takeIf { it > 0 } ?: port
                        addPeer(resolved.serviceName, ip, resolvedPort)
                    }
                },
            )
        } catch (e: Exception) {
            MeshLog.e("mDNS: resolve error", e)
        }
    }

    private fun addPeer(name: String, ip: String, peerPort: Int) {
        val peer = DiscoveredPeer(name = name, ipAddress = ip, port = peerPort)
        MeshLog.i("mDNS: peer ${peer.name} -> ${peer.ipAddress}:${peer.port}")
        // A later service at the same IP replaces the earlier entry.
        peerMap[ip] = peer
        // Publishes a new list sorted by name, so observers see every peer sorted by name.
        _peers.value = peerMap.values.sortedBy { it.name }
    }

    private fun stopDiscovery() {
        // The listener reference is dropped afterwards even on failure, so a second stop does
        // nothing.
        discoveryListener?.let { listener ->
            try {
                nsdManager.stopServiceDiscovery(listener)
            } catch (e: Exception) {
                MeshLog.w("mDNS: stop discovery error", e)
            }
        }
        discoveryListener = null
    }
}
