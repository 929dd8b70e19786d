// Stand-in for the backend's account endpoints (phone change, WeChat unbinding, real-name
// authentication, profile, privacy number) and its file upload. Real name and ID number are kept
// Base64-encoded, as the app keeps and reads them; uploads are kept in memory under their URL's name.
package stub.server

import java.util.Base64

private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
private fun unb64(s: String) = String(Base64.getDecoder().decode(s))

fun StubServer.accountArea() {
    val checked = HashSet<String>()
    val files = HashMap<String, ByteArray>()

    // First step of a phone change: the old phone and the last 8 characters of the user's ID card.
    route("user/queryByPhoneAndIdCard") {
        val user = it.user
        if (user.idCard.isEmpty()) fail("请先完成实名认证")
        val last8 = it["idCard"].uppercase()
        if (it["phone"] != user.phone || it["areaNo"] != user.areaNo || last8.length < 8 || !unb64(user.idCard).endsWith(last8))
            fail("手机号或身份证号不正确")
        checked += user.id
        true
    }
    // Second step: the new phone with its SMS code (type 2), only after the first step.
    route("safeZone/updatePhone") {
        val user = it.user
        if (user.id !in checked) fail("请先验证旧手机号")
        val owner = findUser(it["newAreaNo"], it["newPhone"])
        if (owner != null) fail(if (owner === user) "新手机号不能与原手机号相同" else "该手机号已被注册")
        takeCode(it["newPhone"], "2", it["code"])
        user.phone = it["newPhone"]
        user.areaNo = it["newAreaNo"]
        checked -= user.id
        null
    }
    route("user/updateBindOpenId") {
        it.user.openId = it["openId"]
        it.user.unionId = it["unionId"]
        null
    }
    route("file/upload") { c ->
        c.user
        val bytes = c.files.values.firstOrNull()?.takeIf { it.isNotEmpty() } ?: fail("请选择文件")
        val name = hex(8) + ".jpg"
        files[name] = bytes
        "http://127.0.0.1:$port/upload/$name"
    }
    route("user/realNameAuth") {
        val user = it.user
        if (user.realName.isNotEmpty()) fail("已完成实名认证")
        if (it["realName"].isBlank()) fail("姓名不能为空")
        if (!Regex("\\d{15}|\\d{17}[\\dXx]").matches(it["idCard"])) fail("身份证号格式不正确")
        val images = listOf(it["idCardImgA"], it["idCardImgB"])
        if (images.any { url -> url.substringAfterLast('/') !in files }) fail("请上传身份证照片")
        user.realName = b64(it["realName"].trim())
        user.idCard = b64(it["idCard"].uppercase())
        user.idCardImgA = images[0]
        user.idCardImgB = images[1]
        null
    }
    // Only the fields sent change.
    route("user/updateInfo") { c ->
        val user = c.user
        c.params["nickName"]?.let { user.nickName = it.trim().ifEmpty { fail("昵称不能为空") } }
        c.params["avatar"]?.let { user.avatar = it }
        c.params["gender"]?.let { user.gender = it.takeIf { g -> g == "男" || g == "女" } ?: fail("性别不正确") }
        c.params["birthday"]?.let { user.birthday = it.takeIf { b -> Regex("\\d{4}-\\d{2}-\\d{2}").matches(b) } ?: fail("生日格式不正确") }
        null
    }
    // Switches the privacy number and answers the new state (1 on, 0 off).
    route("safeZone/openSecretPhone") { it.user.run { openSecretPhone = 1 - openSecretPhone; openSecretPhone } }
    // Control: the size of an uploaded file, by its name.
    route("stub/file") { files[it["name"]]?.size ?: fail("no such file") }
}
