package com.soldemex.quicklink.fragments

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.soldemex.quicklink.R
import com.soldemex.quicklink.activities.ActivityDialogClickListener
import com.soldemex.quicklink.activities.MainActivity
import com.soldemex.quicklink.common.AuthPrefs
import com.soldemex.quicklink.common.ComUtil
import com.soldemex.quicklink.common.LoadingDialog
import com.soldemex.quicklink.models.response.OrderInfoItem
import com.soldemex.quicklink.models.response.PayInfoItem
import com.soldemex.quicklink.models.response.PriceInfoItem
import com.google.gson.Gson
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Buys time: pick a price and a pay method, create an order, then pay to its address before the
 * countdown ends; the order's status is checked every 10 seconds.
 */
class AddTimeFragment : Fragment(R.layout.fragment_addtime) {
    lateinit var mainActivity: MainActivity
    lateinit var settingFragment: SettingFragment
    lateinit var countdownText: TextView
    var remainingTime = 0L
    var times = 0
    var reloadPageInit = false
    private var timer: StartTimerCountDown? = null
    private var prices: List<PriceInfoItem> = listOf()
    private var pays: List<PayInfoItem> = listOf()
    private var order = OrderInfoItem()
    private lateinit var priceWrap: RadioGroup
    private lateinit var payWrap: RadioGroup
    private lateinit var createOrderPanel: View
    private lateinit var currentOrderPanel: View
    private lateinit var addressText: TextView
    private lateinit var amountText: TextView
    private lateinit var qrCodeImage: ImageView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity = requireActivity() as MainActivity
        settingFragment = requireParentFragment() as SettingFragment
        countdownText = view.findViewById(R.id.countdownText)
        priceWrap = view.findViewById(R.id.priceWrap)
        payWrap = view.findViewById(R.id.payWrap)
        createOrderPanel = view.findViewById(R.id.createOrderPanel)
        currentOrderPanel = view.findViewById(R.id.currentOrderPanel)
        addressText = view.findViewById(R.id.addressText)
        amountText = view.findViewById(R.id.amountText)
        qrCodeImage = view.findViewById(R.id.qrCodeImage)
        view.findViewById<View>(R.id.copyBtn).setOnClickListener(AddTimeClickListener(this, 0))
        view.findViewById<View>(R.id.createOrderBtn).setOnClickListener(AddTimeClickListener(this, 1))
        view.findViewById<View>(R.id.cancelOrderBtn).setOnClickListener(AddTimeClickListener(this, 2))
        pageInit()
    }

    /**
     * A reload that the countdown's end could not make for want of a network is made when the page
     * is shown again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && reloadPageInit && isNetworkAvailable(requireContext())) {
            reloadPageInit = false
            pageInit()
        }
    }

    override fun onDestroyView() {
        closeTimer()
        super.onDestroyView()
    }

    fun pageInit() {
        post("/getpaysetting", mapOf(), getString(R.string.addTime_pageInit_loading),
            PaySettingCallback(true, Gson(), requireContext(), PaySettingDataToken().type, this))
    }

    fun checkOrder() {
        post("/checkorder", mapOf("orderId" to order.orderId.toString()), null,
            CheckOrderCallback(false, Gson(), requireContext(), CheckOrderStatusDataToken().type, this))
    }

    private fun createOrder() {
        val params = mapOf(
            "months" to prices[checkedIndex(priceWrap)].months.toString(),
            "payCode" to pays[checkedIndex(payWrap)].code
        )
        post("/createorder", params, getString(R.string.addTime_createOrder_loading),
            CreateOrderCallback(true, Gson(), requireContext(), CreateOrderInfoDataToken().type, this))
    }

    private fun cancelOrder() {
        post("/cancelorder", mapOf("orderId" to order.orderId.toString()), getString(R.string.addTime_cancelOrder_loading),
            CancelOrderCallback(true, Gson(), requireContext(), CancelOrderBaseDataToken().type, this))
    }

    /**
     * Sends a form POST with the token, clientCode and lang headers; the loading dialog shows
     * when loadingText is given, and callback dismisses it.
     */
    private fun post(url: String, params: Map<String, String>, loadingText: String?, callback: Callback) {
        val context = requireContext()
        if (loadingText != null) LoadingDialog.show(context, loadingText)
        val token = AuthPrefs.getToken(context)
        val formBody = FormBody.Builder().apply { params.forEach { (key, value) -> add(key, value) } }.build()
        val requestBuilder = Request.Builder().url(ComUtil.getApiUrl() + url)
        if (!token.isNullOrEmpty()) requestBuilder.addHeader("token", token)
        requestBuilder.addHeader("clientCode", ComUtil.getClientCode(context))
        requestBuilder.addHeader("lang", Locale.getDefault().language)
        OkHttpClient().newCall(requestBuilder.post(formBody).build()).enqueue(callback)
    }

    fun closeTimer() {
        timer?.cancel()
        timer = null
    }

    fun updateCountdownText() {
        val seconds = remainingTime / 1000
        countdownText.text = "%02d:%02d:%02d".format(seconds / 3600, seconds % 3600 / 60, seconds % 60)
    }

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    /**
     * Null prices or pays leave those lists as they are. An order with time left shows the order
     * panel and starts the countdown; otherwise the create panel shows.
     */
    fun setPageData(prices: List<PriceInfoItem>?, pays: List<PayInfoItem>?, order: OrderInfoItem) {
        if (prices != null) {
            this.prices = prices
            fillChoices(priceWrap, prices.map {
                val eachDay = it.amount.divide(BigDecimal(it.months * 30), 2, RoundingMode.HALF_UP)
                "${it.name}  ${it.amount} ($eachDay${getString(R.string.addTime_eachDay)})"
            })
        }
        if (pays != null) {
            this.pays = pays
            fillChoices(payWrap, pays.map { it.name })
        }
        this.order = order
        closeTimer()
        if (order.orderId > 0 && order.overdueSeconds > 0) {
            createOrderPanel.visibility = View.GONE
            currentOrderPanel.visibility = View.VISIBLE
            addressText.text = order.address
            amountText.text = "${order.amount} ${order.orderType}"
            qrCodeImage.setImageBitmap(ComUtil.generateQRCode(order.address, 400))
            remainingTime = order.overdueSeconds * 1000L
            updateCountdownText()
            times = 0
            timer = StartTimerCountDown(this, remainingTime).also { it.start() }
        } else {
            createOrderPanel.visibility = View.VISIBLE
            currentOrderPanel.visibility = View.GONE
        }
    }

    private fun fillChoices(group: RadioGroup, labels: List<String>) {
        group.removeAllViews()
        for (label in labels) {
            group.addView(RadioButton(requireContext()).apply {
                id = View.generateViewId()
                text = label
            })
        }
    }

    /** -1 while nothing is checked. */
    private fun checkedIndex(group: RadioGroup): Int =
        group.indexOfChild(group.findViewById(group.checkedRadioButtonId))

    companion object {
        @JvmStatic
        fun onCopyAddressClick(fragment: AddTimeFragment, view: View) {
            val context = fragment.requireContext()
            val address = fragment.addressText.text
            if (!address.isNullOrEmpty()) {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("orderAddress", address))
                Toast.makeText(context, fragment.getString(R.string.copySuccess), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, fragment.getString(R.string.copyNoData), Toast.LENGTH_SHORT).show()
            }
        }

        @JvmStatic
        fun onCreateOrderClick(fragment: AddTimeFragment, view: View) {
            val context = fragment.requireContext()
            when {
                fragment.checkedIndex(fragment.priceWrap) < 0 ->
                    Toast.makeText(context, fragment.getString(R.string.addTime_createOrder_Tip1), Toast.LENGTH_SHORT).show()
                fragment.checkedIndex(fragment.payWrap) < 0 ->
                    Toast.makeText(context, fragment.getString(R.string.addTime_createOrder_Tip2), Toast.LENGTH_SHORT).show()
                else -> AlertDialog.Builder(context)
                    .setTitle(R.string.addTime_dialog_title)
                    .setMessage(R.string.addTime_dialog_message)
                    .setPositiveButton(R.string.dialog_okBtn, ActivityDialogClickListener(fragment, 3))
                    .setNegativeButton(R.string.dialog_cancelBtn, null)
                    .show()
            }
        }

        @JvmStatic
        fun onCancelOrderClick(fragment: AddTimeFragment, view: View) = fragment.cancelOrder()

        @JvmStatic
        fun onOrderDialogClick(fragment: AddTimeFragment, dialog: DialogInterface, which: Int) = fragment.createOrder()
    }
}
