/*
 * Sends a location heartbeat through NettyClient each time the channel reports a writer-idle
 * event. sendHeart reads the stored user id and the coordinates shared on CApplication, nests them
 * as a JSON string under "data" beside code "10", and sends the result.
 */
package com.privevex.user.api

import com.privevex.user.application.CApplication
import com.tencent.mmkv.MMKV
import cn.zmyf.netty.NettyClient
import io.netty.channel.ChannelDuplexHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.timeout.IdleState
import io.netty.handler.timeout.IdleStateEvent
import org.json.JSONObject
import java.util.HashMap

public class HeartBeatHandler: ChannelDuplexHandler() {



    override fun userEventTriggered(ctx: ChannelHandlerContext?, evt: Any?) {
        // The event is passed on before it is checked, so later handlers still receive every
        // event.
        super.userEventTriggered(ctx, evt)
        if (evt is IdleStateEvent) {
            if (evt.state() == IdleState.WRITER_IDLE) {
                sendHeart(ctx)
            }
        }
    }

    private fun sendHeart(ctx: ChannelHandlerContext?) {
        val map = HashMap<String, String>()
        map["code"] = "10"
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if (userId.isNullOrEmpty()) {
            return
        }
        // A coordinate of exactly zero counts as no location yet, so no heartbeat goes out.
        if (CApplication.lat == 0.0 || CApplication.lng == 0.0)return
        val heartInfo: MutableMap<String, Any> = mutableMapOf(
            "lat" to CApplication.lat,
            "lon" to CApplication.lng,
            "id" to userId
        )
        val dataJson = JSONObject(heartInfo)
        map["data"] = dataJson.toString()
        val objJson = JSONObject(map)
        NettyClient.getInstance().send(objJson.toString())
    }
}
