/*
 * Holds one promotion, with when it was received and when it was notified.
 */
package promotion

data class PromotionRecord(
    val profileId: String,
    val languageCode: String,
    val title: String,
    val text: String,
    val isLastDay: Boolean,
    val url: String,
    val receivedAtMillis: Long,
    val notifiedAtMillis: Long,
)
