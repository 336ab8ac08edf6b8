// Stand-in for the app's REST server (Conts.REST_URL), which can't be had here: a small working
// server in memory, answering every call of com.app.knowme.api.Api as the app sends it. Mail
// (confirmation codes, password resets, pro requests) goes to its log and to `mails`. Uploaded
// avatars are kept as pictures and served at /avatar/<id>, the address img names. The tariff
// stays "free" (unpaid) unless a test's own call to setTariff changes it.
// Start it in-process with Server.start() (the app then finds it through the rest.url property),
// or on its own: main(["--port", "8080", "--account", "email:password:role", ...]).
package stubs

import com.app.knowme.models.Company
import com.app.knowme.models.PrivateFields
import com.app.knowme.models.PrivateSetting
import com.app.knowme.models.UserInfo
import com.google.gson.Gson
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import kotlin.random.Random

class Account(val id: String, var email: String, var password: String, var role: String, var confirmed: Boolean) {
    var code: String? = null
    var bracelet: String? = null
    var avatar: ByteArray? = null
    var profile: UserInfo = UserInfo(
        _id = id, tariff = "free", status = "", name = "", surname = "", phonenumber = "", email = email,
        emergencyEmail = "", organ_donor = null, medications = null, medical_devices = null, vaccinations = null,
        company = Company(), preferences = PrivateFields(PrivateSetting(false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false, false)))
}

class Server(port: Int = 0) {
    private val gson = Gson()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val accounts = mutableListOf<Account>()
    private val sessions = mutableMapOf<String, Account>()
    val mails = mutableListOf<Pair<String, String>>()
    val checkIns = mutableListOf<Map<String, String?>>()
    val reports = mutableListOf<Map<String, String?>>()
    val logs = mutableListOf<String>()
    val url: String get() = "http://127.0.0.1:${http.address.port}/api/"

    init {
        http.createContext("/api/") { exchange -> synchronized(this) { handle(exchange) } }
        // Uploaded avatars, served as pictures at the address in img, to anyone.
        http.createContext("/avatar/") { exchange ->
            val bytes = synchronized(this) { accounts.firstOrNull { it.id == exchange.requestURI.path.removePrefix("/avatar/") }?.avatar }
            exchange.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
            exchange.responseBody.use { out -> bytes?.let { out.write(it) } }
        }
    }

    fun start(): Server {
        http.start()
        System.setProperty("rest.url", url)
        return this
    }

    /** A new account has no avatar yet: its img is left out, as for any field not filled in. */
    fun addAccount(email: String, password: String, role: String = "", confirmed: Boolean = true): Account =
        Account(UUID.randomUUID().toString().replace("-", "").take(24), email, password, role, confirmed).also {
            it.profile = copy(it.profile, JsonObject().apply { add("img", JsonNull.INSTANCE) })
            accounts.add(it)
        }

    fun account(email: String): Account? = accounts.firstOrNull { it.email == email }

    /** Only a test's own call makes a user pro: the stand-in never takes a payment. */
    fun setTariff(email: String, tariff: String) {
        account(email)!!.profile = copy(account(email)!!.profile, JsonObject().apply { addProperty("tariff", tariff) })
    }

