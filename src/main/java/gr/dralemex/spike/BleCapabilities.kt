/*
 * Captures the adapter's LE feature flags in one immutable value and renders them as a
 * semicolon-separated key=value string for logs.
 */
package gr.dralemex.spike

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter

/**
 * Snapshot of what this device's radio can actually do.
 */
data class BleCapabilities(
    val enabled: Boolean,
    val extendedAdvertising: Boolean,
    val maxAdvertisingDataLength: Int,
    val codedPhy: Boolean,
    val le2mPhy: Boolean,
    val offloadedFiltering: Boolean,
) {
    /**
     * The keys come in a fixed order, so a null adapter gives
     * "ext_adv=false;max_adv_len=0;coded_phy=false;le2m=false;offload_filter=false".
     */
    fun summary(): String =
        "ext_adv=$extendedAdvertising;max_adv_len=$maxAdvertisingDataLength;" +
            "coded_phy=$codedPhy;le2m=$le2mPhy;offload_filter=$offloadedFiltering"

    companion object {
        @SuppressLint("MissingPermission")
        fun of(adapter: BluetoothAdapter?): BleCapabilities {
            // A null adapter gives false for every flag and 0 for the length, so no null check is
            // needed first.
            return BleCapabilities(
                enabled = adapter?.isEnabled == true,
                extendedAdvertising = adapter?.isLeExtendedAdvertisingSupported == true,
                maxAdvertisingDataLength = adapter?.leMaximumAdvertisingDataLength ?: 0,
                codedPhy = adapter?.isLeCodedPhySupported == true,
                le2mPhy = adapter?.isLe2MPhySupported == true,
                offloadedFiltering = adapter?.isOffloadedFilteringSupported == true,
            )
        }
    }
}
