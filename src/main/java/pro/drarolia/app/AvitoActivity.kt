/*
 * Manages several Avito accounts, each backed by its own WebView profile, lets the user sign in to
 * each one by hand, and runs UrgentRunner over the accounts one at a time. refreshUi rebuilds the
 * account rows, the schedule controls and the log from UrgentStore after every state change.
 * runAll fills `queue`, and runNext pops one account, shows a fresh WebView for it and starts a
 * runner. That runner's callback saves, logs and reports the result, then calls runNext again, so
 * the runs are strictly sequential. The fields `runner`, `queue`, `web` and `batch` hold the run
 * state, and closePanel and onDestroy tear it down.
 */
package pro.drarolia.app

import android.app.TimePickerDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch

import java.util.Locale

import kotlin.collections.ArrayDeque

/** «Авито PRO» — несколько аккаунтов, у каждого свой браузерный профиль/вход. */
class AvitoActivity : AppCompatActivity() {

    private lateinit var holder: FrameLayout
    private lateinit var panel: View
    private lateinit var hint: TextView
    private lateinit var webProgress: ProgressBar
    private lateinit var accountsBox: LinearLayout
    private lateinit var accountsNote: TextView
    private lateinit var btnAdd: MaterialButton
    private lateinit var logView: TextView
    private lateinit var swDaily: MaterialSwitch
    private lateinit var btnTime: MaterialButton
    private lateinit var btnRun: MaterialButton
    /**
     * Set only while refreshUi writes swDaily.isChecked, so the switch listener ignores that
     * change instead of writing the schedule back to UrgentStore.
     */
    private var bindingSwitch = false

