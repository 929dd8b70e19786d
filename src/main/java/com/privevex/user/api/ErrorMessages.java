/*
 * Holds the fixed user-facing error texts that ResponseSubscriber chooses from when a request
 * fails.
 */
package com.privevex.user.api;

public class ErrorMessages {
    public static final String DEFAULT_ERROR_MSG = "请求出错！";
    public static final String PARSE_ERROR_MSG = "数据解析出错！";
    public static final String NETWORK_ERROR_MSG = "网络异常，请检查您的网络状态！";
    public static final String SERVER_ERROR_MSG = "服务器异常，请稍后重试！";
}
