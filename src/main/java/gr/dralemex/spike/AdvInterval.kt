package gr.dralemex.spike

/** Advertising intervals, in 0.625 ms units. */
enum class AdvInterval(val label: String, val value: Int) {
    /**
     * Each value is in 0.625 ms units: 160 × 0.625 = 100 ms, 400 gives 250 ms, 1600 gives 1 s.
     */
    FAST("100 ms", 160),
    MEDIUM("250 ms", 400),
    SLOW("1 s", 1600),
}
