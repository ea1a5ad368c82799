/*
 * Shows a location picker: it fetches continent and country groups from the server and draws them
 * as a scrolling list where the user picks one country. onViewCreated stores the host activity and
 * the target layout, then calls pageInit. pageInit posts the request through OkHttp. Every outcome
 * (transport failure, HTTP error, parse error or server reply) is turned into a LocationData and
 * sent through the same code switch. On success createContinentCountryListView builds the rows,
 * and countryViews lets one click uncheck every other row. A pick is saved to AuthPrefs and
 * published on the activity-scoped SharedCountryViewModel.
 */
package com.soldemex.quicklink.fragments

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.soldemex.quicklink.R
import com.soldemex.quicklink.activities.MainActivity
import com.soldemex.quicklink.common.AuthPrefs
import com.soldemex.quicklink.common.ComUtil
import com.soldemex.quicklink.common.LoadingDialog
import com.soldemex.quicklink.models.response.CountryItem
import com.soldemex.quicklink.models.response.LocationData
import com.soldemex.quicklink.models.response.LocationItem
import com.soldemex.quicklink.models.view.SharedCountryViewModel
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.Locale

/**
 * The fragment inflates R.layout.fragment_location. The generated country list is added to that
 * layout's R.id.container view at runtime.
 */
class LocationFragment : Fragment(R.layout.fragment_location) {
    /**
     * This is scoped to the activity, so other fragments of the same MainActivity see the country
     * chosen here.
     */
    internal val sharedViewModel: SharedCountryViewModel by activityViewModels()
    /**
     * Set in onViewCreated before pageInit runs. The network callbacks use it for runOnUiThread
     * and ComUtil.clearToLogin.
     */
    internal lateinit var mainActivity: MainActivity
    /**
     * Holds every country row built by createContinentCountryListView, across all continents. The
     * click handler walks this list to uncheck each row's RadioButton, so the rows act as one
     * single-choice group even though they sit in separate flexboxes. Entries are only added,
     * never removed.
     */
    private val countryViews = mutableListOf<Pair<CountryItem, View>>()
    /**
     * Assigned from R.id.container in onViewCreated. pageInit appends the finished list view here.
     */
    internal lateinit var container: LinearLayout

    /**
     * Builds a vertical list inside a ScrollView. Each LocationItem adds a bold title, a wrapping
     * flexbox of country rows (radio, flag, name) and a 1px divider. Only the row whose code
     * equals selectedCountryCode starts checked. onCountrySelected receives the CountryItem of
     * each clicked row.
     */
    internal fun createContinentCountryListView(
        data: List<LocationItem>,
        selectedCountryCode: String?,
        onCountrySelected: (CountryItem) -> Unit,
    ): View {
        val scrollView = ScrollView(requireContext())
        // This local container shadows the fragment's container field, so every addView below
        // fills this new layout, not the fragment's one.
        val container = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20, 20, 20, 20)
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        // Data order is kept. When pageInit adds the auto group at index 0, that group is drawn
        // first.
        for (continent in data) {
            val title = TextView(requireContext()).apply {
                text = continent.name
                textSize = 18f
                setTypeface(null, Typeface.BOLD)
                setPadding(20, 20, 0, 10)
                setTextColor(Color.BLACK)
            }
            container.addView(title)
            // Rows flow left to right and wrap to a new line when the width runs out.
            val flexbox = FlexboxLayout(requireContext()).apply {
                flexWrap = FlexWrap.WRAP
                flexDirection = FlexDirection.ROW
            }
            for (country in continent.countries) {
                // The whole row is the click target, so tapping the flag or the name selects the
                // country too.
                val countryLayout = LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    layoutParams = ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        setMargins(10, 10, 10, 10)
                    }
                    setPadding(12, 8, 12, 8)
                    isClickable = true
                    isFocusable = true
                }
                val radioButton = RadioButton(requireContext()).apply {
                    // A null selectedCountryCode checks no row unless a country's code is also
                    // null. For example, a saved code "auto" checks only the auto row.
                    setChecked(selectedCountryCode == country.code)
                    isClickable = false // 禁用单独点击
                    // The code is the tag, so the click handler can find this button again with
                    // findViewWithTag.
                    tag = country.code
                    // The first state that matches wins: checked buttons get the teal tint, all
                    // others gray.
                    buttonTintList = ColorStateList(
                        arrayOf(
                            intArrayOf(android.R.attr.state_checked),
                            intArrayOf(-android.R.attr.state_checked)
                        ),
                        intArrayOf(
                            Color.parseColor("#03DAC6"),
                            Color.GRAY
                        )
                    )
                }
                val imageView = ImageView(requireContext()).apply {
                    // The auto entry asks ComUtil for the "auto_black" icon. Every other country
                    // passes its own code.
                    val countryCode = if (country.code == "auto") "auto_black" else country.code
                    setImageDrawable(ComUtil.getCountryIconDrawable(requireContext(), countryCode))
                    // These values are raw pixels, not dp, so the icon is 48x48 px on every screen
                    // density.
                    layoutParams = LinearLayout.LayoutParams(48, 48)
                }

