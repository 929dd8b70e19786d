/*
 * Lets a user submit a name, an ID card number and front and back ID card photos for real-name
 * verification, or shows earlier stored details read-only. On create, MMKV values under "realName"
 * and "idCard" decide between the editable form and a masked read-only view. Photo picks come back
 * through onActivityResult into two path fields. Each text change and each photo result re-runs
 * updateNextButtonState. submitRealName uploads both photos in turn and posts the form; on success
 * the subscriber stores the values Base64-encoded and finishes with RESULT_OK.
 */
package com.privevex.user.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.widget.Toast

import cn.kt.baselib.activity.SelectPhotoDialog
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.FileUtils
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.bindToLifecycle
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.mainScheduler
import cn.kt.baselib.utils.maskIdCard
import cn.kt.baselib.utils.maskName
import cn.kt.baselib.utils.show

import com.jakewharton.rxbinding2.widget.textChanges
import com.google.gson.JsonObject
import com.privevex.user.api.ApiUrls
import com.privevex.user.net.RespSubscriber
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV

import io.reactivex.Flowable

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_real_name_authentication.*
import org.jetbrains.anko.startActivityForResult

class RealNameAuthenticationActivity : TitleActivity() {

    /**
     * An empty string means no photo has been picked yet; both button enabling and submit
     * validation rely on that.
     */
    private var frontImagePath: String = ""
    private var backImagePath: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.yqtravel.user.R.layout.activity_real_name_authentication)
        setTitle(getString(com.yqtravel.user.R.string.str_real_name_auth))

        val mmkv = MMKV.defaultMMKV()
        val savedRealName = mmkv.decodeString("realName")
        val savedIdCard = mmkv.decodeString("idCard")

        // A missing or empty stored name counts as not yet verified, so the form stays editable.
        if (savedRealName.isNullOrEmpty()) {
            et_name.isEnabled = true
            et_id_card.isEnabled = true
            tv_next.show()
            rl_images.show()
        } else {
            // Stored values are Base64-encoded; an authenticated user only sees them read-only
            et_name.setText(String(Base64.decode(savedRealName.toByteArray(), Base64.NO_WRAP)).maskName())
            et_name.isEnabled = false
            et_id_card.setText(String(Base64.decode(savedIdCard.toByteArray(), Base64.NO_WRAP)).maskIdCard())
            et_id_card.isEnabled = false
            tv_next.gone()
            rl_images.gone()
        }

        // Rapid typing triggers a single re-check 300 ms after the last keystroke;
        // skipInitialValue stops a check on the text present when subscribing, which matters after
        // the read-only text is set above.
        et_name.textChanges().skipInitialValue().debounce(300, TimeUnit.MILLISECONDS).applySchedulers().subscribe { updateNextButtonState() }.bindToLifecycle(this)
        et_id_card.textChanges().skipInitialValue().debounce(300, TimeUnit.MILLISECONDS).applySchedulers().subscribe { updateNextButtonState() }.bindToLifecycle(this)

        // Each slot uses its own request code, so onActivityResult knows which path and preview to
        // update.
        imageFrontView.setOnClickListener { startActivityForResult<SelectPhotoDialog>(REQUEST_IMAGE_FRONT_IMG) }
        imageBackView.setOnClickListener { startActivityForResult<SelectPhotoDialog>(REQUEST_IMAGE_BACK_IMG) }
        tv_next.setOnClickListener { submitRealName() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or null data leaves the earlier path and preview unchanged.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                REQUEST_IMAGE_FRONT_IMG -> {
                    if (data != null) {
                        frontImagePath = data.getStringExtra(SelectPhotoDialog.PATH)
                        imageFrontView.setImageURI("file://$frontImagePath")
                        updateNextButtonState()
                    }
                }
                REQUEST_IMAGE_BACK_IMG -> {
                    if (data != null) {
                        backImagePath = data.getStringExtra(SelectPhotoDialog.PATH)
                        imageBackView.setImageURI("file://$backImagePath")
                        updateNextButtonState()
                    }
                }
            }
        }
    }

    /**
     * The button is enabled only when all four inputs are present; with a name, an ID number and
     * only the front photo it stays disabled.
     */
    private fun updateNextButtonState() {
        val name = et_name.text.toString().trim()
        val idCard = et_id_card.text.toString().trim()
        val frontOk = frontImagePath.isNotEmpty()
        val backOk = backImagePath.isNotEmpty()
        tv_next.isEnabled = name.isNotEmpty() && idCard.isNotEmpty() && frontOk && backOk
    }

    private fun submitRealName() {
        val name = et_name.text.toString().trim()
        if (name.isEmpty()) { Toast.makeText(this, "姓名不能为空", Toast.LENGTH_SHORT).show(); return }
        val idCard = et_id_card.text.toString().trim()
        if (idCard.isEmpty()) { Toast.makeText(this, "身份证号不能为空", Toast.LENGTH_SHORT).show(); return }
        // Only the length is checked: 15 or 18 characters pass, and a 17-character entry is
        // rejected.
        if (idCard.length != 15 && idCard.length != 18) { Toast.makeText(this, "身份证号格式不正确", Toast.LENGTH_SHORT).show(); return }
        if (frontImagePath.isEmpty()) { Toast.makeText(this, "请上传身份证正面照片", Toast.LENGTH_SHORT).show(); return }
        if (backImagePath.isEmpty()) { Toast.makeText(this, "请上传身份证背面照片", Toast.LENGTH_SHORT).show(); return }
        val userId = MMKV.defaultMMKV().decodeString("userId")
        // Holds the first upload's result so the final post can send both URLs.
        var frontImageUrl = ""
        // Each flatMap starts only after the step before it emits, so frontImageUrl is set before
        // the post reads it.
        showLoading()

        // Upload front image, then back image, then submit both URLs with the user's data
        Flowable.just(frontImagePath)
                .defaultScheduler()
                .flatMap { ApiUrls.instance.uploadFile(FileUtils.toFile(it)) }
                .flatMap { url -> frontImageUrl = url; ApiUrls.instance.uploadFile(FileUtils.toFile(backImagePath)) }
                .flatMap { url ->
                    ApiUrls.instance.apiService.post(
                        "user/realNameAuth",
                        mapOf("id" to userId, "idCard" to idCard, "realName" to name, "idCardImgA" to frontImageUrl, "idCardImgB" to url).toRequestBody()
                    ).defaultScheduler()
                }
                .mainScheduler()
                .subscribe(RealNameAuthSubscriber(true, this, this, this, name, idCard))
    }

    /**
     * onSuccess stores the trimmed, unmasked name and ID number, so the next onCreate of this
     * screen opens in read-only masked mode.
     */
    private class RealNameAuthSubscriber(private val handleError: Boolean, private val baseView: BaseView, parentView: BaseView, private val activity: RealNameAuthenticationActivity, private val name: String, private val idCard: String) : RespSubscriber<JsonObject>(parentView) {
        override fun onSuccess(resp: JsonObject?, msg: String?) {
            Toast.makeText(activity, "认证成功", Toast.LENGTH_SHORT).show()
            val mmkv = MMKV.defaultMMKV()
            // NO_WRAP matches the flag onCreate uses to decode these values.
            mmkv.encode("realName", Base64.encodeToString(name.toByteArray(), Base64.NO_WRAP))
            mmkv.encode("idCard", Base64.encodeToString(idCard.toByteArray(), Base64.NO_WRAP))
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }
        /**
         * The only construction passes true, so the toast behaviour of RespSubscriber stays on.
         */
        override protected fun showToast(): Boolean { return handleError }
        override fun onError(code: Int, msg: String) { super.onError(code, msg) }
    }

    companion object {
        /**
         * The values only need to differ from each other, so the results of the two photo picks
         * can be told apart.
         */
        private const val REQUEST_IMAGE_FRONT_IMG = 0
        private const val REQUEST_IMAGE_BACK_IMG = 1
    }
}
