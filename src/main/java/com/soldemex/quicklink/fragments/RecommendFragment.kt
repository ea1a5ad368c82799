/*
 * Fetches the user's recommendation data with ComUtil.postForm and renders it: the uid, a
 * description, one text line per rule, two totals, and either a grid of record rows or a no-data
 * panel. onViewCreated binds every lateinit view, attaches the copy listener and then calls
 * pageInit. The request callback picks a branch by result code, and setPageData writes to the
 * views on the UI thread only while the fragment is still added. The copy action puts the uid
 * currently shown into the clipboard.
 */
package com.soldemex.quicklink.fragments

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.soldemex.quicklink.R
import com.soldemex.quicklink.activities.MainActivity
import com.soldemex.quicklink.common.ComUtil
import com.soldemex.quicklink.models.response.UserRecommendData
import com.soldemex.quicklink.models.view.SharedUserInfoViewModel

class RecommendFragment : Fragment(R.layout.fragment_recommend) {
    /**
     * Set in onViewCreated from requireActivity(); the cast throws if the fragment is hosted by
     * any other activity.
     */
    lateinit var mainActivity: MainActivity
    private lateinit var descText: TextView
    private lateinit var ruleWrap: LinearLayout
    private lateinit var uidText: TextView
    private lateinit var copyBtn: TextView
    private lateinit var totalUser: TextView
    private lateinit var totalHours: TextView
    private lateinit var recordWrap: GridLayout
    private lateinit var noDataPanel: LinearLayout

    /**
     * Scoped to the host activity, so any other fragment of that activity that uses
     * activityViewModels gets the same instance.
     */
    private val sharedViewModel: SharedUserInfoViewModel by activityViewModels()

