package gr.dralemex.card

import java.security.MessageDigest

/** An EID names a card: the first 8 bytes of the SHA-256 of its public key. */
object Eid {
    const val SIZE = 8

    fun of(publicKey: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(publicKey).copyOf(SIZE)

    /** Lowercase hex, two characters a byte. */
    fun hex(eid: ByteArray): String = eid.joinToString("") { "%02x".format(it) }
}
