/*
 * Runs one LE scan at a time and passes each result's service data under serviceUuid, with its
 * RSSI, to onPayload. Results without that service data are dropped. Start, failure and exception
 * events go to onEvent. start always calls stop first, and the stored callback is the handle stop
 * uses to end the scan.
 */
package gr.dralemex.spike

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.ParcelUuid

/**
 * Scans for service data under [serviceUuid] and hands each raw payload, with its RSSI,
 * to [onPayload].
 */
class BleScanner(
    private val adapter: BluetoothAdapter,
    private val serviceUuid: ParcelUuid,
    private val onPayload: (payload: ByteArray, rssi: Int) -> Unit,
    private val onEvent: (event: String, detail: String) -> Unit,
) {
    private var callback: ScanCallback? = null

    /**
     * @param unfiltered true drops the ScanFilter entirely, scanning everything.
     */
    @SuppressLint("MissingPermission")
    fun start(scanMode: Int, unfiltered: Boolean) {
        stop()
        val scanner = adapter.bluetoothLeScanner
        if (scanner == null) {
            onEvent("scan_failed", "no_scanner(bluetooth_off?)")
            return
        }

        // An empty service-data prefix makes the filter match any payload under the UUID, whatever
        // its content.
        val filters = if (unfiltered) emptyList() else listOf(
            ScanFilter.Builder().setServiceData(serviceUuid, ByteArray(0)).build(),
        )
        // Turning legacy off and allowing every supported PHY lets extended advertisements be
        // reported, and a report delay of 0 delivers each result at once rather than in batches.
        val settings = ScanSettings.Builder()
            .setScanMode(scanMode)
            .setLegacy(false)
            .setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setReportDelay(0L)
            .build()

        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Results without this UUID's service data return here even when unfiltered, so
                // onPayload only sees matching payloads.
                val data = result.scanRecord?.getServiceData(serviceUuid) ?: return
                onPayload(data, result.rssi)
            }

            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                // Batched results are sent one by one through onScanResult, so they take the same
                // extraction path.
                results.forEach { onScanResult(0, it) }
            }

            override fun onScanFailed(errorCode: Int) {
                onEvent("scan_failed", "code=$errorCode")
            }
        }
        callback = cb

        try {
            scanner.startScan(filters, settings, cb)
            // This is reported as soon as startScan returns without throwing, and onScanFailed can
            // still follow later.
            onEvent("scan_started", "mode=$scanMode;unfiltered=$unfiltered")
        } catch (e: RuntimeException) {
            callback = null
            onEvent("scan_failed", "exception=${e.javaClass.simpleName}:${e.message}")
        }
    }

    @SuppressLint("MissingPermission")
    fun stop() {
        val cb = callback ?: return
        callback = null
        // runCatching swallows any failure while stopping, for example when Bluetooth has since
        // been turned off.
        runCatching { adapter.bluetoothLeScanner?.stopScan(cb) }
    }
}
