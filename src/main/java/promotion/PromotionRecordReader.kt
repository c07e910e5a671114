/*
 * Turns a stored JSON object back into a PromotionRecord, reading each field under the name of its
 * property.
 */
package promotion

import org.json.JSONObject

// Reads back the record that PromotionNotificationWorker stores under current_record.
object PromotionRecordReader {
    /**
     * A missing or mistyped key throws JSONException, which is not caught here.
     */
    fun read(json: JSONObject): PromotionRecord = PromotionRecord(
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
