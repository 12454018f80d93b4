package gr.dralemex.card

import java.nio.ByteBuffer
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * A tag that only phones given the same event code can recognise: an HMAC of the hour and the
 * card's public key, keyed by the code's hash.
 */
object EventTag {
    const val SIZE = 8
    private const val EPOCH_MS = 3_600_000L

    fun secretFromCode(code: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(code.trim().toByteArray(Charsets.UTF_8))

    /** The hour number of [now]. */
    fun epochOf(now: Long): Long = now / EPOCH_MS

    fun compute(secret: ByteArray, epoch: Long, publicKey: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret, "HmacSHA256"))
        mac.update(ByteBuffer.allocate(8).putLong(epoch).array())
        return mac.doFinal(publicKey).copyOf(SIZE)
    }

    /** A card made in the previous hour still matches, since it can outlive its hour. */
    fun matches(secret: ByteArray, card: DiscoveryCard, now: Long): Boolean {
        val tag = card.eventTag ?: return false
        val epoch = epochOf(now)
        return listOf(epoch, epoch - 1).any { MessageDigest.isEqual(tag, compute(secret, it, card.public)) }
    }
}
