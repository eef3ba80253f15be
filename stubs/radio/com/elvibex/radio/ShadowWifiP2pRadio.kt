// Stand-in for the Wi-Fi P2P radio, as a Robolectric shadow. Robolectric's WifiP2pManager shadow
// covers initialize, connect, createGroup, removeGroup, requestGroupInfo and
// requestConnectionInfo; this one adds the calls it leaves out and plays the radio for them and
// no more. Each channel is one phone: it keeps the phone's local services and service requests.
// From discoverServices until its requests are cleared, a phone's TXT listener hears the records
// that the other phones advertise, so that two module instances in one process find each other.
package com.elvibex.radio

import android.content.Context
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiP2pManager

@Implements(WifiP2pManager::class)
class ShadowWifiP2pRadio : ShadowWifiP2pManager() {
  class Phone(val device: WifiP2pDevice) {
    val services = mutableListOf<WifiP2pServiceInfo>()
    val requests = mutableListOf<WifiP2pServiceRequest>()
    var txtListener: WifiP2pManager.DnsSdTxtRecordListener? = null

    /** From discoverServices until its requests are cleared. */
    var discovering = false
  }

  private val handler = Handler(Looper.getMainLooper())

  /** Phones by channel, in the order that their channels were made. */
  val phones = linkedMapOf<WifiP2pManager.Channel, Phone>()

  /** Each connect's config, in order. */
  val connects = mutableListOf<WifiP2pConfig>()

  private fun phone(ch: WifiP2pManager.Channel) = phones.getValue(ch)

  @Implementation
  override fun initialize(
    context: Context,
    looper: Looper,
    listener: WifiP2pManager.ChannelListener?,
  ): WifiP2pManager.Channel {
    val ch = super.initialize(context, looper, listener)
    val n = phones.size + 1
    phones[ch] = Phone(
      WifiP2pDevice().apply {
        deviceAddress = "02:00:00:00:00:%02x".format(n)
        deviceName = "Phone $n"
      },
    )
    return ch
  }

  @Implementation
  override fun connect(ch: WifiP2pManager.Channel, config: WifiP2pConfig, listener: WifiP2pManager.ActionListener?) {
    connects += config
    super.connect(ch, config, listener)
  }

  @Implementation
  protected fun discoverPeers(ch: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) = answer(listener)

  @Implementation
  protected fun stopPeerDiscovery(ch: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) = answer(listener)

  @Implementation
  protected fun cancelConnect(ch: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) = answer(listener)

  @Implementation
  protected fun addLocalService(
    ch: WifiP2pManager.Channel,
    info: WifiP2pServiceInfo,
    listener: WifiP2pManager.ActionListener?,
  ) {
    val me = phone(ch)
    me.services += info
    answer(listener)
    for (other in phones.values.filter { it.discovering && it !== me }) deliver(info, me, other)
  }

  @Implementation
  protected fun clearLocalServices(ch: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) {
    phone(ch).services.clear()
    answer(listener)
  }

  @Implementation
  protected fun setDnsSdResponseListeners(
    ch: WifiP2pManager.Channel,
    servListener: WifiP2pManager.DnsSdServiceResponseListener?,
    txtListener: WifiP2pManager.DnsSdTxtRecordListener?,
  ) {
    phone(ch).txtListener = txtListener
  }

  @Implementation
  protected fun addServiceRequest(
    ch: WifiP2pManager.Channel,
    req: WifiP2pServiceRequest,
    listener: WifiP2pManager.ActionListener?,
  ) {
    phone(ch).requests += req
    answer(listener)
  }

  @Implementation
  protected fun clearServiceRequests(ch: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) {
    phone(ch).requests.clear()
    phone(ch).discovering = false
    answer(listener)
  }

  @Implementation
  protected fun discoverServices(ch: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) {
    val me = phone(ch)
    if (me.requests.isEmpty()) return answer(listener, WifiP2pManager.NO_SERVICE_REQUESTS)
    answer(listener)
    me.discovering = true
    for (other in phones.values.filter { it !== me }) other.services.forEach { deliver(it, other, me) }
  }

  /** [to] hears the TXT record of [from]'s service. */
  private fun deliver(service: WifiP2pServiceInfo, from: Phone, to: Phone) {
    val (name, txt) = txtRecord(service) ?: return
    handler.post { to.txtListener?.onDnsSdTxtRecordAvailable(name, txt, from.device) }
  }

  private fun answer(listener: WifiP2pManager.ActionListener?, failure: Int? = null) {
    if (listener == null) return
    handler.post { if (failure == null) listener.onSuccess() else listener.onFailure(failure) }
  }

  /** The DNS-SD TXT record of a service, read back from the queries that it answers. */
  private fun txtRecord(service: WifiP2pServiceInfo): Pair<String, Map<String, String>>? {
    // Each query is "bonjour <name, type, version> <record>"; a TXT query ends in type 0x0010,
    // version 1.
    val (_, query, data) = service.supplicantQueryList.firstOrNull { it.split(" ")[1].endsWith("001001") }
      ?.split(" ") ?: return null
    val txt = linkedMapOf<String, String>()
    val record = hex(data)
    var i = 0
    while (i < record.size && record[i] > 0) {
      val entry = String(record, i + 1, record[i].toInt())
      txt[entry.substringBefore('=')] = entry.substringAfter('=', "")
      i += 1 + record[i]
    }
    return dnsName(hex(query)) to txt
  }

  private fun dnsName(bytes: ByteArray): String {
    val name = StringBuilder()
    var i = 0
    while (bytes[i] > 0) {
      name.append(String(bytes, i + 1, bytes[i].toInt())).append('.')
      i += 1 + bytes[i]
    }
    // Android compresses these suffixes to pointers into a fixed packet.
    if (bytes[i] != 0.toByte()) name.append(mapOf(0x0c to "_tcp.local.", 0x11 to "local.", 0x1c to "_udp.local.")[bytes[i + 1].toInt()])
    return name.toString()
  }

  private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
}
