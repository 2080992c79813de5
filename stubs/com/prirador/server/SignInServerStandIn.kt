// Stand-in for the Prirador sign-in server (user-auth, session, events hosts and the silent-auth URL), on loopback for tests.
package com.prirador.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

private typealias Out = Triple<Int, JSONObject?, String?> // HTTP code, JSON body, Location

class SignInServerStandIn {
    /** The branch an intent answer takes: code by SMS, https link, other app, polling, silent auth, passkey, SSO, Truecaller. */
    enum class Mode { OTP, LINK, APP, POLL, SNA, PASSKEY, SOCIAL, TRUECALLER }

    class Recorded(val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, String>, val body: String)

    class Txn(val state: String, val mode: Mode, val body: JSONObject, val uid: String) {
        val token = id(); val asId = id(); val code = id(); val nonce = id()
        var otp: String? = null; var channel = ""; var medium = ""
        var status = "PENDING"
    }

    val requests = CopyOnWriteArrayList<Recorded>()
    val transactions = ConcurrentHashMap<String, Txn>() // state -> current transaction
    /** Branch of the next intent answer (used once); null: picked from the posted body. */
    @Volatile var nextIntentMode: Mode? = null
    /** Next OTP issued (used once); null: random digits of the requested length. */
    @Volatile var nextOtp: String? = null
    /** The carrier's verdict when the silent-auth URL is fetched. */
    @Volatile var snaVerifies = true
    @Volatile var pollInterval = 200L
    @Volatile var pollTimeout = 7000L
    private val states = ConcurrentHashMap.newKeySet<String>()
    private val users = ConcurrentHashMap<String, String>() // verified identifier -> uid
    private val passkeys = ConcurrentHashMap<String, String>() // uid -> credential id
    private val sessions = ConcurrentHashMap<String, String>() // session token -> uid
    private val dbis = ConcurrentHashMap<String, String>() // device-bound identity id -> identifier
    private lateinit var server: HttpServer
    lateinit var url: String
        private set

    fun start(): SignInServerStandIn {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { handle(it) }
        server.start()
        url = "http://127.0.0.1:${server.address.port}/"
        return this
    }

    fun stop() = server.stop(0)

    /** The state is no longer valid: calls naming it get error 7005. */
    fun expire(state: String) = states.remove(state)

    fun requests(pathPart: String) = requests.filter { pathPart in it.path }

    private fun handle(ex: HttpExchange) {
        val q = (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }
            .associate { dec(it.substringBefore("=")) to dec(it.substringAfter("=", "")) }
        val r = Recorded(ex.requestMethod, ex.requestURI.path, q,
            ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }, ex.requestBody.readBytes().decodeToString())
        requests += r
        val (code, answer, location) = synchronized(this) {
            try { route(r) } catch (e: Exception) { fail(400, "7000", "Bad request: ${e.message}") }
        }
        location?.let { ex.responseHeaders.add("Location", it) }
        val bytes = answer?.toString()?.toByteArray() ?: ByteArray(0)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(r: Recorded): Out {
        val seg = r.path.trim('/').split("/")
        val last = seg.last()
        val json = if (r.body.isBlank()) JSONObject() else JSONObject(r.body)
        when {
            r.path == "/v2/state" -> return ok(obj("state" to id().also { states += it }))
            seg[0] == "events" -> return ok(null)
            r.path == "/v4/session/authenticate" -> return refreshSession(json, r.headers)
            seg[0] == "sna" && last == "done" -> return ok(obj("status" to "done"))
            seg[0] == "link" || seg[0] == "sna" -> {
                // A link opened, a message sent from the other app, or the carrier's hop: the number is verified.
                val t = transactions.values.firstOrNull { it.token == last } ?: return fail(404, "7004", "Unknown link")
                t.status = if (seg[0] == "link" || snaVerifies) "SUCCESS" else "FAILED"
                val uri = t.body.optString("loginUri")
                return if (seg[0] == "sna") Triple(302, null, "${url}sna/done")
                else if (uri.isEmpty()) ok(null) else Triple(302, null, "$uri?code=${t.code}")
            }
        }
        if (seg[0] != "v3" || last !in states) return fail(400, "7005", "Invalid or expired state")
        if (seg[1] == "merchant") return ok(merchantConfig(json.optString("uid")))
        if (seg.getOrNull(4) == "intent") return intent(last, json)
        val t = transactions[last] ?: return fail(400, "7004", "No transaction for this state")
        when (seg.getOrNull(4)) {
            "status" -> return ok(status(t))
            "otp" -> if (t.otp == null || json.optString("otp") != t.otp) return fail(400, "7010", "Invalid OTP") else t.otp = null
            "code" -> if (!codeAccepted(t, json)) return fail(400, "7010", "Invalid code")
            "silent-auth-status" -> {
                // lapseMeta is the SDK giving up on the carrier: the number is not verified.
                if (t.status == "PENDING" && r.query.containsKey("lapseMeta")) t.status = "FAILED"
                if (t.status != "FAILED") return ok(status(t))
                val fallback = Txn(t.state, Mode.OTP, t.body, t.uid).also { transactions[t.state] = it }
                return ok(status(t).put("quantumLeap", leap(fallback)))
            }
            else -> return fail(404, "7404", "No such path")
        }
        t.status = "SUCCESS"
        return ok(status(t))
    }

