// Stand-in for the Bluetooth radio, as a Robolectric shadow: Robolectric's BluetoothGattServer
// shadow leaves out the notify call that returns a status code. This one plays the device for
// that call and no more: a connected central receives the value, and the value is kept for the
// example and the tests to read.
package com.elvibex.radio

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothStatusCodes
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothGattServer

@Implements(BluetoothGattServer::class)
class ShadowGattServerRadio : ShadowBluetoothGattServer() {
  @RealObject lateinit var server: BluetoothGattServer

  /** What each central received, by its address, in order. */
  val notified = mutableListOf<Pair<String, ByteArray>>()

  @Implementation(minSdk = 33)
  protected fun notifyCharacteristicChanged(
    device: BluetoothDevice,
    characteristic: BluetoothGattCharacteristic,
    confirm: Boolean,
    value: ByteArray,
  ): Int {
    if (!isConnectedToDevice(device)) return BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED
    notified += device.address to value.copyOf()
    return BluetoothStatusCodes.SUCCESS
  }

  init {
    latest = this
  }

  companion object {
    /** The GATT server opened last. */
    var latest: ShadowGattServerRadio? = null
  }
}
