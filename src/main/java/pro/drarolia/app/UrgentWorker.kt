/*
 * Runs UrgentRunner for every stored account that has not succeeded today, and reports each
 * outcome to the log, a notification and, when a token exists, DraroliaApi. doWork reads site
 * cookies on the main thread, gets a token on IO, checks the subscription, then processes pending
 * accounts one at a time, each in its own headless WebView via runOnce. Each result goes through
 * saveResult before the next account starts, so a success sets lastOkDay and later runs that day
 * skip the account. The finally block schedules the next run on every exit path, including early
 * returns and exceptions.
 */
package pro.drarolia.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Регулярно включает «Могу сегодня» по всем аккаунтам, ещё не получившим это
 * сегодня: для каждого такого аккаунта — headless-WebView с UrgentRunner.
 * Аккаунтам без входа — напоминание войти в приложении.
 * Результат — в лог (по расписанию) и уведомление.
 */
class UrgentWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        try {
            if (!UrgentStore.enabled(ctx)) return Result.success()
            val today = UrgentStore.today()
            val accounts = UrgentStore.accounts(ctx)
            // An account counts as done only when lastOkDay equals today's value, so failed
            // accounts and accounts never run are retried on each scheduled run.
            val pending = accounts.filter { it.lastOkDay != today }
            if (pending.isEmpty()) return Result.success() // всё уже отработано сегодня

            // CookieManager is read on the main thread; the cookies are only used if a token has
            // to be fetched.
            val draroliaCookies = withContext(Dispatchers.Main) { draroliaCookies() }
            val token = withContext(Dispatchers.IO) { ensureToken(ctx, draroliaCookies) }

            // With a blank token the subscription check and the per-account reports are skipped,
            // but the accounts are still run.
            if (token.isNotBlank()) {
                val st = withContext(Dispatchers.IO) { DraroliaApi.status(token) }
                // Only a definite 200 answer with a false flag stops the run; a null status or any
                // other code lets the accounts proceed.
                if (st != null && st.first == 200 && !st.second) {
                    val pay = UrgentResult(false,
                        "Подписка Nordix не активна — пополните баланс в приложении", 0, "")
                    UrgentStore.addLog(ctx, false, pay.text, "по расписанию"); notifyResult(ctx, listOf(pay))
                    return Result.success()
                }
            }