    // cargar los datos de recomendación desde el servidor
    internal fun pageInit() {
        // Sends an empty form, so the server has to know the user from the session alone; the
        // loading text is shown while the call runs.
        ComUtil.postForm<UserRecommendData>(
            context = requireContext(),
            url = "/getuserrecommend",
            params = mapOf<String, String>(),
            text = getString(R.string.recommend_pageInit_loading),
            showLoading = true,
            responseCallback = { result ->
            when (result.code) {
                // The fragment may be detached by the time the reply arrives; the isAdded check
                // keeps setPageData from touching views that are gone.
                0 -> mainActivity.runOnUiThread { if (isAdded) setPageData(result) }
                404 -> ComUtil.clearToLogin(mainActivity)
                else -> mainActivity.runOnUiThread {
                    // requireContext() throws once the fragment is detached, so this guard has to
                    // come before either branch below.
                    if (!isAdded) return@runOnUiThread
                    // 888: error de red, ofrecer reintentar
                    if (result.code == 888) {
                        // The retry runs pageInit again with the same request and callback.
                        ComUtil.reloadNetwork(requireContext(), result.msg) { pageInit() }
                    } else {
                        Toast.makeText(requireContext(), result.msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    // función para mostrar los datos en la página
    internal fun setPageData(result: UserRecommendData) {
        // Only these two view fields need lateinit, because pageInit is started from onViewCreated
        // after they are bound.
        uidText.text = result.uid
        descText.text = result.info.desc

        // borrar todas las reglas del contenedor de reglas y agregarlo nuevamente
        ruleWrap.removeAllViews()
        for(rule in result.info.rules) {
            val ruleText = TextView(context).apply {
                text = rule
                textSize = 14f
                // Only the top padding is set, so consecutive rules sit 6 dp apart.
                setPadding(0, dp(6, context), 0, 0)
                setTextColor(Color.BLACK)
            }

            ruleWrap.addView(ruleText)
        }

        // rellenar los datos totales
        totalHours.text = result.totalhours.toString() // totalHours
        totalUser.text = result.totalusers.toString() // total de usuarios

        // evaluar si existe información de recomendación
        if(result.records.isNotEmpty()) {
            // If there are records, the placeholder is hidden and the grid is rebuilt from
            // scratch, so a repeated call does not append duplicate rows.
            noDataPanel.visibility = View.GONE // ocultar el panel de sin datos

            // borrar todas las recomendaciones de la tabla
            recordWrap.removeAllViews()

            // inyectar la información con la tabla de datos
            for(item in result.records) {
                val timeCell = TextView(context).apply {
                    layoutParams = GridLayout.LayoutParams().apply {
                        // Zero width with weight 1f makes the time and type columns split the
                        // leftover width equally.
                        width = 0
                        height = GridLayout.LayoutParams.WRAP_CONTENT
                        columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                    }
                    setPadding(5, 5, 5, 5)
                    text = ComUtil.formatToLocalTimeString(item.time)
                    gravity = Gravity.CENTER_VERTICAL
                    setTextColor(ContextCompat.getColor(context, R.color.black))
                }

                val recordCell = TextView(context).apply {
                    layoutParams = GridLayout.LayoutParams().apply {
                        width = 0
                        height = GridLayout.LayoutParams.WRAP_CONTENT
                        columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                    }
                    setPadding(5, 5, 5, 5)
                    text = item.recordtype
                    gravity = Gravity.CENTER_VERTICAL
                    setTextColor(ContextCompat.getColor(context, R.color.black))
                }

                val hoursCell = TextView(context).apply {
                    layoutParams = GridLayout.LayoutParams().apply {
                        // The hours column only takes the width of its content, and the two
                        // weighted columns use the rest.
                        width = GridLayout.LayoutParams.WRAP_CONTENT
                        height = GridLayout.LayoutParams.WRAP_CONTENT
                    }
                    setPadding(5, 5, 5, 5)
                    text = item.hours.toString()
                    gravity = Gravity.CENTER_VERTICAL
                    setTextColor(ContextCompat.getColor(context, R.color.black))
                }

                // Each record adds three cells in the order time, type, hours.
                recordWrap.addView(timeCell)
                recordWrap.addView(recordCell)
                recordWrap.addView(hoursCell)
            }
        } else {
            noDataPanel.visibility = View.VISIBLE
        }
    }

    /**
     * Converts dp to pixels and truncates toward zero. For example, 6 dp at a density of 2.75
     * gives 16.5, which becomes 16 px.
     */
    private fun dp(value: Int, context: Context): Int {
        return (value * context.resources.displayMetrics.density).toInt()
    }

    private fun createRule() {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Has to run before pageInit, because the response callback uses mainActivity to get back
        // onto the UI thread.
        mainActivity  = requireActivity() as MainActivity

        // controles
        descText = view.findViewById(R.id.descText)
        ruleWrap = view.findViewById(R.id.ruleWrap)
        uidText = view.findViewById(R.id.uidText)
        copyBtn = view.findViewById(R.id.copyBtn)
        totalUser = view.findViewById(R.id.totalUser)
        totalHours = view.findViewById(R.id.totalHours)
        recordWrap = view.findViewById(R.id.recordWrap)
        noDataPanel = view.findViewById(R.id.noDataPanel)

        // evento click botones: copiar el uid al portapapeles
        copyBtn.setOnClickListener(FragmentClickListener(this, 0))

        // inicializar la pagina
        pageInit()
    }

    companion object {
        /**
         * Calls the private copyUid from outside the fragment instance and exposes the call as a
         * static method to Java.
         */
        @JvmStatic
        fun onCopyClick(fragment: RecommendFragment, view: View) = fragment.copyUid()
    }

    private fun copyUid() {
        val copyText = uidText.text

        // Reads the uid from the view rather than from the response, so before any data has loaded
        // the text is empty and only the no-data toast is shown.
        if(!copyText.isNullOrEmpty()) {
            val clipboardManager = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The first argument is the clip's label; the copied content is the uid text.
            val clipData = ClipData.newPlainText("myInvitationCode", copyText)
            clipboardManager.setPrimaryClip(clipData)

            Toast.makeText(requireContext(), getString(R.string.copySuccess), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(requireContext(), getString(R.string.copyNoData), Toast.LENGTH_SHORT).show()
        }
    }
}