    private fun mail(to: String, text: String) {
        mails.add(to to text)
        println("stub server: mail to $to: $text")
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/api/")
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val form = if (exchange.requestHeaders.getFirst("Content-Type")?.startsWith("application/x-www-form-urlencoded") == true)
            body.split("&").filter { it.contains("=") }.associate { part ->
                part.substringBefore("=").let { URLDecoder.decode(it, "UTF-8") } to URLDecoder.decode(part.substringAfter("="), "UTF-8")
            } else emptyMap()
        val json = if (body.startsWith("{")) gson.fromJson(body, JsonObject::class.java) else JsonObject()
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            ?: exchange.requestHeaders.getFirst("token")
        val me = sessions[token]
        val answer: Any = try {
            route(exchange.requestMethod, path, form, json, me, token)
        } catch (e: NoSuchElementException) {
            fail(e.message ?: "not found")
        }
        val bytes = gson.toJson(answer).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, form: Map<String, String>, json: JsonObject, me: Account?, token: String?): Any {
        val segments = path.split("/")
        when {
            path == "auth/signin" -> {
                val account = account(json.get("username")?.asString ?: "")
                return when {
                    account == null || account.password != json.get("password")?.asString -> fail("wrong email or password")
                    !account.confirmed -> fail("email not verified")
                    else -> signedIn(account)
                }
            }
            path == "auth/signup" -> {
                if (account(form.getValue("email")) != null) return fail("user exists")
                val account = addAccount(form.getValue("email"), form.getValue("password"), confirmed = false)
                sendCode(account)
                return signedIn(account)
            }
            segments.size == 3 && segments[0] == "auth" && segments[2] == "signup" -> {
                if (account(form.getValue("email")) != null) return fail("user exists")
                val account = addAccount(form.getValue("email"), form.getValue("password"))
                form["profile"]?.let { account.profile = copy(account.profile, gson.fromJson(it, JsonObject::class.java)) }
                return signedIn(account)
            }
            segments.size == 3 && segments[0] == "auth" && segments[2] == "signin" -> {
                val account = account(form["username"] ?: "")
                return if (account == null || account.password != form["password"]) fail("wrong email or password")
                else signedIn(account)
            }
            path == "auth/confirm/send" -> return stub { sendCode(known(form.getValue("email"))) }
            path == "auth/password/reset" ->
                return stub { mail(known(form.getValue("email")).email, "password reset") }
            path == "auth/confirm" -> {
                val account = known(form.getValue("email"))
                if (account.code == null || account.code != form["code"]) return fail("invalid code")
                account.confirmed = true
                return stub {}
            }
            path == "log" -> {
                logs.add(form.getValue("log"))
                return JsonObject()
            }
            path == "pro" -> return stub { mail(form.getValue("email"), "pro request") }
            path == "patient/pin" -> {
                val account = byId(form.getValue("id"))
                return if (account.profile.pin.isNotEmpty() && account.profile.pin == form["pin"]) full(account)
                else fail("wrong pin")
            }
            // Anyone may report an incident; who sent it is known only when someone is signed in.
            path == "report" -> {
                reports.add(mapOf("by" to me?.id, "id" to form["id"], "lat" to form["lat"], "lng" to form["lng"]))
                return message("success", "report sent")
            }
            method == "GET" && segments.size == 3 && path.startsWith("patient/public/") -> return user(public(byId(segments[2])))
        }
        // Everything below needs a session.
        me ?: return fail("not signed in")
        return when {
            path == "auth/logout" -> {
                sessions.remove(token)
                message("success", "")
            }
            path == "patient" -> full(byId(json.get("_id")?.asString ?: ""))
            path == "checkin" -> {
                byId(json.get("_id")?.asString ?: "")
                checkIns.add(mapOf("by" to me.id, "id" to json.get("_id").asString, "lat" to text(json, "lat"), "lng" to text(json, "lng")))
                message("success", "checked in")
            }
            path == "users" -> {
                addAccount("", UUID.randomUUID().toString())
                message("success", "user created")
            }
            path == "users/without-bracelet" -> body(mapOf("users" to accounts.filter { it.role == "" && it.bracelet == null }
                .map { mapOf("name" to it.profile.name, "_id" to it.id, "name2" to it.profile.surname) }))
            path == "bracelet/check" -> {
                val account = byId(json.get("_id").asString)
                if (account.bracelet == null) message("success", "no bracelet yet") else message("fail", "user already has a bracelet")
            }
            path == "bracelet/write" -> {
                val bracelet = text(json, "bid")
                if (accounts.any { it.bracelet != null && it.bracelet == bracelet }) message("fail", "bracelet is taken")
                else {
                    byId(json.get("_id").asString).bracelet = bracelet
                    message("success", "bracelet written")
                }
            }
            path == "bracelet/rewrite" -> {
                val bracelet = text(json, "bid")
                accounts.filter { it.id == text(json, "oid") || (bracelet != null && it.bracelet == bracelet) }.forEach { it.bracelet = null }
                byId(json.get("_id").asString).bracelet = bracelet
                message("success", "bracelet rewritten")
            }
            path == "bracelet/clear" -> stub { byId(form.getValue("id")).bracelet = null }
            path == "profile" && method == "GET" -> body(mapOf("user" to me.profile))
            path == "profile" && method == "DELETE" -> stub {
                accounts.remove(me)
                sessions.values.removeAll { it == me }
            }
            path == "profile" -> stub {
                val edits = gson.fromJson(form.getValue("profile"), JsonObject::class.java)
                listOf("_id", "email", "tariff", "img").forEach { edits.remove(it) }
                me.profile = copy(me.profile, edits)
            }
            path == "profile/avatar" -> stub {
                val avatar = Base64.getMimeDecoder().decode(form.getValue("avatar").substringAfter(","))
                me.avatar = avatar
                // A new address for each picture, so that no cache shows the old one.
                val img = "http://127.0.0.1:${http.address.port}/avatar/${me.id}?${avatar.contentHashCode()}"
                me.profile = copy(me.profile, JsonObject().apply { addProperty("img", img) })
            }
            else -> fail("no such call: $method $path")
        }
    }

