/*
 * Holds one Avito account tied to its own WebView profile and round-trips it through JSON: toJson
 * writes all five fields and from reads them back.
 */
package pro.drarolia.app

import org.json.JSONObject

/** Аккаунт Авито в своём профиле WebView; хранится в UrgentStore как JSON. */
class AvitoAccount(
    val id: String,
    val profile: String,
    var label: String,
    var logged: Boolean,
    var lastOkDay: String,
) {
    /** Имя из Авито, а пока его нет — «Аккаунт N» по месту в списке. */
    fun title(index: Int) = label.ifBlank { "Аккаунт ${index + 1}" }

    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("profile", profile).put("label", label)
        .put("logged", logged).put("lastOkDay", lastOkDay)

    companion object {
        // Only id is required; a missing profile falls back to DEFAULT_PROFILE, and the other
        // fields fall back to an empty string or false.
        fun from(o: JSONObject) = AvitoAccount(
            o.getString("id"),
            o.optString("profile", DEFAULT_PROFILE),
            o.optString("label"),
            o.optBoolean("logged"),
            o.optString("lastOkDay"),
        )
    }
}