    /**
     * Read once in onCreate and passed into the background token and report threads.
     */
    private var draroliaCookies: String? = null
    private var web: WebView? = null
    /**
     * Non-null while an account is being processed: runAll refuses to start a second run, and Back
     * closes the panel instead of navigating the WebView history.
     */
    private var runner: UrgentRunner? = null
    /**
     * Accounts still waiting in the current run; openLogin, closePanel, a STOPPED result and
     * onDestroy all empty it.
     */
    private var queue = ArrayDeque<AvitoAccount>()
    /**
     * Results of the current run, reset by runAll and passed to notifyResult once the queue is
     * exhausted.
     */
    private var batch = mutableListOf<UrgentResult>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_avito)
        holder = findViewById(R.id.web_holder)
        panel = findViewById(R.id.web_panel)
        hint = findViewById(R.id.web_hint)
        webProgress = findViewById(R.id.web_progress)
        accountsBox = findViewById(R.id.accounts_box)
        accountsNote = findViewById(R.id.accounts_note)
        btnAdd = findViewById(R.id.btn_add)
        logView = findViewById(R.id.log)
        swDaily = findViewById(R.id.sw_daily)
        btnTime = findViewById(R.id.btn_time)
        btnRun = findViewById(R.id.btn_run)

        // addAccount returns the new entry, which is opened for login straight away.
        btnAdd.setOnClickListener { openLogin(UrgentStore.addAccount(this)) }
        findViewById<View>(R.id.btn_web_close).setOnClickListener { closePanel() }
        btnRun.setOnClickListener { runAll(UrgentStore.accounts(this)) }

        btnTime.setOnClickListener {
            // Picking a time always enables the schedule, because true is passed regardless of the
            // switch state.
            TimePickerDialog(this, { _, h, m ->
                UrgentStore.setSchedule(this, true, h, m)
                refreshUi()
            }, UrgentStore.hour(this), UrgentStore.minute(this), true).show()
        }
        swDaily.setOnCheckedChangeListener { _, on ->
            if (bindingSwitch) return@setOnCheckedChangeListener
            UrgentStore.setSchedule(this, on, UrgentStore.hour(this), UrgentStore.minute(this))
            refreshUi()
        }

        // FLAG_ACTIVITY_CLEAR_TOP brings back an existing MainActivity in this task, closing
        // anything above it, and passes the "/extension/" path as the "url" extra.
        findViewById<View>(R.id.log_web).setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java)
                .putExtra("url", "/extension/")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }

        setupBatteryHint()

        // With the panel open, Back steps through WebView history only when no run is active;
        // otherwise it closes the panel. With the panel hidden, Back finishes the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val w = web
                if (panel.visibility == View.VISIBLE) {
                    if (runner == null && w != null && w.canGoBack()) w.goBack() else closePanel()
                } else finish()
            }
        })

        refreshUi()
        // The cookies are read on the main thread and copied into a local, so the thread gets a
        // stable value while ensureToken runs off the UI thread.
        draroliaCookies = UrgentWorker.draroliaCookies()
        val c = draroliaCookies
        Thread { UrgentWorker.ensureToken(applicationContext, c) }.start()
    }

    override fun onResume() {
        super.onResume()
        refreshUi()
    }

    override fun onPause() {
        super.onPause()
        // Flushing on pause writes login cookies to persistent storage, so a session survives if
        // the process is killed.
        CookieManager.getInstance().flush()
    }

    /** Заполняет блок аккаунтов и расписания из сохранённого списка. */
    private fun refreshUi() {
        val accounts = UrgentStore.accounts(this)
        // Rows are rebuilt from scratch on every call, so the index `i` always matches the current
        // stored order.
        accountsBox.removeAllViews()
        val ctx = this@AvitoActivity

        accounts.forEachIndexed { i, acc ->
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                // Sizes are in dp converted to pixels: at density 2.0 the top padding is 20 px and
                // the bottom padding is 8 px.
                setPadding(0, (10 * resources.displayMetrics.density).toInt(),
                    0, (4 * resources.displayMetrics.density).toInt())
            }
            val title = TextView(ctx).apply {
                // The suffix appears only when the account's last successful day equals
                // UrgentStore.today().
                text = (if (acc.logged) "✅ " else "🔑 ") + acc.title(i) +
                    if (acc.lastOkDay == UrgentStore.today()) " · сегодня включено" else ""
                setTextColor(androidx.core.content.ContextCompat.getColor(ctx, R.color.sx_text))
                textSize = 15f
            }
            row.addView(title)
            if (!acc.logged) {
                row.addView(TextView(ctx).apply {
                    text = getString(R.string.avito_not_logged)
                    setTextColor(androidx.core.content.ContextCompat.getColor(ctx, R.color.sx_muted))
                    textSize = 13f
                })
            }
            // Действия с этим аккаунтом.
            val actions = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            actions.addView(smallButton(if (acc.logged) R.string.avito_relogin else R.string.avito_login) {
                openLogin(acc)
            })
            if (acc.logged) {
                actions.addView(smallButton(R.string.avito_run_one) { runAll(listOf(acc)) })
            }
            // With more than one account the button removes the entry; with a single account it
            // only logs out, so this button never empties the list.
            actions.addView(smallButton(if (accounts.size > 1) R.string.avito_remove else R.string.avito_logout) {
                confirmRemove(acc, i, accounts.size > 1)
            })
            row.addView(actions)
            accountsBox.addView(row)
        }

        // Кнопка «+ добавить» и подсказка про несколько аккаунтов.
        val multi = UrgentStore.multiSupported()
        btnAdd.visibility = if (multi) View.VISIBLE else View.GONE
        accountsNote.text = getString(if (multi) R.string.avito_accounts_note else R.string.avito_multi_unsupported)
        btnRun.text = getString(if (accounts.size > 1) R.string.avito_run_all else R.string.avito_run_now)

        bindingSwitch = true
        swDaily.isChecked = UrgentStore.enabled(this)
        bindingSwitch = false
        // Locale.US keeps ASCII digits; hour 7 and minute 5 are shown as "07:05".
        btnTime.text = String.format(Locale.US, "%02d:%02d",
            UrgentStore.hour(this), UrgentStore.minute(this))

        val log = UrgentStore.log(this)
        // Each log entry is a JSON object with ok, t, how and text; trim drops the blank line left
        // after the last entry.
        logView.text = if (log.length() == 0) getString(R.string.avito_log_empty) else {
            val sb = StringBuilder()
            for (i in 0 until log.length()) {
                val e = log.getJSONObject(i)
                sb.append(if (e.optBoolean("ok")) "✅ " else "⚠️ ")
                    .append(e.optString("t")).append(" · ").append(e.optString("how"))
                    .append("\n").append(e.optString("text")).append("\n\n")
            }
            sb.toString().trim()
        }
    }

    private fun smallButton(res: Int, onClick: () -> Unit) =
        MaterialButton(this, null, com.google.android.material.R.attr.borderlessButtonStyle).apply {
            text = getString(res)
            isAllCaps = false
            setOnClickListener { onClick() }
        }

    private fun confirmRemove(acc: AvitoAccount, index: Int, removeEntry: Boolean) {
        MaterialAlertDialogBuilder(this)
            .setTitle(acc.title(index))
            .setMessage(if (removeEntry) R.string.avito_remove_q else R.string.avito_logout_q)
            .setPositiveButton(if (removeEntry) R.string.avito_remove else R.string.avito_logout) { _, _ ->
                closePanel()
                UrgentRunner.logout(acc.profile)
                // Профиль Default не удаляется: для него только выход из аккаунта.
                if (removeEntry && acc.profile != DEFAULT_PROFILE)
                    UrgentStore.removeAccount(this, acc.id)
                else UrgentStore.update(this, acc.id) { it.logged = false; it.lastOkDay = ""; it.label = "" }
                refreshUi()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun showWeb(acc: AvitoAccount): WebView {
        // At most one WebView exists at a time: the previous one is detached and destroyed before
        // another profile's view is created.
        web?.let { holder.removeAllViews(); it.destroy() }
        val w = UrgentRunner.newWebView(this, acc.profile)
        // -1 is MATCH_PARENT, so the WebView fills the holder in both directions.
        holder.addView(w, FrameLayout.LayoutParams(-1, -1))
        web = w
        panel.visibility = View.VISIBLE
        return w
    }

    /** Показывает страницу входа выбранного аккаунта. Вход — руками;
     *  признак «залогинен» ставится по появлению профиля. */
    private fun openLogin(acc: AvitoAccount) {
        // Opening a login cancels any batch in progress, including accounts still queued.
        runner?.cancel(); runner = null; queue.clear()
        hint.text = getString(R.string.avito_login_hint)
        val w = showWeb(acc)
        val cm = UrgentRunner.cookiesFor(acc.profile)
        w.webViewClient = object : AvitoClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                webProgress.visibility = View.VISIBLE
            }
            override fun onPageFinished(view: WebView, url: String) {
                webProgress.visibility = View.GONE
                // Cookies are flushed after every finished page, so the login persists even if the
                // user leaves mid-flow.
                cm.flush()
                val uri = Uri.parse(url)
                val host = uri.host.orEmpty()
                if (host.endsWith("avito.ru") && uri.path.orEmpty().startsWith("/profile") &&
                    !url.contains("login") && !url.contains("auth")) {
                    UrgentStore.update(this@AvitoActivity, acc.id) { it.logged = true }
                    hint.text = getString(R.string.avito_login_ok)
                }
            }
        }
        w.loadUrl(UrgentRunner.ITEMS_URL)
    }

    /** Прогоняет список аккаунтов по очереди через WebView. */
    private fun runAll(accounts: List<AvitoAccount>) {
        // Only one run at a time; a click during a run is ignored.
        if (runner != null) return
        // The full list is kept so each account's title index matches its row, even when the queue
        // holds only a subset.
        val all = UrgentStore.accounts(this)
        // Only logged-in accounts run, except that a one-element list passes as is. With a single
        // stored account, the main button runs it even if it is not logged in.
        queue = ArrayDeque(accounts.filter { it.logged || accounts.size == 1 })
        if (queue.isEmpty()) {
            hint.text = getString(R.string.avito_not_logged)
            return
        }
        batch = mutableListOf()
        btnRun.isEnabled = false
        runNext(all)
    }

    private fun runNext(all: List<AvitoAccount>) {
        // An empty queue ends the run: controls are restored, the batch is notified, and the hint
        // shows one mark per account.
        val acc = queue.removeFirstOrNull()
        if (acc == null) {
            btnRun.isEnabled = true
            webProgress.visibility = View.GONE
            if (batch.isNotEmpty()) UrgentWorker.notifyResult(this, batch)
            // If the batch is empty, the joined string is blank and ifBlank keeps the current hint
            // text.
            hint.text = batch.joinToString("  ") { (if (it.ok) "✅ " else "⚠️ ") + it.account.ifBlank { "" } }
                .ifBlank { hint.text.toString() }
            refreshUi()
            return
        }
        // The index is looked up in the full list so the title matches the row number shown in the
        // list.
        val idx = all.indexOfFirst { it.id == acc.id }
        hint.text = getString(R.string.avito_running) + " · " + acc.title(idx)
        webProgress.visibility = View.VISIBLE
        val w = showWeb(acc)
        val c = draroliaCookies
        val r = UrgentRunner(this, w, UrgentRunner.cookiesFor(acc.profile)) { result ->
            runner = null
            // A STOPPED result abandons the remaining queue and skips saving, logging and
            // reporting.
            if (result.text == UrgentRunner.STOPPED) {
                queue.clear(); btnRun.isEnabled = true
                webProgress.visibility = View.GONE
                refreshUi()
                return@UrgentRunner
            }
            // Manual runs are logged with "вручную" as the how field, alongside the result text
            // prefixed by the account label.
            UrgentWorker.saveResult(this, acc.id, result)
            UrgentStore.addLog(this, result.ok,
                UrgentWorker.label(acc, idx, result) + result.text, "вручную")
            val appContext = applicationContext
            // The token lookup and the report both run on a background thread, using the cookies
            // captured before the thread started.
            Thread { DraroliaApi.report(UrgentWorker.ensureToken(appContext, c), result) }.start()
            // Без имени аккаунта в результате подставляем заголовок аккаунта.
            batch.add(result.copy(account = result.account.ifBlank { acc.title(idx) }))
            refreshUi()
            // The next account starts only from inside this callback, so accounts never run in
            // parallel.
            runNext(all)
        }
        // The field is set before start, so a click arriving during the run already sees it as
        // active.
        runner = r
        r.start()
    }

    private fun closePanel() {
        // The queue is cleared before cancelling, so closing the panel stops the whole run rather
        // than only the current account.
        queue.clear()
        runner?.cancel(); runner = null
        panel.visibility = View.GONE
        webProgress.visibility = View.GONE
        btnRun.isEnabled = true
        web?.let {
            it.stopLoading()
            holder.removeAllViews()
            it.destroy()
        }
        web = null
        refreshUi()
    }

    private fun setupBatteryHint() {
        // Manufacturer and brand are matched together in lower case, so "Xiaomi" with brand
        // "Redmi" matches the first rule.
        val m = "${Build.MANUFACTURER} ${Build.BRAND}".lowercase()
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        val ignoring = pm.isIgnoringBatteryOptimizations(packageName)
        // Vendor hints appear even when battery optimisation is already ignored. The generic hint
        // appears only when it is not ignored. Otherwise `msg` is null, the function returns, and
        // the card stays hidden.
        val msg = when {
            listOf("xiaomi", "redmi", "poco").any { m.contains(it) } -> getString(R.string.battery_xiaomi)
            listOf("huawei", "honor").any { m.contains(it) } -> getString(R.string.battery_huawei)
            listOf("oppo", "realme", "oneplus", "vivo", "meizu").any { m.contains(it) } -> getString(R.string.battery_other)
            !ignoring -> getString(R.string.battery_generic)
            else -> null
        } ?: return
        findViewById<View>(R.id.battery_card).visibility = View.VISIBLE
        findViewById<TextView>(R.id.battery_text).text = msg
        findViewById<View>(R.id.btn_autostart).setOnClickListener { openAutostart() }
        findViewById<View>(R.id.btn_battery).setOnClickListener {
            // If the battery optimisation settings screen cannot be opened, the app details screen
            // is shown instead.
            if (!tryStart(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) openAppDetails()
        }
    }

    private fun openAutostart() {
        val intents = listOf(
            Intent().setComponent(ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity")),
            Intent().setComponent(ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")),
            Intent().setComponent(ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity")),
            Intent().setComponent(ComponentName("com.hihonor.systemmanager",
                "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity")),
            Intent().setComponent(ComponentName("com.coloros.safecenter",
                "com.coloros.safecenter.permission.startup.StartupAppListActivity")),
            Intent().setComponent(ComponentName("com.vivo.permissionmanager",
                "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")),
        )
        // The first vendor autostart screen that launches wins; if none starts, the app details
        // screen opens.
        for (i in intents) if (tryStart(i)) return
        openAppDetails()
    }

    private fun openAppDetails() {
        tryStart(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
    }

    /**
     * Any exception from startActivity, such as a component missing on this device, yields false
     * so callers can try the next option.
     */
    private fun tryStart(i: Intent): Boolean = try {
        startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: Exception) {
        false
    }

    override fun onDestroy() {
        // Same teardown as closePanel, without touching views or refreshing the UI.
        queue.clear()
        runner?.cancel(); runner = null
        web?.destroy(); web = null
        super.onDestroy()
    }
}