    private fun sendCode(account: Account) {
        account.code = Random.nextInt(100000, 1000000).toString()
        mail(account.email, "confirmation code ${account.code}")
    }

    private fun signedIn(account: Account): Any {
        val token = UUID.randomUUID().toString()
        sessions[token] = account
        return body(mapOf("userId" to account.id, "role" to account.role, "token" to token))
    }

    private fun known(email: String) = account(email) ?: throw NoSuchElementException("no user with this email")

    private fun byId(id: String) = accounts.firstOrNull { it.id == id } ?: throw NoSuchElementException("user not found")

    private fun text(json: JsonObject, name: String) = json.get(name)?.takeIf { !it.isJsonNull }?.asString

    /** The card that anyone may read: the PIN and the fields the person made private are left out. */
    private fun public(account: Account): JsonObject {
        val card = gson.toJsonTree(account.profile).asJsonObject
        card.remove("pin")
        val private = card.getAsJsonObject("preferences")?.getAsJsonObject("privateFields")
        private?.entrySet()?.filter { it.value.asBoolean }?.forEach { field ->
            card.remove(if (field.key == "name2") "surname" else field.key)
        }
        return card
    }

    private fun copy(profile: UserInfo, edits: JsonObject): UserInfo {
        val merged = gson.toJsonTree(profile).asJsonObject
        edits.entrySet().forEach { merged.add(it.key, it.value) }
        return gson.fromJson(merged, UserInfo::class.java)
    }

    private fun user(profile: Any) = body(mapOf("user" to profile))
    /** The whole record, marked as such: the card then offers no "Full access". */
    private fun full(account: Account) = user(copy(account.profile, JsonObject().apply { addProperty("isFill", true) }))
    private fun body(data: Any?) = mapOf("status" to "success", "data" to data, "message" to "")
    private fun stub(action: () -> Unit): Any {
        action()
        return body(JsonObject())
    }
    private fun fail(message: String) = mapOf("status" to "fail", "data" to null, "message" to message)
    private fun message(status: String, message: String) = mapOf("status" to status, "message" to message)
}

fun main(args: Array<String>) {
    val options = args.toList().chunked(2)
    val server = Server(options.firstOrNull { it[0] == "--port" }?.get(1)?.toInt() ?: 0)
    options.filter { it[0] == "--account" }.forEach { option ->
        val (email, password, role) = (option[1] + "::").split(":")
        server.addAccount(email, password, role)
    }
    server.start()
    println("stub server at ${server.url}")
}
