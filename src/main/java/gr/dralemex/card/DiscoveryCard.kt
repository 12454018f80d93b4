/*
 * Defines the card a phone advertises and its byte format. encode lays out a fixed 39-byte header,
 * an optional 8-byte event tag and a UTF-8 tagline. decode reverses this and rejects short,
 * wrong-version or badly tagged payloads with CardFormatException. clampTagline cuts a tagline to
 * the byte budget; neither the constructor nor encode applies that limit itself.
 */
package gr.dralemex.card

import java.nio.ByteBuffer

/**
 * The card a phone advertises. Wire format, big-endian: version (1), relayHint, 32-byte public
 * key, 4-byte avatarSeed, tag length (0 or 8) and tag, then the tagline in UTF-8 to the end.
 */
class DiscoveryCard(
    val relayHint: Int,
    val public: ByteArray,
    val avatarSeed: Int,
    val eventTag: ByteArray?,
    val tagline: String,
) {
    /**
     * Derived from the key once, at construction, so a decoded card has the same EID as the card
     * it was encoded from.
     */
    val eid: ByteArray = Eid.of(public)

    /**
     * Writes the fields in the order decode reads them. ByteBuffer is big-endian by default, so
     * avatarSeed goes high byte first.
     */
    fun encode(): ByteArray {
        // A null tag is written as length 0, which decode turns back into null.
        val tag = eventTag ?: ByteArray(0)
        val text = tagline.toByteArray(Charsets.UTF_8)
        // The buffer is sized exactly, so array() returns the whole payload. A card with an 8-byte
        // tag and tagline "hi" is 39 + 8 + 2 = 49 bytes.
        return ByteBuffer.allocate(HEADER_SIZE + tag.size + text.size)
            .put(VERSION.toByte())
            .put(relayHint.toByte())
            .put(public)
            .putInt(avatarSeed)
            .put(tag.size.toByte())
            .put(tag)
            .put(text)
            .array()
    }

    companion object {
        private const val VERSION = 1
        private const val KEY_SIZE = 32
        /**
         * Version, relayHint, key, avatarSeed and tag length come to 39 bytes before any tag, so
         * the tag length sits at offset 38.
         */
        private const val HEADER_SIZE = 1 + 1 + KEY_SIZE + 4 + 1

        /** Keeps every card within one extended advertisement. */
        const val TAGLINE_MAX_BYTES = 60

        /**
         * Reads the fields in encode's order and throws a CardFormatException that names the first
         * check to fail.
         */
        fun decode(bytes: ByteArray): DiscoveryCard {
            // A payload shorter than the fixed header cannot hold a tag length, so 38 bytes is
            // rejected here.
            if (bytes.size < HEADER_SIZE) throw CardFormatException("too_short:${bytes.size}")
            val buf = ByteBuffer.wrap(bytes)
            // Single bytes are masked with 0xff so that values above 127 read as unsigned rather
            // than negative.
            val version = buf.get().toInt() and 0xff
            if (version != VERSION) throw CardFormatException("version:$version")
            val relayHint = buf.get().toInt() and 0xff
            val public = ByteArray(KEY_SIZE).also { buf.get(it) }
            val avatarSeed = buf.getInt()
            val tagSize = buf.get().toInt() and 0xff
            // Only an absent tag or a tag of exactly EventTag.SIZE bytes is accepted.
            if (tagSize != 0 && tagSize != EventTag.SIZE) throw CardFormatException("tag_length:$tagSize")
            // A tag length of 8 with fewer bytes left, as in a 42-byte payload, fails here instead
            // of as a buffer underflow.
            if (buf.remaining() < tagSize) throw CardFormatException("truncated_tag")
            val tag = if (tagSize == 0) null else ByteArray(tagSize).also { buf.get(it) }
            // Everything after the tag is the tagline, possibly empty. Its length is not checked
            // against TAGLINE_MAX_BYTES, and malformed UTF-8 becomes replacement characters
            // instead of raising an error.
            val tagline = String(bytes, buf.position(), buf.remaining(), Charsets.UTF_8)
            return DiscoveryCard(relayHint, public, avatarSeed, tag, tagline)
        }

        /** Cuts [s] to at most [TAGLINE_MAX_BYTES] UTF-8 bytes, never inside a character. */
        fun clampTagline(s: String): String {
            var bytes = 0
            var end = 0
            // Walks by code point, so a surrogate pair is measured and kept or dropped as a whole.
            // Each code point's UTF-8 size is added first, and the loop stops before the one that
            // would pass 60 bytes: 59 'a' plus 'é' (2 bytes, 61 in total) keeps only the 59 'a'.
            while (end < s.length) {
                val cp = s.codePointAt(end)
                bytes += String(Character.toChars(cp)).toByteArray(Charsets.UTF_8).size
                if (bytes > TAGLINE_MAX_BYTES) break
                end += Character.charCount(cp)
            }
            return s.substring(0, end)
        }
    }
}
