package gr.dralemex.card

import java.security.KeyPairGenerator
import java.security.SecureRandom

/** An X25519 key pair that lives for one card. */
class EphemeralKeyPair private constructor(
    val createdAt: Long,
    /** Raw 32-byte public key. */
    val publicKey: ByteArray,
    private val privateKey: ByteArray,
) {
    val eid: ByteArray = Eid.of(publicKey)

    /** Overwrites the private key material with zeros. */
    fun destroy() = privateKey.fill(0)

    companion object {
        private const val KEY_SIZE = 32

        fun generate(now: Long, random: SecureRandom): EphemeralKeyPair {
            val generator = KeyPairGenerator.getInstance("X25519")
            generator.initialize(255, random)
            val pair = generator.generateKeyPair()
            // The X.509 encoding of an X25519 key ends with its raw 32 bytes.
            val encoded = pair.public.encoded
            return EphemeralKeyPair(now, encoded.copyOfRange(encoded.size - KEY_SIZE, encoded.size), pair.private.encoded)
        }
    }
}
