// Stand-in for the backend's user-centre endpoints of the coupon, message centre, invite and feedback
// screens (MyCouponsActivity, MessageCenterActivity, RecommendFriendsActivity, InviteRecordsActivity,
// FeedBackActivity), and the notice pages (h5/notice.html reads message/detail). What the operator
// and the invite page do goes through the control interface: /stub/coupon/grant, /stub/coupon/use,
// /stub/notice, /stub/invite/register; /stub/feedback lists the feedback received.
package stub.server

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.WeakHashMap

private fun time(millis: Long = System.currentTimeMillis()) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date(millis))
private const val DAY = 86_400_000L

/** A coupon as the app's models/Coupon reads it; state and day are computed from the expiry. */
class UserCoupon(val id: String, @Transient val userId: String, val money: Double, val fullMoney: Double, @Transient val expiry: Long, val serviceModuleIds: String) {
    @Transient var used = false
    val createTime = time()
    val expiryDate = time(expiry)
    var state = 0
    var day = ""
    fun refresh() = apply {
        state = if (used) 1 else if (expiry < System.currentTimeMillis()) 2 else 0
        day = if (state == 0) ((expiry - System.currentTimeMillis()) / DAY).toString() else "0"
    }
}

private val couponStore = WeakHashMap<StubServer, ArrayList<UserCoupon>>()

/** The coupons granted on this server, oldest first (an order that uses one sets `used`). */
val StubServer.coupons: ArrayList<UserCoupon> get() = couponStore.getOrPut(this) { ArrayList() }

/** A notice (isMessage 0: to everyone) or a system message (isMessage 1: to [to]), as models/NoticeMsg reads it. */
private class Notice(val id: String, @Transient val to: String?, val title: String, val content: String, val coverPlan: String, val isMessage: Int) {
    val createTime = time()
    var messageIsRead = 0
    var noticeIsRead = 0
}

/** A sign-up through [inviter]'s invite link, with the reward the inviter earned by it. */
private class Invite(val inviter: String, val time: String, val reward: Double)

private fun Call.page(list: List<Any>): List<Any> {
    val size = this["size"].toIntOrNull() ?: 20
    val current = this["current"].toIntOrNull() ?: 1
    return list.drop((current - 1).coerceAtLeast(0) * size).take(size)
}

fun StubServer.couponArea() {
    val notices = ArrayList<Notice>()
    val read = HashMap<String, MutableSet<String>>()
    val cleared = HashMap<String, MutableSet<String>>()
    val invites = HashMap<String, Invite>()
    val feedback = ArrayList<Map<String, String>>()
    val rewards = data.getAsJsonObject("inviteRewards")

    fun userOf(id: String) = users[id] ?: fail("no such user: $id")

    route("coupon/list") { c ->
        val state = c["state"].toIntOrNull() ?: 0
        c.page(coupons.filter { it.userId == c.user.id && it.refresh().state == state }.reversed())
    }
    route("coupon/delete") { c ->
        val coupon = coupons.firstOrNull { it.id == c["id"] && it.userId == c.user.id } ?: fail("优惠券不存在")
        if (coupon.refresh().state == 0) fail("未使用的优惠券不能删除")
        coupons.remove(coupon)
        null
    }

    fun visible(user: User) = notices.filter { (it.to == null || it.to == user.id) && it.id !in cleared[user.id].orEmpty() }
    fun marked(user: User) = visible(user).reversed().map { n ->
        val r = if (n.id in read[user.id].orEmpty()) 1 else 0
        n.apply { messageIsRead = r; noticeIsRead = r }
    }
    route("message/list") { marked(it.user) }
    route("message/read") { c ->
        val n = visible(c.user).firstOrNull { it.id == c["id"] } ?: fail("消息不存在")
        read.getOrPut(c.user.id) { HashSet() }.add(n.id)
        null
    }
    route("message/clear") { c ->
        cleared.getOrPut(c.user.id) { HashSet() }.addAll(visible(c.user).map { it.id })
        null
    }
    route("message/isTip") { c -> marked(c.user).any { it.noticeIsRead == 0 } }
    route("message/detail") { c -> notices.firstOrNull { it.id == c["id"] && it.to == null } ?: fail("公告不存在") }

    fun direct(id: String) = invites.filterValues { it.inviter == id }.keys
    fun record(id: String, reward: Double, parent: User?) = userOf(id).let { u ->
        mapOf("id" to u.id, "nickName" to u.nickName, "phone" to u.phone, "avatar" to u.avatar, "time" to invites.getValue(id).time,
            "totalMoney" to reward, "parentUser" to parent?.run { nickName.ifEmpty { phone.take(3) + "****" + phone.takeLast(4) } })
    }
    fun indirect(id: String) = direct(id).flatMap { m -> direct(m).map { record(it, rewards["indirect"].asDouble, userOf(m)) } }
    route("more/shareDirect") { c -> c.page(direct(c.user.id).map { record(it, invites.getValue(it).reward, null) }.reversed()) }
    route("more/shareIndirect") { c -> c.page(indirect(c.user.id).reversed()) }
    route("more/shareZone") { c ->
        val mine = direct(c.user.id)
        mapOf("totalMoney" to mine.sumOf { invites.getValue(it).reward } + indirect(c.user.id).size * rewards["indirect"].asDouble,
            "totalCount" to mine.size)
    }

    route("more/feedback") { c ->
        val content = c["content"]
        if (content.isBlank()) fail("反馈内容不能为空")
        if (content.sumOf { if (it < 128.toChar()) 0.5 else 1.0 } > 200) fail("反馈内容不能超过200字")
        feedback.add(mapOf("userId" to c.user.id, "userType" to c["userType"], "content" to content, "time" to time()))
        null
    }

    route("stub/coupon/grant") { c ->
        val user = userOf(c["userId"])
        val days = c["days"].toIntOrNull() ?: 30
        UserCoupon((coupons.size + 1).toString(), user.id, c["money"].toDouble(), c["fullMoney"].toDoubleOrNull() ?: 0.0,
            System.currentTimeMillis() + days * DAY, c["serviceModuleIds"].ifEmpty { "0" }).also { coupons.add(it) }.id
    }
    route("stub/coupon/use") { c ->
        (coupons.firstOrNull { it.id == c["id"] } ?: fail("no such coupon")).used = true
        null
    }
    route("stub/notice") { c ->
        val to = c["userId"].ifEmpty { null }?.let { userOf(it).id }
        if (c["title"].isEmpty()) fail("title needed")
        Notice((notices.size + 1).toString(), to, c["title"], c["content"], c["coverPlan"], if (to == null) 0 else 1).also { notices.add(it) }.id
    }
    // The invite page's sign-up: a new user for the phone, registered through the inviter's link.
    route("stub/invite/register") { c ->
        val inviter = userOf(c["inviter"])
        if (findUser("86", c["phone"]) != null) fail("该手机号已注册")
        val user = newUser("86", c["phone"])
        invites[user.id] = Invite(inviter.id, time(), rewards["direct"].asDouble)
        user.id
    }
    route("stub/feedback") { feedback }
}
