package gr.dralemex.card

/** Rough distance, nearest first. */
enum class ProximityBucket { IMMEDIATE, NEAR, FAR }
