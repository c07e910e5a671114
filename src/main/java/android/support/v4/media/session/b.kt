package android.support.v4.media.session

import org.json.JSONObject
import promotion.PromotionRecord

// Reads back the record that PromotionNotificationWorker stores under current_record.
object b {
    fun p(json: JSONObject): PromotionRecord = PromotionRecord(
        json.getString("profileId"),
        json.getString("languageCode"),
        json.getString("title"),
        json.getString("text"),
        json.getBoolean("isLastDay"),
        json.getString("url"),
        json.getLong("receivedAtMillis"),
        json.getLong("notifiedAtMillis"),
    )
}
