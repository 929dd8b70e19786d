// Stand-in for the company socket library cn.zmyf.netty (not public): a real client on netty 4.1.
// The app sets the server with init(host, port, writerIdleSeconds, handlers) and calls connect().
// Frames are UTF-8 text lines (each send appends "\n"); the pipeline is LineBasedFrameDecoder,
// StringDecoder, StringEncoder, IdleStateHandler(0, writerIdleSeconds, 0), the app's own handlers
// (made anew for each connection, e.g. its HeartBeatHandler), then the reader that hands each line
// to the message listeners. Listeners are called on the Android main thread. After a drop the client
// reconnects every reconnectDelayMillis until disconnect().
package cn.zmyf.netty

import android.os.Handler
import android.os.Looper
import io.netty.bootstrap.Bootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelOption
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioSocketChannel
import io.netty.handler.codec.LineBasedFrameDecoder
import io.netty.handler.codec.string.StringDecoder
import io.netty.handler.codec.string.StringEncoder
import io.netty.handler.timeout.IdleStateHandler
import io.netty.util.concurrent.DefaultThreadFactory
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets.UTF_8

enum class State { DISCONNECTED, CONNECTING, CONNECTED }

typealias ConnectState = State

fun interface OnConnectListener {
    fun onConnectStateChanged(state: State?)
}

fun interface OnMessageListener {
    fun onMessage(message: String)
}

class NettyClient private constructor() {
    companion object {
        private val instance = NettyClient()

        @JvmStatic
        fun getInstance(): NettyClient = instance
    }

    @Volatile
    var state = State.DISCONNECTED
        private set
    var reconnectDelayMillis = 5000L
    private var host: String? = null
    private var port = 0
    private var writerIdleSeconds = 30
    private var handlers: () -> List<ChannelHandler> = { emptyList() }
    private val connectListeners = CopyOnWriteArrayList<OnConnectListener>()
    private val messageListeners = CopyOnWriteArrayList<OnMessageListener>()
    private val main = Handler(Looper.getMainLooper())
    private val group by lazy { NioEventLoopGroup(1, DefaultThreadFactory("netty-client", true)) }
    private var channel: Channel? = null
    private var wanted = false
    private var attempt = 0

    /** Sets the server for the next connect(); an open connection is closed first. */
    @Synchronized
    fun init(host: String, port: Int, writerIdleSeconds: Int = 30, handlers: () -> List<ChannelHandler> = { emptyList() }) {
        disconnect()
        this.host = host
        this.port = port
        this.writerIdleSeconds = writerIdleSeconds
        this.handlers = handlers
    }

    /** Connects unless connected or connecting; does nothing before init. */
    @Synchronized
    fun connect() {
        val h = host ?: return
        wanted = true
        if (state != State.DISCONNECTED) return
        val mine = ++attempt
        setState(State.CONNECTING)
        Bootstrap().group(group).channel(NioSocketChannel::class.java)
            .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10_000)
            .handler(object : ChannelInitializer<SocketChannel>() {
                override fun initChannel(ch: SocketChannel) {
                    ch.pipeline().addLast(LineBasedFrameDecoder(1 shl 20), StringDecoder(UTF_8), StringEncoder(UTF_8),
                        IdleStateHandler(0, writerIdleSeconds, 0))
                    handlers().forEach { ch.pipeline().addLast(it) }
                    ch.pipeline().addLast(Reader())
                }
            })
            .connect(h, port).addListener(ChannelFutureListener { onConnected(it, mine) })
    }

    @Synchronized
    private fun onConnected(f: ChannelFuture, mine: Int) {
        if (mine != attempt) {
            f.channel().close()
            return
        }
        if (!f.isSuccess) {
            setState(State.DISCONNECTED)
            scheduleReconnect()
            return
        }
        channel = f.channel()
        setState(State.CONNECTED)
        f.channel().closeFuture().addListener(ChannelFutureListener { onClosed(mine) })
    }

    @Synchronized
    private fun onClosed(mine: Int) {
        if (mine != attempt) return
        channel = null
        setState(State.DISCONNECTED)
        scheduleReconnect()
    }

    private fun scheduleReconnect() {
        if (wanted) group.schedule(Runnable { connect() }, reconnectDelayMillis, TimeUnit.MILLISECONDS)
    }

    /** Closes the connection and stops reconnecting until the next connect(). */
    @Synchronized
    fun disconnect() {
        wanted = false
        attempt++
        channel?.close()
        channel = null
        setState(State.DISCONNECTED)
    }

    /** Sends one line; false when not connected. */
    fun send(message: String): Boolean {
        val ch = channel
        if (ch == null || !ch.isActive) return false
        ch.writeAndFlush(message + "\n")
        return true
    }

    fun addOnConnectListener(l: OnConnectListener) = addConnectListener(l)
    fun removeOnConnectListener(l: OnConnectListener) = removeConnectListener(l)

    fun addConnectListener(l: OnConnectListener) {
        connectListeners.addIfAbsent(l)
    }

    fun removeConnectListener(l: OnConnectListener) {
        connectListeners.remove(l)
    }

    fun addMessageListener(l: OnMessageListener) {
        messageListeners.addIfAbsent(l)
    }

    fun removeMessageListener(l: OnMessageListener) {
        messageListeners.remove(l)
    }

    private fun setState(s: State) {
        if (state == s) return
        state = s
        main.post { connectListeners.forEach { it.onConnectStateChanged(s) } }
    }

    private inner class Reader : SimpleChannelInboundHandler<String>() {
        override fun channelRead0(ctx: ChannelHandlerContext, msg: String) {
            if (msg.isBlank()) return
            main.post { messageListeners.forEach { it.onMessage(msg) } }
        }

        override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
            ctx.close()
        }
    }
}
