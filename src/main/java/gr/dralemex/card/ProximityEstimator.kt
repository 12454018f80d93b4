/*
 * Keeps one running RSSI estimate per instance: update folds each reading into an exponential
 * average, and bucket maps the current average to a distance band each time it is read.
 */
package gr.dralemex.card

/** Smooths RSSI with an exponential moving average and maps it to a [ProximityBucket]. */
class ProximityEstimator {
    private var smoothed: Double? = null

    val bucket: ProximityBucket
        get() {
            val s = smoothed ?: return ProximityBucket.FAR
            return when {
                s >= IMMEDIATE_DBM -> ProximityBucket.IMMEDIATE
                s >= NEAR_DBM -> ProximityBucket.NEAR
                else -> ProximityBucket.FAR
            }
        }

    fun update(rssi: Int) {
        // The first reading seeds the average, and each later one moves it 30% of the way, so from
        // -70 a reading of -40 gives -61, still NEAR.
        smoothed = smoothed?.let { it + ALPHA * (rssi - it) } ?: rssi.toDouble()
    }

    private companion object {
        const val ALPHA = 0.3
        const val IMMEDIATE_DBM = -60.0
        const val NEAR_DBM = -80.0
    }
}