    private fun merchantConfig(uid: String): JSONObject {
        val known = users.filterValues { it == uid }.keys.map {
            obj("type" to if ("@" in it) "EMAIL" else "MOBILE", "value" to it, "dbiId" to id().also { d -> dbis[d] = it })
        }
        return obj("merchant" to obj("config" to obj("isIdentityDiscoveryUiDisabled" to false), "channel" to obj("isSilentAuthEnabled" to true)),
            "deviceBindIdentity" to JSONArray(known), "deviceBindingTnc" to obj("consentText" to "I agree to the terms", "link" to "${url}tnc"))
    }

    private fun intent(state: String, b: JSONObject): Out {
        // A one-tap pick names the identity by the id the merchant config gave it (uiIds).
        val ident = b.optString("mobile").ifEmpty { b.optString("email") }.ifEmpty { b.optJSONArray("uiIds")?.optString(0)?.let { dbis[it] }.orEmpty() }
        val ch = b.optString("channel")
        val mode = nextIntentMode ?: when {
            b.optBoolean("triggerWebauthn") -> Mode.PASSKEY
            b.optBoolean("silentAuthEnabled") -> Mode.SNA
            ch == "GMAIL" || ch == "FACEBOOK" -> Mode.SOCIAL
            ch == "TRUECALLER" -> Mode.TRUECALLER
            else -> Mode.OTP
        }
        if (ident.isEmpty() && mode !in setOf(Mode.SOCIAL, Mode.TRUECALLER, Mode.PASSKEY))
            return fail(400, "7002", "A mobile number or email is required")
        nextIntentMode = null
        val t = Txn(state, mode, b, b.optString("uid").ifEmpty { null } ?: users[ident] ?: id())
        transactions[state] = t
        return ok(obj("quantumLeap" to leap(t)))
    }

    private fun leap(t: Txn): JSONObject {
        val b = t.body
        val (channel, intent) = when (t.mode) {
            Mode.OTP -> "OTP" to null
            Mode.LINK -> "MAGIC_LINK" to "https://127.0.0.1:${server.address.port}/link/${t.token}" // served here over http
            Mode.APP -> "WHATSAPP" to "whatsapp://send?text=${t.token}"
            Mode.POLL -> "MAGIC_LINK" to null
            Mode.SNA -> "SILENT_AUTH" to "${url}sna/${t.token}"
            Mode.PASSKEY -> "DEVICE" to passkeyRequest(t)
            Mode.SOCIAL -> b.optString("channel") to "${url}oauth?nonce=${t.nonce}&client_id=${b.optString("appId")}"
            Mode.TRUECALLER -> "TRUECALLER" to "truecallersdk://truesdk?state=${t.nonce}"
        }
        if (t.mode == Mode.OTP || t.mode == Mode.POLL) {
            t.otp = nextOtp ?: List(b.optString("otpLength").toIntOrNull() ?: 6) { rnd.nextInt(10) }.joinToString("")
            nextOtp = null
        }
        t.channel = channel
        t.medium = b.optString("deliveryMethod").ifEmpty { if (b.optString("mobile").isEmpty() && "@" in b.optString("email")) "EMAIL" else "SMS" }
        return obj("asId" to t.asId, "channel" to channel, "channelAuthToken" to t.token, "channels" to JSONArray(listOf(channel)),
            "intent" to intent, "pollingRequired" to (t.mode in setOf(Mode.APP, Mode.POLL, Mode.SNA)), "state" to t.state,
            "status" to "PENDING", "timerSettings" to obj("interval" to pollInterval, "timeout" to pollTimeout), "uid" to t.uid,
            "communicationMode" to t.medium, "otpLength" to t.otp?.length, "ipHint" to "IPV4".takeIf { t.mode == Mode.SNA })
    }

