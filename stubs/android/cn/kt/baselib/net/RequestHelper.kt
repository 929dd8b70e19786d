// Stand-in for the base library (cn.kt.baselib): a view that requests report to (a BaseView).
package cn.kt.baselib.net

import cn.kt.baselib.view.BaseView

interface RequestHelper : BaseView
