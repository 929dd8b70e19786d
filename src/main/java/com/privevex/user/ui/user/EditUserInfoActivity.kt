/*
 * Profile editing screen. onResume reloads user/detail every time and fills the views. The avatar
 * row opens SelectPhotoDialog, whose returned path is uploaded and then saved. The gender and
 * birthday pickers call update, which posts only the field given. onPause copies the latest avatar
 * and nickname into MMKV.
 */
package com.privevex.user.ui.user

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import cn.kt.baselib.activity.SelectPhotoDialog
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.mainScheduler
import com.privevex.user.api.ApiUrls
import com.privevex.user.models.User
import com.privevex.user.net.RespSubscriber
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_edit_user_info.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import java.util.Calendar
import kotlin.jvm.internal.Ref

/**
 * 个人信息: avatar (picked, compressed and uploaded), nickname (EditNickActivity), gender and
 * birthday, each saved by user/updateInfo.
 */
class EditUserInfoActivity : TitleActivity() {
    /**
     * Falls back to an empty string when no user id is stored.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId", "") }
    /** The user as user/detail gave it, kept up to date by the update subscribers. */
    var userInfo: User? = null
        /**
         * Only this class assigns it, from the user/detail answer.
         */
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_user_info)
        setTitle(R.string.str_edit_user_info)
        ll_avatar.setOnClickListener { startActivityForResult<SelectPhotoDialog>(0) }
        et_nick.setOnClickListener { startActivity<EditNickActivity>() }
        tv_sex1.setOnClickListener {
            val sexes = arrayOf("男", "女")
            // The saved gender is the picked label itself.
            AlertDialog.Builder(this).setItems(sexes) { _, i -> update(gender = sexes[i]) }.show()
        }
        tv_birthday1.setOnClickListener {
            // The picker opens on today's month and day, twenty years back.
            val c = Calendar.getInstance().apply { add(Calendar.YEAR, -20) }
            // DatePicker months are zero-based, hence m + 1. The pattern pads month and day to two
            // digits, so month index 0 and day 5 give "-01-05" after the year.
            DatePickerDialog(this, { _, y, m, d -> update(birthday = "%d-%02d-%02d".format(y, m + 1, d)) },
                    c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reread on every resume, so a nickname saved by EditNickActivity shows.
        ApiUrls.apiService.post("user/detail", mapOf("id" to userId).toRequestBody()).applySchedulers()
                .subscribe(object : RespSubscriber<User>(this) {
                    override fun onSuccess(data: User?, msg: String?) {
                        // A null user leaves the views and userInfo as they were.
                        userInfo = data ?: return
                        headView.setImageURI(data.avatar)
                        et_nick.text = data.nickName
                        tv_sex1.text = data.gender
                        tv_birthday1.text = data.birthday
                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val path = data?.getStringExtra(SelectPhotoDialog.PATH)
        // Nothing is uploaded when the picker was cancelled or returned no path.
        if (resultCode != Activity.RESULT_OK || path == null) return
        showLoading()
        // Holds the uploaded value across the chain so AvatarResponseSubscriber can read it once
        // updateInfo answers.
        val avatar = Ref.ObjectRef<String>()
        // The upload runs on the io scheduler. FileUploadMapper's result is stored and saved as
        // the avatar, and mainScheduler brings the answer back to the UI thread.
        Flowable.just(path).observeOn(Schedulers.io()).flatMap(FileUploadMapper)
                .flatMap {
                    avatar.element = it
                    ApiUrls.apiService.post("user/updateInfo", mapOf("id" to userId, "avatar" to it).toRequestBody())
                }
                .mainScheduler()
                .subscribe(AvatarResponseSubscriber(true, this, this, this, avatar))
    }

    private fun update(gender: String? = null, birthday: String? = null) {
        showLoading()
        // The id is always sent and absent fields are left out, so update(gender = "女") posts only
        // id and gender.
        val map = mutableMapOf("id" to userId)
        gender?.let { map["gender"] = it }
        birthday?.let { map["birthday"] = it }
        ApiUrls.apiService.post("user/updateInfo", map.toRequestBody()).applySchedulers()
                .subscribe(UserInfoResponseSubscriber(true, this, this, this, null, null, birthday, gender))
    }

    /** Called by the update subscribers once a change is saved: the caller learns that the profile changed. */
    override fun setLoading(show: Boolean) = setResult(Activity.RESULT_OK)

    override fun onPause() {
        super.onPause()
        // The avatar and nickname go where the other screens read them.
        userInfo?.let {
            // Runs only once user/detail has answered at least once; before that nothing is
            // written.
            MMKV.defaultMMKV().encode("userHead", it.avatar)
            MMKV.defaultMMKV().encode("userNick", it.nickName)
        }
    }
}
