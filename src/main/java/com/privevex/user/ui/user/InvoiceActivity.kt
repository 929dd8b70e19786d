/*
 * Invoice entry screen. Two rows open the trip chooser and the invoice history. Two others open a
 * WebViewActivity at ApiUrls.baseUrl plus a path from the app settings. Those paths start empty
 * and are filled by parseSettings, either at once from the list cached on CApplication or after
 * InvoiceSettingSubscriber fetches "more/queryAppSet" and calls back.
 */
package com.privevex.user.ui.user

import android.os.Bundle
import android.widget.TextView
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.utils.ViewUtils
import com.privevex.user.application.CApplication
import com.privevex.user.models.AppSetting
import com.privevex.user.api.ApiUrls
import com.yqtravel.user.R
import org.jetbrains.anko.startActivity

class InvoiceActivity : TitleActivity() {
    /**
     * This is a relative path appended to baseUrl. It stays empty until a setting with the key
     * "invoiceRule" arrives, and until then the page opens baseUrl alone.
     */
    private var invoiceRule = ""
    private var invoiceHelp = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice)
        setTitle("开具发票")
        findViewById<TextView>(R.id.tv_express_invoice).setOnClickListener {
            startActivity<InvoiceChooseTripActivity>()
        }
        findViewById<TextView>(R.id.tv_invoice_history).setOnClickListener {
            startActivity<InvoiceHistoryActivity>()
        }
        findViewById<TextView>(R.id.tv_invoice_rule)
            .setOnClickListener {
                // The path is read when the row is clicked, so a value that arrives after loading
                // is still used.
                startActivity<WebViewActivity>("url" to ApiUrls.baseUrl + invoiceRule, "title" to "开票规则")
            }
        findViewById<TextView>(R.id.tv_invoice_help)
            .setOnClickListener {
                startActivity<WebViewActivity>("url" to ApiUrls.baseUrl + invoiceHelp, "title" to "开票帮助")
            }

        // Use the settings cached by the application when present, otherwise load them
        if ((application is CApplication && (application as CApplication).appSetting.isNotEmpty())) {
            parseSettings((application as CApplication).appSetting)
        } else {
            showLoading(cancelable = false)
            loadSettings()
        }
    }

    private fun loadSettings() {
        val flowable = ApiUrls.apiService.post("more/queryAppSet")
        // The activity is passed three times: as the view for the toast, as the base view, and as
        // the target for parseSettings.
        ViewUtils.applySchedulers(flowable)
            .subscribe(InvoiceSettingSubscriber(true, this, this, this))
    }

    /**
     * A null list leaves both paths unchanged, and unknown keys are ignored. If a key appears
     * twice, the later entry wins. For example, invoiceRule "a" followed by invoiceRule "b" leaves
     * "b".
     */
    fun parseSettings(list: ArrayList<AppSetting>?) {
        if (list != null) {
            for (setting in list) {
                if (setting.keyStr.equals("invoiceRule")) {
                    invoiceRule = setting.valueStr ?: ""
                } else if (setting.keyStr.equals("invoiceHelp")) {
                    invoiceHelp = setting.valueStr ?: ""
                }
            }
        }
    }
}
