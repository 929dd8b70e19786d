/*
 * Holds the taxi order endpoints as relative path constants with no host, so they can be used
 * wherever a compile-time string is required. The share-order link is the one full URL: it is
 * built lazily on first read from ApiUrls.instance.baseUrl plus api/tc/shareOrder, so later
 * changes to the base URL are not picked up.
 */
package com.privevex.user.ui.taxi.api

import com.privevex.user.api.ApiUrls

object TC_Api{
    
    /**
     * 当前订单列表
     */
    const val ORDER_LIST = "tc/userOrder/querList"
    /**
     * 获取附近车辆
     */
    const val NEAR_DRIVERS = "tc/userOrder/nearDrivers"
    /**
     * 车辆拴车价格列表
     */
    const val CALL_COST_LIST = "tc/userOrder/callCostList"
    /**
     * 取消订单
     */
    const val CANCEL_ORDER = "tc/userOrder/cancelOrder"
    /**
     * 叫车
     */
    const val CONFIRM_CALL = "tc/userOrder/comfirmCall"
    /**
     * 支付订单费用
     */
    const val PAY_ORDER_BALANCE = "tc/userOrder/payOrderBalance"
    /**
     * 获取订单信息
     */
    const val GET_ORDER_INFO = "tc/userOrder/getOrderInfo"
    /**
     * 获取预估取消费用
     */
    const val IMPUTED_CANCEL_MONEY = "tc/userOrder/imputedCancelMoney"
    /**
     * 到达后，确认等待
     */
    const val GET_WAIT_TIME = "tc/userOrder/getWaitTime"
    /**
     * 刷新费用（等待）
     */
    const val GET_WAIT_FEE = "tc/userOrder/getWaitFee"

    /**
     * Evaluation and complaint sit under evaluationComplaint/ rather than tc/userOrder/ like the
     * others.
     */
    const val EVALUATION = "evaluationComplaint/evaluation"

    const val COMPLAINT = "evaluationComplaint/complaint"
    /**
     * 获取免费取消时间
     */
    const val GET_FREE_CANCEL_TIME = "tc/userOrder/getFreeCancelTime"
    /**
     * 获取系统设置
     */
    const val GET_SYSTEM_SET = "tc/userOrder/getSystemSet"
    /**
     * 订单用户是否添加了紧急联系人
     */
    const val IS_ADDEMERGENCY_CONTACT = "tc/userOrder/isAddEmergencyContact"

    /**
     * 分享订单
     */
    val shareOrderUrl:String by lazy { "${ApiUrls.instance.baseUrl}api/tc/shareOrder" }
}
