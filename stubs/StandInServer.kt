/*
 * Stand-in server (a plain local replacement, not the real service). The app talks to one remote
 * service that can't be had here; this serves the endpoints the app calls, on 127.0.0.1, from
 * in-memory state and the data file standin-data.json:
 * - sign-in stand-in: emailed codes are printed to this log; TOTP_EMAIL gets a TOTP second factor;
 *   tokens are JWT-shaped; refresh swaps a token it issued and answers 401 otherwise; every other
 *   endpoint answers 401 without a valid Bearer token; revoke() / POST stand-in/revoke drop tokens.
 * - billing stand-in: answers unpaid. Only test code sets [StandInServer.paid].
 * - threads and tasks with SSE answers computed from the query; a query containing "ask me" makes
 *   the task wait for the user's answers.
 * Start: main() below, port from the first argument (default 8765).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

const val TOTP_EMAIL = "totp@stand-in.test"
const val ASK_ME_RULE = "ask me"

class StandInServer(port: Int = 0, private val log: (String) -> Unit = ::println) {
    /** Billing answers unpaid. Only test code sets this. */
    @Volatile var paid = false

    /** Time between the steps of a running computer task. */
    @Volatile var stepMillis = 400L

    /** Time between the streamed chunks of a plain answer. */
    @Volatile var chunkMillis = 30L

    /** Requests whose path starts with this answer 503 (tests of error paths set it). */
    @Volatile var failing: String? = null

    /** Test-set: while set, every request waits until it is counted down. */
    @Volatile var hold: CountDownLatch? = null

    private val lock = Object()
    private val random = SecureRandom()
    private val data = Json.parseToJsonElement(javaClass.getResource("/standin-data.json")!!.readText()).jsonObject
    private val codes = mutableMapOf<String, String>()
    private val totpCodes = mutableMapOf<String, String>()
    private val challenges = mutableMapOf<String, Pair<String, String>>()
    private val tokens = mutableMapOf<String, Boolean>()
    private val threads = linkedMapOf<String, ThreadRec>()
    private val spaces = linkedMapOf<String, Space>()
    private val connected = mutableSetOf<String>()
    private val subscribers = CopyOnWriteArrayList<Pair<String, LinkedBlockingQueue<String>>>()
    private var version = 0L
    @Volatile private var closed = false
    private val pool = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    private val ticker = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)

    val url: String get() = "http://127.0.0.1:${http.address.port}/"

    init {
        for (s in data.arr("spaces")) {
            val space = Space(uuid(), s.s("title"), s.s("description"), s.s("emoji"), s.s("instructions"), s.s("access").toIntOrNull() ?: 1, s.arr("pages"))
            spaces[space.uuid] = space
            s.arr("threads").forEach { q -> seedThread((q as JsonPrimitive).content, space = space.uuid) }
        }
        http.executor = pool
        http.createContext("/") { ex -> handle(ex) }
    }

    fun start(): StandInServer = apply { http.start() }

    fun stop() {
        closed = true
        subscribers.forEach { it.second.offer("") }
        http.stop(0)
        ticker.shutdownNow()
        pool.shutdownNow()
    }

    /** The last code emailed to this address (what the log shows). */
    fun codeFor(email: String): String? = synchronized(lock) { codes[email] }

    /** The last TOTP code issued for this address's challenge. */
    fun totpCodeFor(email: String): String? = synchronized(lock) { totpCodes[email] }

    /** Revokes one token, or every token issued when none is given. */
    fun revoke(token: String? = null): Int = synchronized(lock) {
        if (token == null) tokens.size.also { tokens.clear() } else if (tokens.remove(token) != null) 1 else 0
    }

    /** Creates a finished thread from a query, as an ask would; returns its first entry's uuid. */
    fun seedThread(query: String, asi: Boolean = false, space: String? = null): String = synchronized(lock) {
        val thread = ThreadRec(uuid(), uuid(), query.take(80), if (asi) "asi" else "copilot", space)
        threads[thread.context] = thread
        val entry = EntryRec(uuid(), thread, query, asi, if (asi) "pplx_asi" else "default")
        entry.done = entry.steps.size
        thread.entries += entry
        entry.uuid
    }

    // ---- HTTP ----

    private class Req(val method: String, val path: String, val query: Map<String, List<String>>, val body: String, val bearer: String?) {
        fun q(key: String) = query[key]?.firstOrNull().orEmpty()
        fun json(): JsonObject = if (body.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(body).jsonObject
    }

    private fun handle(ex: HttpExchange) {
        var code = 200
        val path = ex.requestURI.rawPath.trim('/')
        try {
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.map {
                decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
            }.groupBy({ it.first }, { it.second })
            val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            val req = Req(ex.requestMethod, path, query, ex.requestBody.readBytes().decodeToString(), bearer)
            hold?.await(30, TimeUnit.SECONDS)
            code = route(req, ex)
        } catch (e: Exception) {
            code = 500
            log("[stand-in] error on /$path: $e")
            runCatching { reply(ex, 500, obj("error" to e.toString())) }
        } finally {
            log("[stand-in] ${ex.requestMethod} /$path -> $code")
            ex.close()
        }
    }

    private fun route(r: Req, ex: HttpExchange): Int {
        val p = r.path
        when ("${r.method} $p") {
            "POST api/auth/signin-email" -> return signInEmail(r, ex)
            "POST api/auth/signin-otp" -> return signInOtp(r, ex)
            "POST api/auth/totp/mobile-challenge-verify" -> return verifyTotp(r, ex)
            "GET rest/auth/refresh_perplexity_jwt" -> return refresh(r, ex)
            "POST stand-in/revoke" -> return reply(ex, 200, obj("revoked" to revoke()))
        }
        if (synchronized(lock) { tokens[r.bearer] } != true) return reply(ex, 401, obj("error" to "unauthorized"))
        failing?.let { if (p.startsWith(it)) return reply(ex, 503, obj("error" to "unavailable")) }
        val m = r.method
        return when {
            p == "rest/billing/asi-access-decision" -> reply(ex, 200, obj("can_use_computer" to paid, "budget_type" to "credit", "is_out_of_budget" to !paid))
            p == "rest/billing/credits" -> reply(ex, 200, obj("balance_cents" to if (paid) 2500.0 else 0.0, "current_period_purchased_cents" to 0))
            p == "rest/models/config/v2" -> reply(ex, 200, data.getValue("models"))
            p == "rest/sse/perplexity_ask" && m == "POST" -> ask(r, ex)
            p.startsWith("rest/sse/perplexity_ask/reconnect/") -> reconnect(p.substringAfterLast('/'), ex)
            p == "rest/sse/recent_thread_updates" -> subscribe("recent", ex)
            p == "rest/sse/entry_creation_events" -> subscribe("entries", ex)
            p == "rest/thread/list_ask_threads" && m == "POST" -> listThreads(r, ex)
            p == "rest/thread/delete_thread_by_entry_uuid" && m == "DELETE" -> deleteThread(r, ex)
            p.startsWith("rest/thread/") && m == "GET" -> getThread(p.substringAfterLast('/'), ex)
            p == "rest/entry/handle-user-answers" && m == "POST" -> userAnswers(r, ex)
            p.startsWith("rest/collections/") -> spaces(r, ex)
            p == "rest/skills" -> reply(ex, 200, obj("skills" to data.arr("skills").filter { it.s("scope") == r.q("scope") }))
            p == "rest/computer/menu" -> reply(ex, 200, obj("skills" to data.arr("skills").take(r.q("limit").toIntOrNull() ?: 100)))
            p == "rest/sources" -> reply(ex, 200, obj("sources" to synchronized(lock) {
                data.arr("connectors").map { c ->
                    JsonObject(c.jsonObject + ("user_connections" to j(if (c.s("id") in connected) listOf(obj("id" to "conn-${c.s("id")}", "status" to "ACTIVE")) else emptyList())))
                }
            }))
            p.startsWith("rest/connectors/") && p.endsWith("/connect") -> connect(p.removePrefix("rest/connectors/").removeSuffix("/connect"), ex)
            p == "rest/discover/topics" -> reply(ex, 200, obj("all_topics" to data.arr("topics")))
            p == "rest/discover/feed" -> reply(ex, 200, page(data.arr("stories").filter { r.query["topic"].isNullOrEmpty() || it.s("topic") in r.query["topic"]!! }, r, "items"))
            p == "rest/assets" -> reply(ex, 200, page(data.arr("assets").filter { it.s("asset_type") in r.q("asset_type").split(',') }, r, "assets"))
            else -> reply(ex, 404, obj("error" to "not found"))
        }
    }

    private fun reply(ex: HttpExchange, code: Int, body: JsonElement): Int {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
        return code
    }

    /** Answers an SSE stream; [body] gets an emitter for (event type, data). */
    private fun sse(ex: HttpExchange, body: ((String, String) -> Unit) -> Unit): Int {
        ex.responseHeaders.set("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        runCatching {
            body { type, text ->
                out.write((if (type.isEmpty()) ": ping\n\n" else "event: $type\ndata: $text\n\n").toByteArray())
                out.flush()
            }
        }
        return 200
    }

    private fun page(items: List<JsonElement>, r: Req, key: String): JsonObject {
        val start = r.q("next_token").removePrefix("t").toIntOrNull() ?: 0
        val size = minOf(r.q("limit").toIntOrNull() ?: 20, PAGE_SIZE)
        val next = if (start + size < items.size) "t${start + size}" else null
        return obj(key to items.drop(start).take(size), "next_token" to next)
    }

    // ---- sign-in ----

    private fun signInEmail(r: Req, ex: HttpExchange): Int {
        val form = r.body.split('&').associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
        val email = form["email"].orEmpty().trim()
        if (email.isEmpty()) return reply(ex, 400, obj("error" to "email required"))
        val code = digits()
        synchronized(lock) { codes[email] = code }
        log("[stand-in] sign-in code for $email: $code")
        return reply(ex, 200, obj("status" to "sent"))
    }

    private fun signInOtp(r: Req, ex: HttpExchange): Int {
        val body = r.json()
        val email = body.s("email").trim()
        synchronized(lock) {
            if (codes[email] == null || codes[email] != body.s("otp").trim()) return reply(ex, 400, obj("status" to "invalid_code"))
            codes.remove(email)
            if (email.equals(TOTP_EMAIL, ignoreCase = true)) {
                val challenge = uuid()
                val code = digits()
                challenges[challenge] = email to code
                totpCodes[email] = code
                log("[stand-in] TOTP code for $email: $code")
                return reply(ex, 200, obj("status" to "totp_challenge_required", "challenge_token" to challenge))
            }
            return reply(ex, 200, obj("status" to "success", "token" to issue(email, session = false)))
        }
    }

    private fun verifyTotp(r: Req, ex: HttpExchange): Int {
        val body = r.json()
        synchronized(lock) {
            val challenge = body.s("challenge_token")
            val (email, code) = challenges[challenge] ?: return reply(ex, 400, obj("status" to "invalid_code"))
            if (code != body.s("code").trim()) return reply(ex, 400, obj("status" to "invalid_code"))
            challenges.remove(challenge)
            return reply(ex, 200, obj("status" to "success", "token" to issue(email, session = false)))
        }
    }

    private fun refresh(r: Req, ex: HttpExchange): Int {
        val token = r.bearer ?: return reply(ex, 401, obj("error" to "unauthorized"))
        synchronized(lock) {
            if (tokens.remove(token) == null) return reply(ex, 401, obj("error" to "unauthorized"))
            val subject = Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(token.split('.')[1]))).jsonObject.s("sub")
            return reply(ex, 200, obj("perplexity_jwt" to issue(subject, session = true)))
        }
    }

    private fun issue(email: String, session: Boolean): String {
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val head = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val claims = b64.encodeToString(obj("sub" to email, "iat" to Instant.now().epochSecond, "jti" to uuid()).toString().toByteArray())
        // The third part is random bytes, not the HMAC-SHA256 over header and claims that JWT
        // requires for alg HS256, so it verifies against no key. Tokens are accepted only by
        // lookup in `tokens`.
        val token = "$head.$claims.${b64.encodeToString(ByteArray(32).also(random::nextBytes))}"
        tokens[token] = session
        return token
    }

    private fun digits() = (100000 + random.nextInt(900000)).toString()

    // ---- threads and tasks ----

    private inner class ThreadRec(val context: String, val rw: String, val title: String, val mode: String, val space: String?) {
        val entries = mutableListOf<EntryRec>()
        var updated = System.currentTimeMillis()
        val last get() = entries.last()

        fun listJson(hasNext: Boolean) = obj(
            "uuid" to entries.first().uuid, "context_uuid" to context, "read_write_token" to rw, "title" to title,
            "query_str" to entries.first().query, "first_answer" to entries.first().answer(), "social_info" to obj("view_count" to 0),
            "thread_access" to 1, "mode" to mode, "answer_preview" to last.answer().take(140), "status" to last.status,
            "thread_status" to last.status, "thread_status_summary" to last.status.lowercase().replace('_', ' '),
            "thread_status_summary_enum" to if (last.waiting && mode == "asi") "NEEDS_USER_INPUT" else null,
            "display_model" to last.model, "last_query_datetime" to updated, "query_count" to entries.size, "has_next_page" to hasNext,
        )

        fun spaceJson() = obj(
            "uuid" to entries.first().uuid, "context_uuid" to context, "read_write_token" to rw, "title" to title,
            "query_str" to entries.first().query, "answer_preview" to last.answer().take(140), "status" to last.status,
        )
    }

    private class Step(val title: String, val tool: String, val key: String, val payload: JsonObject)

    /** The answer, sources, follow-ups, plan and steps, all computed from the query's words. */
    private class Composition(query: String, extra: List<String>) {
        val topic = query.trim().trimEnd('?', '.', '!').ifBlank { "your question" }
        val words = Regex("[\\p{L}\\p{N}]+").findAll(query.lowercase()).map { it.value }.toList()
        val keywords = words.filter { it.length > 2 && it !in STOP_WORDS }.distinct().take(3).ifEmpty { listOf(words.firstOrNull() ?: "topic") }
        val sources = keywords.map { k ->
            obj("name" to "${k.cap()} overview", "url" to "https://www.example.org/wiki/${URLEncoder.encode(k, "UTF-8")}", "snippet" to "Background reading on $k.")
        }
        val chunks = listOf("**$topic**\n\n") +
            keywords.mapIndexed { i, k -> "- **${k.cap()}** appears ${words.count { it == k }} time(s) in the question [${i + 1}].\n" } +
            (if (extra.isEmpty()) emptyList() else listOf("- Focus chosen: ${extra.filter { it.isNotBlank() }.ifEmpty { listOf("none, covering everything") }.joinToString(", ")}.\n")) +
            listOf("\nIn short: ${words.size} words asked, ${keywords.size} key terms (${keywords.joinToString(", ")}).")
        val followUps = listOf("What is the history of ${keywords[0]}?", "How does ${keywords[0]} compare with ${keywords.getOrElse(1) { "similar ideas" }}?", "Give me examples of $topic")
            .map { obj("query" to it, "uuid" to uuid()) }
        val goals = keywords.map { "Look into $it" } + "Write up $topic"
        val steps = keywords.map { Step("Searching for $it", "search", "queries_payload", obj("queries" to listOf(it, "$it $topic"))) } +
            Step("Reading ${sources.size} sources", "browse", "sources_payload", obj("sources" to sources)) +
            Step("Writing the answer", "write", "text_payload", obj("text" to "Summarising ${keywords.size} key terms"))
    }

    private inner class EntryRec(
        val uuid: String, val thread: ThreadRec, val query: String, val asi: Boolean, val model: String,
        extra: List<String> = emptyList(), val asks: Boolean = query.contains(ASK_ME_RULE, ignoreCase = true),
    ) {
        val c = Composition(query, extra)
        val steps = if (asi && !asks) c.steps else emptyList()
        val submission = if (asks) uuid() else ""
        var answers: List<Pair<String, String>>? = null
        var done = 0
        val running get() = done < steps.size
        val waiting get() = asks && answers == null
        val status get() = if (waiting) "WAITING_FOR_USER" else if (running) "IN_PROGRESS" else "COMPLETED"

        fun answer(shown: Int = c.chunks.size) = when {
            asks -> "I need a few details before working on **${c.topic}**."
            running -> ""
            else -> c.chunks.take(shown).joinToString("")
        }

        fun json(final: Boolean? = null, shown: Int = c.chunks.size): JsonObject {
            val blocks = mutableListOf<JsonObject>()
            if (steps.isNotEmpty()) {
                blocks += obj("intended_usage" to "plan", "plan_block" to obj("final" to !running, "goals" to c.goals.mapIndexed { i, g ->
                    obj("id" to "${i + 1}", "description" to g, "final" to (i == c.goals.lastIndex))
                }))
                blocks += obj("intended_usage" to "workflow_steps", "workflow_block" to workflow(if (running) "WORKFLOW_IN_PROGRESS" else "WORKFLOW_COMPLETED",
                    steps.take(minOf(done + 1, steps.size)).mapIndexed { i, s -> step(i, s.title, i < done, s.tool, s.key to s.payload) }))
            }
            if (asks) blocks += obj("intended_usage" to "workflow_steps", "workflow_block" to workflow(if (waiting) "WORKFLOW_AWAITING_USER" else "WORKFLOW_COMPLETED", listOf(
                step(0, "Reading your request", true, "read", "text_payload" to obj("text" to query)),
                step(1, "Waiting for your answers", !waiting, "ask", "user_questions_payload" to questions(),
                    answers?.let { a -> "user_response_payload" to obj("answers" to a.map { (q, v) -> obj("question" to q, "answer" to v) }) }),
            )))
            val text = answer(shown)
            val complete = !running && shown == c.chunks.size
            if (text.isNotEmpty()) blocks += obj("intended_usage" to "ask_text", "markdown_block" to obj(
                "answer" to text, "chunks" to (if (asks) listOf(text) else c.chunks.take(shown)), "progress" to if (complete) "DONE" else "IN_PROGRESS",
            ))
            return obj(
                "backend_uuid" to uuid, "context_uuid" to thread.context, "read_write_token" to thread.rw, "query_str" to query,
                "status" to if (complete || running) status else "PENDING", "display_model" to model,
                "final_sse_message" to final, "blocks" to blocks,
                "web_results" to if (complete && !asks) c.sources else null,
                "related_queries" to if (complete && !asks) c.followUps else null,
            )
        }

        private fun workflow(status: String, steps: List<JsonObject>) = obj(
            "version" to "1", "mode" to "agent", "model" to model, "status" to status, "headline" to c.topic, "steps" to steps,
        )

        private fun step(i: Int, title: String, completed: Boolean, tool: String, vararg payloads: Pair<String, JsonObject>?) = obj(
            "status" to if (completed) "COMPLETED" else "ONGOING", "title" to title, "tool_name" to tool,
            "items" to payloads.filterNotNull().mapIndexed { n, (key, payload) ->
                obj("id" to "$uuid-$i-$n", "type" to key.removeSuffix("_payload"), "display_mode" to "default", "payload" to obj(key to payload))
            },
        )

        private fun questions() = obj(
            "title" to "Before I start", "subtitle" to c.topic, "answer_submission_uuid" to submission,
            "response_endpoint" to "workflow/$uuid/answers", "continue_cta" to "Continue", "deny_cta" to "Skip questions",
            "fields" to listOf(
                obj("field_name" to "Which parts of \"${c.topic}\" matter most?", "allow_multichoice" to true, "allow_free_text" to true,
                    "options" to c.keywords.map { obj("title" to it.cap(), "description" to "Focus on $it") } +
                        obj("title" to "Something else", "description" to "Type your own", "is_free_text_selection" to true)),
                obj("field_name" to "How detailed should it be?", "allow_multichoice" to false,
                    "options" to listOf(obj("title" to "Brief"), obj("title" to "Detailed"))),
            ),
        )
    }

    private fun threadOf(id: String): ThreadRec? = threads[id] ?: threads.values.firstOrNull { t -> t.entries.any { it.uuid == id } }

    /** Records a change: wakes reconnect streams and tells the live-update streams. */
    private fun changed(thread: ThreadRec, created: EntryRec? = null) {
        thread.updated = System.currentTimeMillis()
        version++
        lock.notifyAll()
        val update = obj("context_uuid" to thread.context, "title" to thread.title, "status" to thread.last.status,
            "answer_preview" to thread.last.answer().take(140), "updated_at" to thread.updated).toString()
        val creation = created?.let { obj("context_uuid" to thread.context, "entry_uuid" to it.uuid, "timestamp_us" to thread.updated * 1000).toString() }
        subscribers.forEach { (kind, queue) -> (if (kind == "recent") update else creation)?.let(queue::offer) }
    }

    private fun addEntry(thread: ThreadRec, entry: EntryRec) {
        thread.entries += entry
        changed(thread, entry)
        if (entry.running) tick(entry)
    }

    private fun tick(entry: EntryRec) {
        ticker.schedule(Runnable {
            synchronized(lock) {
                if (threads[entry.thread.context] == null) return@Runnable
                entry.done++
                changed(entry.thread)
                if (entry.running) tick(entry)
            }
        }, stepMillis, TimeUnit.MILLISECONDS)
    }

    private fun ask(r: Req, ex: HttpExchange): Int {
        val body = r.json()
        val params = body["params"] as? JsonObject ?: JsonObject(emptyMap())
        val query = body.s("query_str")
        val asi = params.s("model_preference") == "pplx_asi"
        val last = params.s("last_backend_uuid")
        val entry = synchronized(lock) {
            val thread = if (last.isEmpty()) {
                ThreadRec(uuid(), uuid(), query.take(80), if (asi) "asi" else "copilot", null).also { threads[it.context] = it }
            } else {
                threadOf(last)?.takeIf { it.rw == params.s("read_write_token") } ?: return reply(ex, 403, obj("error" to "no such thread or token"))
            }
            EntryRec(uuid(), thread, query, asi, params.s("model_preference").ifEmpty { "default" }).also { addEntry(thread, it) }
        }
        return sse(ex) { emit ->
            if (!entry.asi && !entry.asks) {
                for (shown in 1 until entry.c.chunks.size) {
                    emit("message", synchronized(lock) { entry.json(false, shown) }.toString())
                    Thread.sleep(chunkMillis)
                }
            } else {
                emit("message", synchronized(lock) { entry.json(false) }.toString())
            }
            emit("message", synchronized(lock) { entry.json(true) }.toString())
            emit("end_of_stream", "{}")
        }
    }

    /** Streams the newest entry of the thread: its changes while it runs, then the final entry. */
    private fun reconnect(id: String, ex: HttpExchange): Int {
        val thread = synchronized(lock) { threadOf(id) } ?: return reply(ex, 404, obj("error" to "no such thread"))
        return sse(ex) { emit ->
            var seen = -1L
            while (!closed) {
                val (message, running) = synchronized(lock) {
                    if (version == seen) lock.wait(10_000)
                    seen = version
                    if (threads[thread.context] == null) null to false
                    else thread.last.let { it.json(final = !it.running) to it.running }
                }
                message?.let { emit("message", it.toString()) }
                if (!running) break
            }
            emit("end_of_stream", "{}")
        }
    }

    private fun subscribe(kind: String, ex: HttpExchange): Int {
        val queue = LinkedBlockingQueue<String>()
        val subscription = kind to queue
        subscribers += subscription
        return try {
            sse(ex) { emit ->
                while (!closed) {
                    val next = queue.poll(10, TimeUnit.SECONDS)
                    if (next == "") break
                    emit(if (next == null) "" else "message", next.orEmpty())
                }
            }
        } finally {
            subscribers -= subscription
        }
    }

    private fun listThreads(r: Req, ex: HttpExchange): Int {
        val body = r.json()
        val offset = body.s("offset").toIntOrNull() ?: 0
        val limit = body.s("limit").toIntOrNull() ?: 20
        val term = body.s("search_term").lowercase()
        return synchronized(lock) {
            val all = threads.values
                .filter { body.s("thread_type_filter").isEmpty() || it.mode == body.s("thread_type_filter") }
                .filter { body.s("exclude_asi") != "true" || it.mode != "asi" }
                .filter { term.isEmpty() || it.title.lowercase().contains(term) || it.entries.any { e -> e.query.lowercase().contains(term) } }
                .sortedBy { it.updated }
                .let { if (body.s("ascending") == "true") it else it.reversed() }
            val pageItems = all.drop(offset).take(limit)
            reply(ex, 200, JsonArray(pageItems.map { it.listJson(offset + limit < all.size) }))
        }
    }

    private fun getThread(id: String, ex: HttpExchange): Int {
        val body = synchronized(lock) {
            val thread = threadOf(id) ?: return reply(ex, 404, obj("error" to "no such thread"))
            obj("entries" to thread.entries.map { it.json() }, "has_next_page" to false,
                "related_queries" to if (thread.last.running || thread.last.asks) emptyList() else thread.last.c.followUps)
        }
        return reply(ex, 200, body)
    }

    private fun deleteThread(r: Req, ex: HttpExchange): Int {
        val body = r.json()
        return synchronized(lock) {
            val thread = threadOf(body.s("entry_uuid")) ?: return reply(ex, 404, obj("error" to "no such entry"))
            if (thread.rw != body.s("read_write_token")) return reply(ex, 403, obj("error" to "wrong read_write_token"))
            threads.remove(thread.context)
            version++
            lock.notifyAll()
            reply(ex, 200, obj("status" to "success"))
        }
    }

    private fun userAnswers(r: Req, ex: HttpExchange): Int {
        val result = r.json()["result"] as? JsonObject ?: return reply(ex, 400, obj("error" to "result required"))
        return synchronized(lock) {
            val entry = threads.values.flatMap { it.entries }.firstOrNull { it.waiting && it.submission == result.s("answer_submission_uuid") }
                ?: return reply(ex, 404, obj("error" to "no question waits for this submission"))
            if (entry.thread.context != result.s("context_uuid")) return reply(ex, 400, obj("error" to "wrong context_uuid"))
            val denied = (result["denied"] as? JsonPrimitive)?.booleanOrNull == true
            entry.answers = if (denied) emptyList() else result.arr("answers").map { it.s("question") to it.s("answer") }
            val next = EntryRec(uuid(), entry.thread, entry.query, entry.asi, entry.model, entry.answers!!.map { it.second }.ifEmpty { listOf("") }, asks = false)
            addEntry(entry.thread, next)
            reply(ex, 200, obj("status" to "success", "backend_uuid" to next.uuid))
        }
    }

    // ---- spaces, connectors ----

    private inner class Space(val uuid: String, val title: String, val description: String, val emoji: String, val instructions: String, val access: Int, val pages: List<JsonElement>) {
        val slug = title.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-') + "-" + uuid.take(8)
        val updated: Instant = Instant.now()
        fun members() = threads.values.filter { it.space == uuid }
        fun json(withThreads: Boolean) = obj(
            "uuid" to uuid, "title" to title, "description" to description, "emoji" to emoji, "slug" to slug, "access" to access,
            "updated_datetime" to updated.toString(), "thread_count" to members().size, "page_count" to pages.size, "instructions" to instructions,
            "threads" to if (withThreads) members().map { it.spaceJson() } else null,
        )
    }

    private fun spaces(r: Req, ex: HttpExchange): Int = synchronized(lock) { spacesLocked(r, ex) }

    private fun spacesLocked(r: Req, ex: HttpExchange): Int {
        val action = r.path.removePrefix("rest/collections/")
        val space = spaces.values.firstOrNull { it.slug == r.q("collection_slug") }
        return when {
            action == "list_user_collections" -> reply(ex, 200, JsonArray(spaces.values.reversed().map { it.json(false) }))
            action == "create_collection" && r.method == "POST" -> {
                val b = r.json()
                if (b.s("title").isBlank()) return reply(ex, 400, obj("error" to "title required"))
                val created = Space(uuid(), b.s("title"), b.s("description"), b.s("emoji"), b.s("instructions"), b.s("access").toIntOrNull() ?: 1, emptyList())
                spaces[created.uuid] = created
                reply(ex, 200, created.json(false))
            }
            action.startsWith("delete_collection/") && r.method == "DELETE" ->
                if (spaces.remove(action.substringAfter('/')) == null) reply(ex, 404, obj("error" to "no such space")) else reply(ex, 200, obj("status" to "success"))
            space == null -> reply(ex, 404, obj("error" to "no such space"))
            action == "get_collection" -> reply(ex, 200, space.json(r.q("with_threads") == "true"))
            action == "list_collection_threads" -> reply(ex, 200, JsonArray(space.members()
                .filter { r.q("search_term").isBlank() || it.title.contains(r.q("search_term"), ignoreCase = true) }.map { it.spaceJson() }))
            action == "list_collection_articles" -> reply(ex, 200, JsonArray(space.pages.mapIndexed { i, pg ->
                JsonObject(pg.jsonObject + mapOf("uuid" to j("${space.uuid}-page-$i"), "slug" to j("${space.slug}-page-$i"), "updated_datetime" to j(space.updated.toEpochMilli())))
            }))
            else -> reply(ex, 404, obj("error" to "not found"))
        }
    }

    private fun connect(id: String, ex: HttpExchange): Int {
        if (data.arr("connectors").none { it.s("id") == id }) return reply(ex, 404, obj("error" to "no such connector"))
        synchronized(lock) { connected += id }
        return reply(ex, 200, obj("redirect_url" to "https://connect.stand-in.invalid/authorize/${URLEncoder.encode(id, "UTF-8")}"))
    }

    private companion object {
        const val PAGE_SIZE = 8
        val STOP_WORDS = setOf(
            "the", "and", "for", "with", "are", "was", "were", "what", "how", "why", "who", "when", "where", "which", "does", "did",
            "can", "could", "should", "would", "you", "your", "its", "about", "ask", "tell", "please", "this", "that", "these", "those",
            "from", "into", "more", "some", "any", "there", "their", "have", "has", "give", "show", "explain", "between", "before",
            "after", "compare", "versus", "best",
        )
    }
}

private fun uuid() = UUID.randomUUID().toString()
private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")
private fun String.cap() = replaceFirstChar { it.uppercase() }
private fun JsonElement.s(key: String) = ((this as? JsonObject)?.get(key) as? JsonPrimitive)?.contentOrNull.orEmpty()
private fun JsonElement.arr(key: String) = ((this as? JsonObject)?.get(key) as? JsonArray).orEmpty()

/** Plain Kotlin values to JSON; null map values are left out. */
private fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to j(it.value) })
    is Iterable<*> -> JsonArray(v.map(::j))
    else -> error("not JSON: $v")
}

private fun obj(vararg pairs: Pair<String, Any?>) = j(mapOf(*pairs)) as JsonObject

fun main(args: Array<String>) {
    val server = StandInServer(args.firstOrNull()?.toInt() ?: 8765).start()
    println("Stand-in server listening at ${server.url}")
    println("Start the app with -Dapi.baseUrl=${server.url} ; sign-in codes are printed here; $TOTP_EMAIL has a TOTP second factor.")
    Thread.currentThread().join()
}
