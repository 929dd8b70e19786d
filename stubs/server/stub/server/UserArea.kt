// Stand-in for the backend's login endpoints (LoginActivity, BindPhoneActivity and the code entry
// screen, the legal-pages dialog): registration check, SMS codes, SMS and WeChat login, the phone
// binding of a WeChat login, the user's detail and the app settings.
package stub.server

fun StubServer.userArea() {
    route("user/isRegist") { findUser(it["areaNo"], it["phone"]) != null }
    route("smsRecord/sendSms") {
        if (it["phone"].isEmpty()) fail("手机号不能为空")
        sendCode(it["areaNo"], it["phone"], it["codeType"].ifEmpty { "0" })
        null
    }
    // With openId/unionId it is the phone binding of an unbound WeChat login: the code is the
    // binding one (type 5) and the WeChat ids go to the phone's user. First login creates the user,
    // with the WeChat nickname, avatar and gender sent.
    route("user/auth") {
        val bind = it["openId"].isNotEmpty() || it["unionId"].isNotEmpty()
        takeCode(it["phone"], if (bind) "5" else "0", it["code"])
        val user = findUser(it["areaNo"], it["phone"]) ?: newUser(it["areaNo"], it["phone"]).apply {
            nickName = it["nickName"]
            avatar = it["avatar"]
            gender = it["gender"]
        }
        if (bind) {
            user.openId = it["openId"]
            user.unionId = it["unionId"]
        }
        login(user)
    }
    // Logs in the user bound to the WeChat ids; data null when none is (the app then binds a phone).
    route("user/wechatAuth") { c ->
        users.values.firstOrNull {
            c["openId"].isNotEmpty() && it.openId == c["openId"] || c["unionId"].isNotEmpty() && it.unionId == c["unionId"]
        }?.let { login(it) }
    }
    route("user/detail") { it.user }
    route("more/queryAppSet") { data["appSettings"] }
}
