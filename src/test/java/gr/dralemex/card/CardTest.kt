/*
 * Unit tests for the card package that run without Android. They cover encode and decode round
 * trips, the decode rejections, UTF-8 clamping of taglines, event-tag matching across hours and
 * the smoothing in ProximityEstimator. Keys come from real X25519 generation, so every run uses
 * fresh keys.
 */
package gr.dralemex.card

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.SecureRandom

class CardTest {
    private val random = SecureRandom()
    private val hour = 3_600_000L

    /**
     * Tags the card for the hour of now when a secret is given and sets relayHint to 4 in that
     * case, 0 otherwise.
     */
    private fun card(secret: ByteArray?, now: Long, tagline: String = "hi"): DiscoveryCard {
        val keys = EphemeralKeyPair.generate(now, random)
        val tag = secret?.let { EventTag.compute(it, EventTag.epochOf(now), keys.publicKey) }
        return DiscoveryCard(if (tag != null) 4 else 0, keys.publicKey, 123456789, tag, tagline)
    }

    @Test
    fun cardRoundTripsWithAndWithoutTag() {
        val keys = EphemeralKeyPair.generate(0, random)
        // A non-ASCII tagline and a negative avatarSeed check that UTF-8 and the signed 4-byte
        // field both survive the trip.
        val tagged = DiscoveryCard(4, keys.publicKey, -7, ByteArray(8) { it.toByte() }, "Καλημέρα ☕")
        val back = DiscoveryCard.decode(tagged.encode())
        assertEquals(4, back.relayHint)
        assertArrayEquals(keys.publicKey, back.public)
        assertEquals(-7, back.avatarSeed)
        assertArrayEquals(ByteArray(8) { it.toByte() }, back.eventTag)
        assertEquals("Καλημέρα ☕", back.tagline)
        assertEquals(Eid.hex(keys.eid), Eid.hex(back.eid))

        val plain = DiscoveryCard.decode(DiscoveryCard(0, keys.publicKey, 1, null, "").encode())
        assertNull(plain.eventTag)
        assertEquals("", plain.tagline)
    }

    @Test
    fun decodeRejectsMalformedPayloads() {
        val good = card(EventTag.secretFromCode("x"), 0).encode()
        // The four cases are: 38 bytes, one short of the header; byte 0 set to 2, a wrong version;
        // byte 38 set to 5, an illegal tag length; and 42 bytes, which leaves only 3 of the 8 tag
        // bytes.
        assertThrows(CardFormatException::class.java) { DiscoveryCard.decode(good.copyOf(38)) }
        assertThrows(CardFormatException::class.java) { DiscoveryCard.decode(good.copyOf().also { it[0] = 2 }) }
        assertThrows(CardFormatException::class.java) { DiscoveryCard.decode(good.copyOf().also { it[38] = 5 }) }
        assertThrows(CardFormatException::class.java) { DiscoveryCard.decode(good.copyOf(42)) }
    }

    @Test
    fun taglineIsCutWithoutSplittingACharacter() {
        val clamped = DiscoveryCard.clampTagline("a".repeat(59) + "é")
        assertEquals("a".repeat(59), clamped)
        // Each é is 2 UTF-8 bytes, so 30 of them fill the 60-byte limit exactly.
        assertEquals("é".repeat(30), DiscoveryCard.clampTagline("é".repeat(40)))
        assertEquals("short", DiscoveryCard.clampTagline("short"))
    }

    @Test
    fun eventTagMatchesTheSameCodeInItsHourAndTheNext() {
        val secret = EventTag.secretFromCode(" party ")
        // The card is made 5 ms into hour 10. It matches in hour 10 and hour 11 but not in hour
        // 12, and the code is trimmed, so " party " and "party" give the same secret.
        val made = card(secret, 10 * hour + 5)
        assertTrue(EventTag.matches(EventTag.secretFromCode("party"), made, 10 * hour + 10))
        assertTrue(EventTag.matches(secret, made, 11 * hour + 10))
        assertFalse(EventTag.matches(secret, made, 12 * hour + 10))
        assertFalse(EventTag.matches(EventTag.secretFromCode("other"), made, 10 * hour + 10))
        assertFalse(EventTag.matches(secret, card(null, 10 * hour), 10 * hour))
    }

    @Test
    fun estimatorFollowsRssiButNotOneOutlier() {
        val estimator = ProximityEstimator()
        // Repeated -70 keeps the average at -70, and one -40 only lifts it to -61, still NEAR. Ten
        // readings of -45 then take it close to -45, and ten of -95 take it to about -94, which is
        // FAR.
        repeat(5) { estimator.update(-70) }
        assertEquals(ProximityBucket.NEAR, estimator.bucket)
        estimator.update(-40)
        assertEquals(ProximityBucket.NEAR, estimator.bucket)
        repeat(10) { estimator.update(-45) }
        assertEquals(ProximityBucket.IMMEDIATE, estimator.bucket)
        repeat(10) { estimator.update(-95) }
        assertEquals(ProximityBucket.FAR, estimator.bucket)
    }
}