                val textView = TextView(requireContext()).apply {
                    text = country.name
                    setPadding(8, 0, 0, 0)
                    setTextColor(Color.BLACK)
                }

                // 先组装 countryLayout
                countryLayout.addView(radioButton)
                countryLayout.addView(imageView)
                countryLayout.addView(textView)

                // The row is registered so later clicks on any other row can find and uncheck this
                // button.
                countryViews.add(Pair(country, countryLayout))
                // 设置点击监听器
                countryLayout.setOnClickListener {
                    // 取消所有选中
                    countryViews.forEach { (c, view) ->
                        val rb = view.findViewWithTag<RadioButton>(c.code)
                        // The search runs only inside that row, and the safe call skips a row
                        // whose button is not found.
                        rb?.isChecked = false
                    }
                    // 选中当前国家
                    radioButton.isChecked = true
                    // The selection is reported to the caller after the UI state has changed.
                    onCountrySelected(country)
                }

                flexbox.addView(countryLayout)
            }

            container.addView(flexbox)
            // A 1px light-gray line with 16px space above and below separates continent groups.
            val divider = View(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1
                ).apply {
                    setMargins(0, 16, 0, 16)
                }
                setBackgroundColor(Color.parseColor("#D8DCE0"))
            }
            container.addView(divider)
        }

        // The ScrollView holds the single vertical container, so long lists scroll as one page.
        scrollView.addView(container)
        return scrollView
    }

    /**
     * Shows a loading dialog, then posts a form request to getlocations without waiting for the
     * reply. Each callback dismisses the dialog first and decodes or builds a LocationData. Code 0
     * draws the list, 404 goes to login, 888 offers a retry dialog, and any other code shows a
     * toast. The retry button calls pageInit again, which shows the dialog and sends the request
     * anew.
     */
    internal fun pageInit() {
        val context = requireContext()
        // The map is empty, so the form body posted below has no fields.
        val params = mapOf<String, String>()
        // This is fixed at true, so every callback path dismisses the loading dialog.
        val showLoading = true
        val loadingMsg = getString(R.string.location_pageInit_loading)
        // The dialog must be shown before enqueue, since a fast callback dismisses it.
        LoadingDialog.show(context, loadingMsg)
        val userToken = AuthPrefs.getToken(context)
        val clientCode = ComUtil.getClientCode(context)
        // Only the language part of the default locale is sent, for example "en" for en_US.
        val lang = Locale.getDefault().language
        val client = OkHttpClient()
        val gson = Gson()
        // Captures LocationData as a Type for the gson.fromJson calls in all callback branches.
        val type = object : TypeToken<LocationData>() {}.type

        val formBodyBuilder = FormBody.Builder()
        for ((key, value) in params) {
            formBodyBuilder.add(key, value)
        }
        val requestBody = formBodyBuilder.build()
        // The endpoint is appended to whatever base URL ComUtil.getApiUrl returns.
        val url = "${ComUtil.getApiUrl()}/getlocations"
        val request = Request.Builder()
            .url(url)
        // The token header is sent only when a non-empty token is stored. The clientCode and lang
        // headers are always sent.
        if (!userToken.isNullOrEmpty()) {
            request.addHeader("token", userToken)
        }
        request.addHeader("clientCode", clientCode)
            .addHeader("lang", lang)
        val requestData = request.post(requestBody).build()
        // enqueue runs the call asynchronously, and the callbacks run on an OkHttp worker thread.
        // That is why all view work below is posted with mainActivity.runOnUiThread.
        client.newCall(requestData).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (showLoading) {
                    LoadingDialog.dismiss()
                }
                // A transport failure becomes a JSON reply with code 888, which the switch below
                // sends to the else branch and its retry dialog.
                var responseData = "{\"code\":888,\"msg\": \"" + context.getString(R.string.okhttp_error1) + "\"}"
                val requestLocations = gson.fromJson<LocationData>(responseData, type)
                // The same switch handles each outcome, so the onResponse branches below mirror
                // this one.
                when (requestLocations.code) {
                    0 -> {
                        mainActivity.runOnUiThread {
                            // The callback may arrive after the fragment is detached. Then
                            // requireContext and getString would throw, so the update is dropped.
                            if (!isAdded) return@runOnUiThread
                            val savedCountry = AuthPrefs.getSelectedCountry(requireContext())
                            // A mutable copy is needed so the auto group can be added without
                            // changing the parsed data.
                            val locationList = requestLocations.data.toMutableList()
                            val autoTitle = getString(R.string.location_auto_title)
                            val autoName = getString(R.string.location_auto_name)
                            val autoCountryList =
                                mutableListOf(CountryItem(name = autoName, code = "auto"))
                            // Adds a one-entry group at index 0 for the automatic option with code
                            // "auto". It is drawn first, above the server's continents.
                            locationList.add(
                                0,
                                LocationItem(autoTitle, "pleaseSelect", autoCountryList)
                            )
                            // The stored country decides which row starts checked when the list is
                            // built.
                            val selectedCountryCode = savedCountry.code
                            val listView = createContinentCountryListView(
                                locationList,
                                selectedCountryCode
                            ) { selectedCountry ->
                                AuthPrefs.setSelectedCountry(requireContext(), selectedCountry)
                                sharedViewModel.setSelectedCountry(selectedCountry)
                            }
                            // Each successful call appends one more list view. Earlier ones are
                            // not removed.
                            container.addView(listView)
                        }
                    }

                    404 -> {
                        // A reply code of 404 means ComUtil.clearToLogin is called with the
                        // activity.
                        ComUtil.clearToLogin(mainActivity)
                    }

                    else -> {
                        mainActivity.runOnUiThread {
                            if (!isAdded) return@runOnUiThread
                            // Code 888 opens a dialog that cannot be dismissed. Its button reruns
                            // pageInit, so the user can only leave by retrying. Other non-zero
                            // codes show the reply's msg as a short toast.
                            if (requestLocations.code == 888) {
                                val dialogMsg = requestLocations.msg
                                AlertDialog.Builder(requireContext())
                                    .setTitle(context.getString(R.string.network_dialog_title))
                                    .setMessage(dialogMsg + context.getString(R.string.network_dialog_message))
                                    .setCancelable(false)
                                    .setPositiveButton(
                                        context.getString(R.string.network_dialog_okBtn)
                                    ) { _, _ -> pageInit() }
                                    .show()
                            } else Toast.makeText(requireContext(), requestLocations.msg, Toast.LENGTH_SHORT)
                                .show()
                        }
                    }
                }
            }

            // response.use closes the response when the block ends, including when the body is
            // read or an exception is caught.
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (showLoading) {
                        LoadingDialog.dismiss()
                    }
                    // A non-2xx status becomes code 777, with the status added to the message, for
                    // example ":HTTP 503". Code 777 is not 888, so that path shows a toast, not
                    // the retry dialog.
                    if (!response.isSuccessful) {
                        var responseData =
                            "{\"code\":777, \"msg\": \"" + context.getString(R.string.okhttp_error2) + ":HTTP ${response.code}" + "\"}"
                        val requestLocations = gson.fromJson<LocationData>(responseData, type)
                        // This is dispatched the same way as the failure callback.
                        when (requestLocations.code) {
                            0 -> {
                                mainActivity.runOnUiThread {
                                    if (!isAdded) return@runOnUiThread
                                    val savedCountry = AuthPrefs.getSelectedCountry(requireContext())
                                    val locationList = requestLocations.data.toMutableList()
                                    val autoTitle = getString(R.string.location_auto_title)
                                    val autoName = getString(R.string.location_auto_name)
                                    val autoCountryList =
                                        mutableListOf(CountryItem(name = autoName, code = "auto"))
                                    locationList.add(
                                        0,
                                        LocationItem(
                                            autoTitle,
                                            "pleaseSelect",
                                            autoCountryList
                                        )
                                    )
                                    val selectedCountryCode = savedCountry.code
                                    val listView = createContinentCountryListView(
                                        locationList,
                                        selectedCountryCode
                                    ) { selectedCountry ->
                                        AuthPrefs.setSelectedCountry(requireContext(), selectedCountry)
                                        sharedViewModel.setSelectedCountry(selectedCountry)
                                    }
                                    container.addView(listView)
                                }
                            }

                            404 -> {
                                ComUtil.clearToLogin(mainActivity)
                            }

                            else -> {
                                mainActivity.runOnUiThread {
                                    if (!isAdded) return@runOnUiThread
                                    if (requestLocations.code == 888) {
                                        val dialogMsg = requestLocations.msg
                                        AlertDialog.Builder(requireContext())
                                            .setTitle(context.getString(R.string.network_dialog_title))
                                            .setMessage(dialogMsg + context.getString(R.string.network_dialog_message))
                                            .setCancelable(false)
                                            .setPositiveButton(
                                                context.getString(R.string.network_dialog_okBtn)
                                            ) { _, _ -> pageInit() }
                                            .show()
                                    } else Toast.makeText(
                                        requireContext(),
                                        requestLocations.msg,
                                        Toast.LENGTH_SHORT
                                    )
                                        .show()
                                }
                            }
                        }
                    } else {
                        // JSON parse errors, and anything thrown while handling the reply, fall
                        // through to the code 666 handler below.
                        try {
                            // A missing body becomes "". Gson returns null for empty input, so
                            // reading .code then throws, and that error reaches the catch.
                            val responseBody = response.body?.string() ?: ""
                            val requestLocations = gson.fromJson<LocationData>(responseBody, type)
                            // For a 2xx reply, the server's own code decides the path: 0 draws the
                            // list, 404 goes to login, 888 shows the retry dialog, and anything
                            // else shows the server's msg as a toast.
                            when (requestLocations.code) {
                                0 -> {
                                    mainActivity.runOnUiThread {
                                        if (!isAdded) return@runOnUiThread
                                        val savedCountry = AuthPrefs.getSelectedCountry(requireContext())
                                        val locationList = requestLocations.data.toMutableList()
                                        val autoTitle = getString(R.string.location_auto_title)
                                        val autoName = getString(R.string.location_auto_name)
                                        val autoCountryList =
                                            mutableListOf(CountryItem(name = autoName, code = "auto"))
                                        locationList.add(
                                            0,
                                            LocationItem(
                                                autoTitle,
                                                "pleaseSelect",
                                                autoCountryList
                                            )
                                        )
                                        val selectedCountryCode = savedCountry.code
                                        val listView = createContinentCountryListView(
                                            locationList,
                                            selectedCountryCode
                                        ) { selectedCountry ->
                                            AuthPrefs.setSelectedCountry(requireContext(), selectedCountry)
                                            sharedViewModel.setSelectedCountry(selectedCountry)
                                        }
                                        container.addView(listView)
                                    }
                                }

                                404 -> {
                                    ComUtil.clearToLogin(mainActivity)
                                }

                                else -> {
                                    mainActivity.runOnUiThread {
                                        if (!isAdded) return@runOnUiThread
                                        if (requestLocations.code == 888) {
                                            val dialogMsg = requestLocations.msg
                                            AlertDialog.Builder(requireContext())
                                                .setTitle(context.getString(R.string.network_dialog_title))
                                                .setMessage(dialogMsg + context.getString(R.string.network_dialog_message))
                                                .setCancelable(false)
                                                .setPositiveButton(
                                                    context.getString(R.string.network_dialog_okBtn)
                                                ) { _, _ -> pageInit() }
                                                .show()
                                        } else Toast.makeText(
                                            requireContext(),
                                            requestLocations.msg,
                                            Toast.LENGTH_SHORT
                                        )
                                            .show()
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // gson.toJson turns the message into a quoted, escaped JSON string, so
                            // quotes in e.message keep the JSON valid. A null message is shown as
                            // "null". Code 666 ends in a toast.
                            var responseData =
                                "{\"code\":666, \"msg\": " + gson.toJson(context.getString(R.string.okhttp_error3) + ":${e.message}") + "}"
                            val requestLocations = gson.fromJson<LocationData>(responseData, type)
                            // This path is dispatched the same way as the others.
                            when (requestLocations.code) {
                                0 -> {
                                    mainActivity.runOnUiThread {
                                        if (!isAdded) return@runOnUiThread
                                        val savedCountry = AuthPrefs.getSelectedCountry(requireContext())
                                        val locationList = requestLocations.data.toMutableList()
                                        val autoTitle = getString(R.string.location_auto_title)
                                        val autoName = getString(R.string.location_auto_name)
                                        val autoCountryList =
                                            mutableListOf(CountryItem(name = autoName, code = "auto"))
                                        locationList.add(
                                            0,
                                            LocationItem(
                                                autoTitle,
                                                "pleaseSelect",
                                                autoCountryList
                                            )
                                        )
                                        val selectedCountryCode = savedCountry.code
                                        val listView = createContinentCountryListView(
                                            locationList,
                                            selectedCountryCode
                                        ) { selectedCountry ->
                                            AuthPrefs.setSelectedCountry(requireContext(), selectedCountry)
                                            sharedViewModel.setSelectedCountry(selectedCountry)
                                        }
                                        container.addView(listView)
                                    }
                                }

                                404 -> {
                                    ComUtil.clearToLogin(mainActivity)
                                }

                                else -> {
                                    mainActivity.runOnUiThread {
                                        if (!isAdded) return@runOnUiThread
                                        if (requestLocations.code == 888) {
                                            val dialogMsg = requestLocations.msg
                                            AlertDialog.Builder(requireContext())
                                                .setTitle(context.getString(R.string.network_dialog_title))
                                                .setMessage(dialogMsg + context.getString(R.string.network_dialog_message))
                                                .setCancelable(false)
                                                .setPositiveButton(
                                                    context.getString(R.string.network_dialog_okBtn)
                                                ) { _, _ -> pageInit() }
                                                .show()
                                        } else Toast.makeText(
                                            requireContext(),
                                            requestLocations.msg,
                                            Toast.LENGTH_SHORT
                                        )
                                            .show()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * The order matters here: mainActivity and container must be set before pageInit, because its
     * callbacks read both.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws if the fragment is hosted by any activity other than MainActivity.
        mainActivity = requireActivity() as MainActivity
        // The generated list is later appended to this view from the layout.
        container = view.findViewById(R.id.container)
        pageInit()
    }
}
