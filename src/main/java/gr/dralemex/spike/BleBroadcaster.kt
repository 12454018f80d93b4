/*
 * Starts and stops one BLE extended advertising set that carries a single service-data payload,
 * and reports each outcome to onEvent as an event name, the eid hex and a detail string. start
 * always calls stop first, so the callback field holds at most one callback, and that callback is
 * the handle stop passes to stopAdvertisingSet. Success or a failure status arrives later through
 * the callback, while exceptions thrown at start are reported straight away.
 */
package gr.dralemex.spike

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.os.ParcelUuid

/**
 * Advertises one payload as service data in a non-connectable, non-scannable extended
 * advertising set on the LE 1M PHY, and leaves it on the air until told to stop.
 */
class BleBroadcaster(
    private val adapter: BluetoothAdapter,
    private val onEvent: (event: String, eidHex: String, detail: String) -> Unit,
) {
    private var callback: AdvertisingSetCallback? = null

    @SuppressLint("MissingPermission")
    fun start(serviceUuid: ParcelUuid, payload: ByteArray, interval: Int, eidHex: String) {
        // Stopping first matters because overwriting callback would lose the only handle to a set
        // that is still advertising.
        stop()
        // This is null when the adapter cannot advertise, for example when Bluetooth is off.
        val advertiser = adapter.bluetoothLeAdvertiser
        if (advertiser == null) {
            onEvent("adv_failed", eidHex, "no_advertiser(bluetooth_off?)")
            return
        }

        // interval is passed to setInterval unchanged, in 0.625 ms units, so AdvInterval.MEDIUM's
        // 400 gives 250 ms.
        val params = AdvertisingSetParameters.Builder()
            .setLegacyMode(false)                         // extended advertising
            .setConnectable(false)
            .setScannable(false)                          // silent broadcast — no SCAN_RSP turnaround
            .setInterval(interval)
            .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_MEDIUM)
            .setPrimaryPhy(BluetoothDevice.PHY_LE_1M)
            .setSecondaryPhy(BluetoothDevice.PHY_LE_1M)
            .build()

        val data = AdvertiseData.Builder()
            .addServiceData(serviceUuid, payload)
            .setIncludeDeviceName(false)
            .setIncludeTxPowerLevel(false)
            .build()

        val cb = object : AdvertisingSetCallback() {
            override fun onAdvertisingSetStarted(set: AdvertisingSet, txPower: Int, status: Int) {
                if (status == AdvertisingSetCallback.ADVERTISE_SUCCESS) {
                    // The detail records the tx power the controller chose, the payload size in
                    // bytes and the requested interval.
                    onEvent("adv_started", eidHex, "tx_dbm=$txPower;bytes=${payload.size};interval=$interval")
                } else {
                    onEvent("adv_failed", eidHex, "status=$status")
                }
            }
        }
        // The callback is stored before the start call, so stop() can cancel the set even before
        // onAdvertisingSetStarted fires.
        callback = cb

        try {
            advertiser.startAdvertisingSet(params, data, null, null, null, cb)
        } catch (e: RuntimeException) {
            // startAdvertisingSet can throw synchronously rather than reporting via the callback.
            callback = null
            onEvent("adv_failed", eidHex, "exception=${e.javaClass.simpleName}:${e.message}")
        }
    }

    @SuppressLint("MissingPermission")
    fun stop() {
        val cb = callback ?: return
        callback = null
        // runCatching swallows any failure while stopping, for example when Bluetooth was turned
        // off in the meantime.
        runCatching { adapter.bluetoothLeAdvertiser?.stopAdvertisingSet(cb) }
    }
}
