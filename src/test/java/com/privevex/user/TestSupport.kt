package com.privevex.user

import android.os.Looper
import com.google.gson.JsonParser
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer
import stub.server.User
import java.net.URL

/** Starts the stub server on a free port and points the app's server setting at it. */
fun startServer(): StubServer = StubServer().start().also {
    MMKV.defaultMMKV().encode("baseUrl", "http://127.0.0.1:${it.port}/")
}

/** A test against its own stub server, started before each test and stopped after it. */
abstract class ServerTest {
    lateinit var server: StubServer
    val mmkv: MMKV get() = MMKV.defaultMMKV()

    @Before
    fun startStubServer() {
        server = startServer()
    }

    @After
    fun stopStubServer() = server.stop()
}

/** Calls the server's control interface (/stub/...) and gives its data, or null on a refusal. */
fun StubServer.control(path: String): String? {
    val resp = JsonParser.parseString(URL("http://127.0.0.1:$port/stub/$path").readText()).asJsonObject
    return if (resp["code"].asInt == 0) resp["data"].let { if (it.isJsonPrimitive) it.asString else it.toString() } else null
}

/** Runs the main looper until [done] holds (requests run on other threads). */
fun waitUntil(what: String = "condition", done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}

/** A logged-in user, as the login screens leave it: the server's session kept where the app keeps it. */
fun loginAs(server: StubServer, phone: String): User = synchronized(server) {
    val user = server.findUser("86", phone) ?: server.newUser("86", phone)
    val login = server.login(user)
    MMKV.defaultMMKV().run {
        encode("userId", login["id"])
        encode("token", login["token"])
        encode("randomKey", login["randomKey"])
        encode("userPhone", phone)
        encode("userPhoneArea", "86")
        encode("easeMobAccount", user.easemobId)
        encode("easeMobPWD", user.easemobPwd)
    }
    user
}
