/*
 * Keeps the app's settings in one private SharedPreferences file: the schedule flag and time, a
 * token, the account list and a run log. Accounts are stored as a JSON array. update, addAccount
 * and removeAccount each load the whole list, change it and save it back. Scheduling uses one
 * unique WorkManager job named by WORK: setSchedule stores the time and replaces or cancels the
 * job, ensureScheduled keeps a pending one, and scheduleNextFromWorker queues the next run from
 * the worker. The log keeps the newest 40 entries, newest first.
 */
package pro.drarolia.app

import android.content.Context
import androidx.webkit.WebViewFeature
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.min

/** Имя профиля WebView по умолчанию (общие cookies). */
const val DEFAULT_PROFILE = "Default"

object UrgentStore {
    private const val PREFS = "drarolia_urgent"
    private const val WORK = "urgent-daily"
    /**
     * Passed verbatim to the page script as window.__avitonMode by UrgentRunner.inject.
     */
    const val MODE = "Сегодня"

    /**
     * Every accessor rereads this file. When a key is absent the defaults apply: disabled at
     * 08:00.
     */
    private fun p(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun enabled(c: Context) = p(c).getBoolean("enabled", false)
    fun hour(c: Context) = p(c).getInt("hour", 8)
    fun minute(c: Context) = p(c).getInt("minute", 0)
    fun token(c: Context) = p(c).getString("token", "") ?: ""

    fun setToken(c: Context, t: String) {
        p(c).edit().putString("token", t).apply()
    }

    /** MULTI_PROFILE поддерживается не каждым системным WebView. */
    fun multiSupported(): Boolean =
        try {
            // Any throwable reads as unsupported, so every account then falls back to the shared
            // Default cookies.
            WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)
        } catch (_: Throwable) {
            false
        }

    /**
     * Day stamp in yyyy-MM-dd form. Locale.US keeps the digits ASCII.
     */
    fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    // --- Аккаунты -------------------------------------------------------

    fun accounts(c: Context): MutableList<AvitoAccount> {
        val json = p(c).getString("accounts", null)
        // A null list means it has never been saved; the first account is then built from the
        // older single-account keys.
        if (json == null) {
            // Списка ещё нет: один аккаунт в профиле Default из старых настроек.
            val first = AvitoAccount(
                "a1",
                DEFAULT_PROFILE,
                "",
                p(c).getBoolean("avito_logged", false),
                p(c).getString("last_ok_day", "") ?: "",
            )
            // Saved at once, so later calls read this list instead of rebuilding it.
            saveAccounts(c, listOf(first))
            return mutableListOf(first)
        }
        return try {
            val a = JSONArray(json)
            (0 until a.length()).map { AvitoAccount.from(a.getJSONObject(it)) }.toMutableList()
        } catch (_: Exception) {
            // For corrupt JSON, the default account is returned in memory only; the stored text
            // stays until the next save.
            mutableListOf(AvitoAccount("a1", DEFAULT_PROFILE, "", false, ""))
        }
    }

    fun saveAccounts(c: Context, list: List<AvitoAccount>) {
        val a = JSONArray()
        list.forEach { a.put(it.toJson()) }
        p(c).edit().putString("accounts", a.toString()).apply()
    }

    fun update(c: Context, id: String, change: (AvitoAccount) -> Unit) {
        val all = accounts(c)
        // An unknown id changes nothing, but the list is still rewritten.
        all.find { it.id == id }?.let(change)
        saveAccounts(c, all)
    }

    /** Новый слот со своим профилем WebView (отдельные cookies). */
    fun addAccount(c: Context): AvitoAccount {
        val all = accounts(c)
        // Ids only grow. With 3 accounts and no counter, n = max(2, 4) = 4, giving id a4 and
        // profile avito_4.
        val n = p(c).getInt("next_id", 2).coerceAtLeast(all.size + 1)
        val a = AvitoAccount("a$n", "avito_$n", "", false, "")
        all.add(a)
        saveAccounts(c, all)
        p(c).edit().putInt("next_id", n + 1).apply()
        return a
    }

    fun removeAccount(c: Context, id: String) {
        val all = accounts(c).filterNot { it.id == id }
        // Removing the last account brings back the default a1 slot, so the list is never empty.
        saveAccounts(c, all.ifEmpty { listOf(AvitoAccount("a1", DEFAULT_PROFILE, "", false, "")) })
    }

    // --- Расписание -----------------------------------------------------

    fun setSchedule(c: Context, enabled: Boolean, hour: Int, minute: Int) {
        p(c).edit().putBoolean("enabled", enabled).putInt("hour", hour).putInt("minute", minute).apply()
        // REPLACE drops a pending run, so the new time takes effect.
        if (enabled) schedule(c, ExistingWorkPolicy.REPLACE)
        else WorkManager.getInstance(c).cancelUniqueWork(WORK)
    }

    /** Следующий запуск = ближайшее hh:mm. */
    fun schedule(c: Context, policy: ExistingWorkPolicy) {
        if (!enabled(c)) return
        val now = Calendar.getInstance()
        val next = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour(c))
            set(Calendar.MINUTE, minute(c))
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // A time not strictly after now rolls to tomorrow. At 08:00:30 with 8:00 set, the next
            // run is 08:00 tomorrow, about 24 h less 30 s away.
            if (!after(now)) add(Calendar.DAY_OF_MONTH, 1)
        }
        val delay = next.timeInMillis - now.timeInMillis
        val request = OneTimeWorkRequest.Builder(UrgentWorker::class.java)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .addTag(WORK)
            .build()
        // The policy decides what happens to a run already pending under WORK.
        WorkManager.getInstance(c).enqueueUniqueWork(WORK, policy, request)
    }

    /**
     * KEEP leaves a pending run untouched, so repeated calls do not reset its timer.
     */
    fun ensureScheduled(c: Context) = schedule(c, ExistingWorkPolicy.KEEP)

    /**
     * APPEND_OR_REPLACE chains after the still-running current work. If the chain failed or was
     * cancelled, a new one starts.
     */
    fun scheduleNextFromWorker(c: Context) =
        schedule(c, ExistingWorkPolicy.APPEND_OR_REPLACE)

    fun addLog(c: Context, ok: Boolean, text: String, how: String) {
        val old = log(c)
        val entry = JSONObject()
            .put("t", SimpleDateFormat("dd.MM HH:mm", Locale("ru")).format(Date()))
            .put("ok", ok).put("text", text).put("how", how)
        val next = JSONArray().put(entry)
        // Newest entry first plus up to 39 older ones, so at most 40 are kept.
        for (i in 0 until min(old.length(), 39)) next.put(old.get(i))
        p(c).edit().putString("log", next.toString()).apply()
    }

    fun log(c: Context): JSONArray =
        try {
            // Corrupt text gives an empty array, and the next addLog then overwrites it.
            JSONArray(p(c).getString("log", "[]"))
        } catch (e: Exception) {
            JSONArray()
        }
}
