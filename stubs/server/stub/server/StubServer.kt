// Stand-in for the app's backend (not to be had): a small in-memory server on the JDK's HttpServer.
// Every route answers under /api/<path> and /<path>, GET or POST, with {code, msg, data} (code 0 =
// success, 3/700/701 = not logged in / token invalid / logged in elsewhere). This core holds the
// routing, parameters, sessions, SMS codes, operator data (data.json) and its pages (h5/); each area
// file adds its routes through `route` and is listed in `areas`. /stub/... is the control interface.
package stub.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/** The area files: each registers its routes on the server. */
private val areas = listOf(
    StubServer::userArea,
    StubServer::orderArea,
    StubServer::walletArea,
    StubServer::accountArea,
    StubServer::placeArea,
    StubServer::couponArea,
    StubServer::safetyArea,
    StubServer::invoiceArea,
    StubServer::orderPayArea,
)

private val rnd = SecureRandom()
fun hex(bytes: Int) = ByteArray(bytes).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }
fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

class Fail(val code: Int, msg: String) : Exception(msg)
fun fail(msg: String, code: Int = 1): Nothing = throw Fail(code, msg)

/** One request: its merged parameters, uploaded files, and the user its token names. */
class Call(private val server: StubServer, val params: Map<String, String>, val files: Map<String, ByteArray>, private val token: String?) {
    operator fun get(key: String) = params[key].orEmpty()
    /** The logged-in user; answers 3, 700 or 701 when the token is missing, unknown or replaced. */
    val user: User by lazy { server.session(token) }
}

/** A user as the app's models/User reads it; token and randomKey stay out of the JSON. */
class User(val id: String, var areaNo: String, var phone: String) {
    val companyId = ""
    var nickName = ""
    var gender = ""
    var birthday = ""
    var openId = ""
    var unionId = ""
    val easemobId = "u$id"
    val easemobPwd = hex(8)
    var realName = ""
    var avatar = ""
    var idCard = ""
    var idCardImgA = ""
    var idCardImgB = ""
    val showId = id
    val isLock = "0"
    var openSecretPhone = 1
    /** Emergency contacts; isAddEmergencyContact (OrderArea.kt) asks whether there is one. */
    @Transient val contacts = ArrayList<EmergencyContact>()
    @Transient var token = ""
    @Transient var randomKey = ""
}

class StubServer(port: Int = 0, val dir: File = File(System.getProperty("stub.dir", "stubs/server")), socketPort: Int = 0) {
    private val http = HttpServer.create(InetSocketAddress(port), 0)
    val port get() = http.address.port
    /** The order socket (OrderSocket.kt) on its own port. */
    val socket = OrderSocket(socketPort)
    val socketPort get() = socket.port
    val gson = Gson()
    /** What an operator enters (app settings, ...), from data.json. */
    val data: JsonObject = File(dir, "data.json").reader().use { JsonParser.parseReader(it).asJsonObject }
    val users = LinkedHashMap<String, User>()
    /** Orders by id and the drivers placed by the control interface (OrderArea.kt). */
    val orders = LinkedHashMap<String, Order>()
    val drivers = LinkedHashMap<String, Driver>()
    private val tokens = HashMap<String, String>()
    private val codes = HashMap<String, String>()
    private val routes = HashMap<String, (Call) -> Any?>()

    init {
        route("stub/sms") { codes["${it["phone"]}/${it["codeType"].ifEmpty { "0" }}"] ?: fail("no code sent") }
        areas.forEach { it(this) }
        http.createContext("/") { synchronized(this) { handle(it) } }
    }

    fun start() = apply {
        http.start()
        socket.start()
    }

    fun stop() {
        http.stop(0)
        socket.stop()
    }
    fun route(path: String, handler: (Call) -> Any?) { routes[path] = handler }

    fun session(token: String?): User {
        if (token.isNullOrEmpty()) fail("请先登录", 3)
        val user = users.getValue(tokens[token] ?: fail("登录已失效，请重新登录", 700))
        if (user.token != token) fail("您的账号已在其他设备登录", 701)
        return user
    }

    /** A new session for the user: the older token now answers 701, its socket hears code 6. */
    fun login(user: User): Map<String, String> {
        socket.loggedIn(user.id)
        user.token = hex(16)
        user.randomKey = hex(8)
        tokens[user.token] = user.id
        return mapOf("id" to user.id, "randomKey" to user.randomKey, "token" to user.token)
    }

