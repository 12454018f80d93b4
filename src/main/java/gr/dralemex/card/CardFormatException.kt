package gr.dralemex.card

/** Thrown by [DiscoveryCard.decode] for a payload that is not a well-formed card. */
class CardFormatException(message: String) : Exception(message)
