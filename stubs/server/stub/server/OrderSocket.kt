// Stand-in for the backend's order socket: a plain TCP server, one thread per connection, speaking
// newline-framed UTF-8 JSON. The client's heartbeat {"code":"10","data":"{\"lat\":..,\"lon\":..,\"id\":
// \"<userId>\"}"} binds its connection to that user (the latest connection wins). The server pushes
// lines {"code":"<c>","data":"<json string>"}: 1 order state {orderId, state, code}, 2 a booking's
// driver responded {orderId}, 3 driver location {orderId, lat, lon, addUpMeter}, 4 trip changed
// {orderId}, 5 cancel fee paid {orderId}, 6 logged in elsewhere {}. Pushes to no connection are dropped.
package stub.server

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

class OrderSocket(port: Int) {
    private val server = ServerSocket(port)
    val port: Int get() = server.localPort
    private val gson = Gson()
    private val open = ArrayList<Conn>()
    private val bound = HashMap<String, Conn>()

    private inner class Conn(val socket: Socket, val n: Int) {
        private val out = socket.getOutputStream().writer(Charsets.UTF_8)
        @Synchronized fun send(line: String) = try {
            out.write(line + "\n")
            out.flush()
        } catch (e: IOException) {
        }
    }

    fun start() = thread(isDaemon = true, name = "order-socket") {
        while (true) {
            val s = try { server.accept() } catch (e: IOException) { break }
            val c = synchronized(this) { Conn(s, open.size + 1).also { open.add(it) } }
            thread(isDaemon = true) { serve(c) }
        }
    }

    fun stop() {
        server.close()
        synchronized(this) { open.forEach { it.socket.close() } }
    }

    private fun serve(c: Conn) {
        try {
            c.socket.getInputStream().bufferedReader(Charsets.UTF_8).forEachLine { heartbeat(c, it) }
        } catch (e: IOException) {
        }
        c.socket.close()
        synchronized(this) { bound.values.remove(c) }
    }

    private fun heartbeat(c: Conn, line: String) {
        val id = try {
            val msg = JsonParser.parseString(line).asJsonObject
            if (msg["code"].asString != "10") return
            JsonParser.parseString(msg["data"].asString).asJsonObject["id"].asString
        } catch (e: Exception) {
            return
        }
        synchronized(this) { if ((bound[id]?.n ?: 0) <= c.n) bound[id] = c }
    }

    fun push(userId: String, code: String, data: Any) {
        synchronized(this) { bound[userId] }?.send(gson.toJson(mapOf("code" to code, "data" to gson.toJson(data))))
    }

    /** A new login of the user: the connection bound so far hears code 6, and its output ends. */
    fun loggedIn(userId: String) {
        val c = synchronized(this) { bound.remove(userId) } ?: return
        c.send(gson.toJson(mapOf("code" to "6", "data" to "{}")))
        try { c.socket.shutdownOutput() } catch (e: IOException) { }
    }
}
