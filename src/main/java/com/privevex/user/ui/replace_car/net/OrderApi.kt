/*
 * Collects the order-related server endpoint paths as compile-time constants, so network code can
 * refer to them by name.
 */
package com.privevex.user.ui.replace_car.net

import com.privevex.user.api.ApiUrls

/**
 * Every constant here is a relative path with no leading slash. SHARE_ORDER_URL is the one full
 * URL: it is built lazily from ApiUrls.baseUrl on first access, so a later change to baseUrl does
 * not change it.
 */
object OrderApi {
    /** 我的订单列表*/
    const val ORDER_LIST = "od/userOrder/querList"
    /**订单详情*/
    const val ORDER_DETAIL = "od/userOrder/detail"
    /**删除订单*/
    const val DELETE_ORDER = "od/userOrder/delete"
    /**获取附近司机列表*/
    const val NEAR_DRIVERS = "od/userOrder/nearDrivers"
    /**获取详细费用计算*/
    const val CALL_COST_LIST = "od/userOrder/callCostList"
    /**取消订单*/
    const val CANCEL_ORDER = "od/userOrder/cancelOrder"
    /**发单接口*/
    const val CONFIRM_CALL = "od/userOrder/comfirmCall"
    /**余额支付*/
    const val PAY_ORDER_BALANCE = "od/userOrder/payOrderBalance"
    /***获取订单信息*/
    const val GET_ORDER_INFO = "od/userOrder/getOrderInfo"
    /***计算取消费用*/
    const val IMPUTED_CANCEL_MONEY = "od/userOrder/imputedCancelMoney"
    /**需要等待的时间*/
    const val GET_WAIT_TIME = "od/userOrder/getWaitTime"
    /**需要等待的费用*/
    const val GET_WAIT_FEE = "od/userOrder/getWaitFee"
    /**获取免费取消的时间 */
    const val GET_FREE_CANCEL_TIME = "od/userOrder/getFreeCancelTime"
    /**获取系统设置 */
    const val GET_SYSTEM_SET = "od/userOrder/getSystemSet"
    /**是否添加紧急联系人 */
    const val IS_ADDEMERGENCY_CONTACT = "od/userOrder/isAddEmergencyContact"
    //订单分享URL
    val SHARE_ORDER_URL by lazy { ApiUrls.baseUrl + "api/od/shareOrder" }
}