    fun findUser(areaNo: String, phone: String) = users.values.firstOrNull { it.phone == phone && it.areaNo == areaNo }
    fun newUser(areaNo: String, phone: String) = User((1001 + users.size).toString(), areaNo, phone).also { users[it.id] = it }

    /** The SMS gateway's stand-in: the code goes to the log, and to /stub/sms. */
    fun sendCode(areaNo: String, phone: String, type: String) {
        val code = "%06d".format(rnd.nextInt(1000000))
        codes["$phone/$type"] = code
        println("SMS code for $areaNo $phone (type $type): $code")
    }

    fun takeCode(phone: String, type: String, code: String) {
        if (code.isEmpty() || codes["$phone/$type"] != code) fail("验证码错误")
        codes.remove("$phone/$type")
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trim('/').removePrefix("api/")
        try {
            if (path.startsWith("h5/")) return page(ex, path)
            val handler = routes[path] ?: return send(ex, 404, 404, "no such path: $path", null)
            val token = ex.requestHeaders.getFirst("token")
            val params = HashMap<String, String>()
            val files = HashMap<String, ByteArray>()
            query(ex.requestURI.rawQuery, params)
            body(ex, token, params, files)
            send(ex, 200, 0, "success", handler(Call(this, params, files, token)))
        } catch (f: Fail) {
            send(ex, 200, f.code, f.message, null)
        } catch (e: Exception) {
            e.printStackTrace()
            send(ex, 500, 500, e.toString(), null)
        }
    }

    private fun body(ex: HttpExchange, token: String?, params: MutableMap<String, String>, files: MutableMap<String, ByteArray>) {
        val bytes = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val text = String(bytes, Charsets.UTF_8)
        when {
            text.isBlank() -> return
            type.startsWith("multipart/") -> multipart(String(bytes, Charsets.ISO_8859_1), type.substringAfter("boundary=").trim('"'), params, files)
            "json" in type || text.trimStart().startsWith("{") -> json(text, token, params)
            else -> query(text, params)
        }
    }

    /** A JSON body; the {object, sign} form carries Base64 JSON signed with md5(object + randomKey). */
    private fun json(text: String, token: String?, params: MutableMap<String, String>) {
        var o = JsonParser.parseString(text).asJsonObject
        if (o.has("object") && o.has("sign")) {
            val obj = o["object"].asString
            if (md5(obj + session(token).randomKey) != o["sign"].asString) fail("签名错误")
            o = JsonParser.parseString(String(Base64.getDecoder().decode(obj), Charsets.UTF_8)).asJsonObject
        }
        for ((k, v) in o.entrySet()) params[k] = if (v.isJsonPrimitive) v.asString else if (v.isJsonNull) "" else v.toString()
    }

    private fun multipart(body: String, boundary: String, params: MutableMap<String, String>, files: MutableMap<String, ByteArray>) {
        for (part in body.split("--$boundary")) {
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("; name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val value = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            if ("filename=" in head) files[name] = value else params[name] = String(value, Charsets.UTF_8)
        }
    }

    private fun query(q: String?, params: MutableMap<String, String>) {
        for (pair in q.orEmpty().split('&').filter { it.isNotEmpty() })
            params[URLDecoder.decode(pair.substringBefore('='), "UTF-8")] = URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
    }

    private fun page(ex: HttpExchange, path: String) {
        val file = File(dir, path)
        if (".." in path || !file.isFile) return send(ex, 404, 404, "no such page: $path", null)
        write(ex, 200, "text/html; charset=utf-8", file.readBytes())
    }

    private fun send(ex: HttpExchange, status: Int, code: Int, msg: String?, data: Any?) =
        write(ex, status, "application/json; charset=utf-8", gson.toJson(mapOf("code" to code, "msg" to msg.orEmpty(), "data" to data)).toByteArray())

    private fun write(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

/** Starts the server alone on the ports in args[0] and args[1] (socket; 0 or none: a free port) and prints them. */
fun main(args: Array<String>) {
    val server = StubServer(args.getOrNull(0)?.toInt() ?: 0, socketPort = args.getOrNull(1)?.toInt() ?: 0).start()
    println("Stub server listening on port ${server.port}, order socket on port ${server.socketPort}")
}