            val all = ArrayList<UrgentResult>()
            for (acc in pending) {
                // The index is taken from the full account list, not from pending, so titles
                // follow each account's position among all accounts.
                val idx = accounts.indexOfFirst { it.id == acc.id }
                if (!acc.logged) {
                    all.add(UrgentResult(false,
                        acc.title(idx) + ": войдите в Авито в приложении Nordix (раздел «Могу сегодня»)", 0, acc.label))
                    continue
                }
                // Accounts run strictly one after another: runOnce suspends until the previous
                // WebView has been destroyed and its result delivered.
                val r = runOnce(ctx, acc.profile)
                saveResult(ctx, acc.id, r)
                UrgentStore.addLog(ctx, r.ok, label(acc, idx, r) + r.text, "по расписанию")
                if (token.isNotBlank()) withContext(Dispatchers.IO) { DraroliaApi.report(token, r) }
                // Results without an account name get the local title, so the notification can
                // name every account.
                all.add(r.copy(account = if (r.account.isBlank()) acc.title(idx) else r.account))
            }
            notifyResult(ctx, all)
            return Result.success()
        } finally { UrgentStore.scheduleNextFromWorker(ctx) }
    }

    /** Один headless-проход UrgentRunner под profile; suspend до вердикта. */
    private suspend fun runOnce(c: Context, profile: String): UrgentResult =
        withContext(Dispatchers.Main) {
        // The continuation resumes from UrgentRunner's callback, which fires after the WebView is
        // stopped and destroyed.
        suspendCancellableCoroutine { cont ->
            val wv = UrgentRunner.newWebView(c, profile)
            // The WebView is never attached to a window, so it is measured and laid out by hand at
            // a fixed size before the runner starts.
            val w = 1280; val h = 2200
            wv.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
            wv.layout(0, 0, w, h)
            // resumeTimers affects the timers of every WebView in the process, not only this one.
            wv.onResume(); wv.resumeTimers()
            val runner = UrgentRunner(c, wv, UrgentRunner.cookiesFor(profile)) { r ->
                wv.stopLoading(); wv.destroy()
                // The isActive check skips resuming when the coroutine was already cancelled.
                if (cont.isActive) cont.resume(r)
            }
            // If the worker is cancelled, the runner is stopped too, on the main thread: the handler
            // runs on the cancelling thread, and the WebView and the runner's state belong to main.
            cont.invokeOnCancellation { Handler(Looper.getMainLooper()).post { runner.cancel() } }
            runner.start()
        }
    }

    companion object {
        fun saveResult(c: Context, id: String, r: UrgentResult) = UrgentStore.update(c, id) {
            if (r.account.isNotBlank()) it.label = r.account
            if (r.ok) { it.logged = true; it.lastOkDay = UrgentStore.today() }
            // This check runs after the ok branch; a failed result whose text starts with this
            // prefix clears logged, so the next run adds a sign-in reminder instead of opening a
            // WebView.
            if (r.text.startsWith("Вы не вошли")) it.logged = false
        }

        fun label(acc: AvitoAccount, idx: Int, r: UrgentResult) =
            (if (r.account.isBlank()) acc.title(idx) else r.account) + ": "

        // Cookies сайта из общей CookieManager; null при ошибке.
        fun draroliaCookies(): String? = try {
            CookieManager.getInstance().getCookie(MainActivity.SITE)
        } catch (_: Exception) {
            null
        }

        // Сохранённый токен, если он не пуст; иначе запросить заново с cookies.
        fun ensureToken(c: Context, cookies: String?): String {
            val cur = UrgentStore.token(c).takeIf { it.isNotBlank() }
            if (cur != null) return cur
            // The return value of fetchToken is ignored; the token is re-read from UrgentStore, so
            // a blank string comes back unless the store now holds one.
            DraroliaApi.fetchToken(c, cookies)
            return UrgentStore.token(c)
        }

        fun notifyResult(c: Context, results: List<UrgentResult>) {
            if (results.isEmpty()) return
            // Заголовок по тому, на скольких аккаунтах реально сработало.
            val title = when {
                results.all { it.ok } -> "«Могу сегодня» включено"
                // For example, three results with one success give this mixed title.
                results.any { it.ok } -> "«Могу сегодня»: не везде получилось"
                else -> "«Могу сегодня» не включилось"
            }
            // A single result shows its count or its failure text; several results become one line
            // each, with the text cut after the first ": " to drop the account prefix, or kept
            // whole when there is none.
            val text = if (results.size == 1) {
                results[0].let { r ->
                    if (r.ok) "${r.count} объявл." + if (r.account.isBlank()) "" else " · ${r.account}" else r.text
                }
            } else {
                results.joinToString("\n") { r ->
                    val who = r.account.ifBlank { "Аккаунт" }
                    if (r.ok) "✅ $who — ${r.count} объявл."
                    else "⚠️ $who — ${r.text.substringAfter(": ")}"
                }
            }
            // The fixed request code with FLAG_UPDATE_CURRENT makes each notification reuse and
            // update the same PendingIntent.
            val pi = PendingIntent.getActivity(c, 7,
                Intent(c, AvitoActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val n = NotificationCompat.Builder(c, "urgent")
                .setSmallIcon(R.drawable.ic_stat_message)
                .setContentTitle(title)
                .setContentText(text.lineSequence().first())
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(pi).setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT).build()
            val nm = NotificationManagerCompat.from(c)
            // The fixed id makes each run replace the previous notification; a SecurityException,
            // such as from a revoked notification permission, is swallowed.
            if (nm.areNotificationsEnabled()) try { nm.notify(4201, n) } catch (_: SecurityException) {}
        }
    }
}
