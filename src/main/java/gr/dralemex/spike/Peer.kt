package gr.dralemex.spike

import gr.dralemex.card.DiscoveryCard
import gr.dralemex.card.ProximityBucket

/** One neighbor, keyed by its eid. */
data class Peer(
    val eidHex: String,
    val card: DiscoveryCard,
    val firstHeardAt: Long,
    val lastHeardAt: Long,
    val sightings: Int,
    val lastRssi: Int,
    val bucket: ProximityBucket,
    val atMyEvent: Boolean,
)