    private fun passkeyRequest(t: Txn): String {
        val register = !passkeys.containsKey(t.uid)
        val data = obj("challenge" to t.nonce, "rpId" to "127.0.0.1", "timeout" to pollTimeout)
        if (register) data.put("rp", obj("id" to "127.0.0.1", "name" to "Prirador"))
            .put("user", obj("id" to b64(t.uid), "name" to t.body.optString("mobile")))
            .put("pubKeyCredParams", JSONArray().put(obj("type" to "public-key", "alg" to -7)))
        else data.put("allowCredentials", JSONArray().put(obj("type" to "public-key", "id" to passkeys[t.uid])))
        return obj("isRegistration" to register, "data" to data.toString()).toString()
    }

    /** A passkey answer must carry the challenge issued; an SSO answer must be a success (Truecaller's for the nonce issued). */
    private fun codeAccepted(t: Txn, b: JSONObject): Boolean = when {
        b.has("webauthnData") -> {
            val data = b.optString("webauthnData")
            val client = runCatching {
                Base64.getUrlDecoder().decode(JSONObject(data).getJSONObject("response").getString("clientDataJSON")).decodeToString()
            }.getOrDefault("")
            (t.mode == Mode.PASSKEY && (t.nonce in data || t.nonce in client)).also {
                if (it) passkeys[t.uid] = runCatching { JSONObject(data).optString("id") }.getOrDefault("").ifEmpty { id() }
            }
        }
        b.has("ssoSdkResponse") -> {
            val sso = JSONObject(b.getString("ssoSdkResponse"))
            sso.optBoolean("success", true) && !sso.has("errorCode") && (t.mode == Mode.SOCIAL ||
                t.mode == Mode.TRUECALLER && sso.optString("state") == t.nonce && sso.optString("code").isNotEmpty())
        }
        else -> b.optString("code") == t.code
    }

    private fun status(t: Txn): JSONObject {
        val b = t.body
        val ident = b.optString("mobile").ifEmpty { b.optString("email") }
        val done = t.status == "SUCCESS"
        if (done && ident.isNotEmpty()) users[ident] = t.uid
        val user = obj("uid" to t.uid, "mobile" to b.optString("mobile").ifEmpty { null }, "email" to b.optString("email").ifEmpty { null })
        val auth = obj("asId" to t.asId, "channel" to t.channel, "communicationMode" to t.medium, "communicationDelivered" to true, "isCrossDevice" to false,
            "status" to t.status, "token" to t.token, "uiId" to t.state, "user" to user, "webauthnRegistered" to passkeys.containsKey(t.uid))
        return obj("authDetail" to auth, "config" to obj("isIdentityDiscoveryUiDisabled" to false),
            "otpVerificationDetail" to JSONObject(), "oneTap" to if (done) oneTap(t, ident) else null)
    }

    private fun oneTap(t: Txn, ident: String): JSONObject {
        val identity = obj("channel" to t.channel, "identityType" to if ("@" in ident) "EMAIL" else "MOBILE", "identityValue" to ident,
            "methods" to JSONArray(listOf(if (t.mode == Mode.SNA) t.channel else t.medium)), "verified" to true, "verifiedAt" to java.time.Instant.now().toString())
        return obj("status" to "SUCCESS", "requestId" to t.token, "sessionInfo" to newSession(t.uid),
            "data" to obj("token" to t.token, "userId" to t.uid, "identities" to JSONArray().put(identity)))
    }

    private fun newSession(uid: String, token: String = id().also { sessions[it] = uid }): JSONObject {
        val jwt = listOf("""{"alg":"none","typ":"JWT"}""", obj("sub" to uid, "sid" to token).toString()).joinToString(".") { b64(it) } + "."
        return obj("sessionToken" to token, "refreshToken" to id(), "sessionTokenJWT" to jwt, "sessionId" to id())
    }

    /** Extends a session it issued (its token stays valid); the token may come in the body or the headers. */
    private fun refreshSession(b: JSONObject, headers: Map<String, String>): Out {
        val token = b.optString("sessionToken").ifEmpty { headers["sessiontoken"].orEmpty() }
        val uid = sessions[token] ?: return fail(401, "7401", "Unknown session")
        return ok(newSession(uid, token))
    }

    private fun ok(o: JSONObject?): Out = Triple(200, o, null)

    private fun fail(http: Int, code: String, msg: String): Out =
        Triple(http, obj("errorCode" to code, "errorMessage" to msg), null)

    companion object {
        private fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { (k, v) -> put(k, v) } }
        private val rnd = SecureRandom()
        private fun id() = List(16) { "0123456789abcdef"[rnd.nextInt(16)] }.joinToString("")
        private fun b64(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())
        private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")
    }
}
