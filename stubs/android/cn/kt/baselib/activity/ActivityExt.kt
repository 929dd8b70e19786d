// Stand-in for the base library (cn.kt.baselib): top-level forms of the BaseActivity loading calls,
// which some callers import from this package. An applicable member always wins over these.
package cn.kt.baselib.activity

fun BaseActivity.showLoading(msg: String = "", cancelable: Boolean = true) = showLoading(msg, cancelable)

fun BaseActivity.showProgress(cancelable: Boolean = true) = showLoading("", cancelable)

fun BaseActivity.showProgressDialog(cancelable: Boolean = true) = showLoading("", cancelable)
