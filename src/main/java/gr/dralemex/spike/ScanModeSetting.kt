/*
 * Maps the user's scan-mode choice to an Android ScanSettings mode constant, and only AUTO depends
 * on whether the screen is on.
 */
package gr.dralemex.spike

import android.bluetooth.le.ScanSettings

/** Scan-mode control: auto (screen-on→balanced, off→low-power)
 *  or explicit low-power / balanced / low-latency. */
enum class ScanModeSetting(val label: String) {
    AUTO("Auto"),
    LOW_POWER("Low power"),
    BALANCED("Balanced"),
    LOW_LATENCY("Low latency");

    /**
     * Returns a ScanSettings.SCAN_MODE_* value; screenOn is ignored for the three explicit modes.
     */
    fun resolve(screenOn: Boolean): Int = when (this) {
        LOW_POWER -> ScanSettings.SCAN_MODE_LOW_POWER
        BALANCED -> ScanSettings.SCAN_MODE_BALANCED
        LOW_LATENCY -> ScanSettings.SCAN_MODE_LOW_LATENCY
        AUTO -> if (screenOn) ScanSettings.SCAN_MODE_BALANCED else ScanSettings.SCAN_MODE_LOW_POWER
    }
}
