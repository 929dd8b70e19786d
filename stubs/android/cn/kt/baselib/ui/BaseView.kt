// Stand-in for the base library (cn.kt.baselib): the app imports the one view contract under this
// package name too; it is the same type as cn.kt.baselib.view.BaseView.
package cn.kt.baselib.ui

typealias BaseView = cn.kt.baselib.view.BaseView
