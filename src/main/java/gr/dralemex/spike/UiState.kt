/*
 * Immutable snapshot of what the screen shows: running and advertising flags, own card and eid
 * hex, next rotation time, last error and peers.
 */
package gr.dralemex.spike

import gr.dralemex.card.DiscoveryCard

data class UiState(
    val running: Boolean = false,
    val advertising: Boolean = false,
    val myCard: DiscoveryCard? = null,
    val myEidHex: String? = null,
    val nextRotationAt: Long = 0,
    val lastError: String? = null,
    val peers: List<Peer> = emptyList(),
    /** Path of the current run's CSV log. */
    val logFile: String? = null,
)
