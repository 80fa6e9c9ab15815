// Stand-in for the app's back-end Kestrel (https://kestrel.example), which can't be had here: the JDK's
// HTTP server on 127.0.0.1, started by the tests (or by main() for a try by hand). start() points the
// app at it through the system property drarolia.kestrel. It issues tokens for the site's login
// cookie, answers the subscription status (unpaid unless a test's own call sets `paid`), keeps the
// reports, serves SERP tasks with stand-in Avito search pages, and finds the client's places in them.
package kestrel

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class Kestrel(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    @Volatile var paid = false
    val reports = CopyOnWriteArrayList<JSONObject>()
    private val tokens = mutableSetOf<String>()
    private val tasks = CopyOnWriteArrayList<JSONObject>()
    private val pages = mutableMapOf<String, List<String>?>()

    /** A SERP task; each page lists its results' sellers in order, or is null: a page without state blocks. */
    fun addTask(client: String, query: String, sellers: List<List<String>?>): Int {
        val id = tasks.size + 1
        val urls = JSONArray()
        sellers.forEachIndexed { n, list -> pages["/avito/$id/$n"] = list; urls.put("$url/avito/$id/$n") }
        tasks += JSONObject().put("id", id).put("client", client).put("query", query).put("urls", urls)
        return id
    }

    fun start(): Kestrel {
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.start()
        System.setProperty("drarolia.kestrel", url)
        return this
    }

    fun stop() {
        server.stop(0)
        System.clearProperty("drarolia.kestrel")
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.bufferedReader().readText()
        if (path.startsWith("/avito/")) {
            val sellers = pages[path] ?: return send(ex, 200, "<html><body>Проверка: вы не робот?</body></html>")
            val state = JSONObject().put("items", JSONArray(sellers.map { JSONObject().put("seller", it) }))
            return send(ex, 200, "<html><body><script type=\"mime/invalid\" data-mfe-state=\"true\">$state</script></body></html>")
        }
        if (path == "/api/token/") {
            val cookies = ex.requestHeaders.getFirst("Cookie").orEmpty()
            if (!cookies.split(";").any { it.trim().startsWith("$LOGIN_COOKIE=") }) return send(ex, 403, "{}")
            val token = UUID.randomUUID().toString()
            tokens += token
            return send(ex, 200, JSONObject().put("token", token).toString())
        }
        val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        if (token !in tokens) return send(ex, 401, "{}")
        val answer = when (path) {
            "/api/status/" -> JSONObject().put("active", paid)
            "/api/urgent/report/" -> JSONObject().put("ok", true).also { reports += JSONObject(body) }
            "/api/serp/tasks/" -> JSONObject().put("allowed", paid).put("tasks", if (paid) JSONArray(tasks) else JSONArray())
            "/api/serp/report/" -> serpReport(JSONObject(body))
            else -> return send(ex, 404, "{}")
        }
        send(ex, 200, answer.toString())
    }

    /** The client's places among all results of the posted pages, counted across pages. */
    private fun serpReport(r: JSONObject): JSONObject {
        val task = tasks.find { it.getInt("id") == r.optInt("tracker") }
            ?: return JSONObject().put("ok", false).put("error", "нет такой задачи")
        val sellers = mutableListOf<String>()
        val html = r.optJSONArray("pages") ?: JSONArray()
        for (i in 0 until html.length()) for (m in STATE.findAll(html.getString(i))) {
            val items = JSONObject(m.groupValues[1]).getJSONArray("items")
            for (j in 0 until items.length()) sellers += items.getJSONObject(j).getString("seller")
        }
        if (sellers.isEmpty()) return JSONObject().put("ok", false)
            .put("error", r.optString("error").ifBlank { "в страницах нет выдачи" })
        val places = sellers.indices.filter { sellers[it] == task.getString("client") }.map { it + 1 }
        return JSONObject().put("ok", true).put("best", places.firstOrNull() ?: 0).put("mine", places.size)
    }

    private fun send(ex: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    companion object {
        /** The site's login cookie: a token is issued only for a request that carries it. */
        const val LOGIN_COOKIE = "sessionid"
        private val STATE = Regex("<script type=\"mime/invalid\" data-mfe-state=\"true\">(.*?)</script>", RegexOption.DOT_MATCHES_ALL)

        /** Runs the stand-in on the port given (8765 by default) until the process is stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val k = Kestrel(args.firstOrNull()?.toInt() ?: 8765).start()
            println("Kestrel stand-in at ${k.url}")
        }
    }
}
