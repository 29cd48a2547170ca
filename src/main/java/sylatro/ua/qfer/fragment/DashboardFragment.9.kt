package sylatro.ua.qfer.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import butterknife.OnClick
import java.util.ArrayList
import java.util.Calendar
import sylatro.ua.qfer.R
import sylatro.ua.qfer.activity.MainActivity
import sylatro.ua.qfer.response.Tag
import sylatro.ua.qfer.utils.Helper
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.utils.Util

import org.greenrobot.eventbus.EventBus

/**
 * Dashboard screen: feedback email action, the closed-service alert dialog,
 * teardown when the view is destroyed, and the companion holding the shared
 * tag list and the factory method.
 */
class DashboardFragment : BaseFragment() {

    var isDoneAll = 0

    /*----------------------<<SEND FEEDBACK>>-------------------------*/

    @OnClick(R.id.send_feedback)
    fun sendFeedback(){
        val isGmailInstalled = Helper.appInstalledOrNot(context,"com.google.android.gm")
        try {
            // With Gmail present the intent is pinned to it; otherwise the chooser offers every
            // ACTION_SEND handler.
            if (isGmailInstalled){
                val emailIntent = Intent(Intent.ACTION_SEND)
                emailIntent.type = "text/plain"
                emailIntent.setPackage("com.google.android.gm")
                emailIntent.putExtra(
                    Intent.EXTRA_EMAIL,
                    arrayOf(TempDataStorage.getCountry()?.supportEmail))
                emailIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    TempDataStorage.getLocalization()?.localization?.get("feedback_subject"))
                startActivity(Intent.createChooser(emailIntent, "Send feedback..."))
            }else {
                val emailIntent = Intent(Intent.ACTION_SEND)
                emailIntent.type = "text/plain"
                emailIntent.putExtra(
                    Intent.EXTRA_EMAIL,
                    arrayOf(TempDataStorage.getCountry()?.supportEmail))
                emailIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    TempDataStorage.getLocalization()?.localization?.get("feedback_subject"))
                startActivity(Intent.createChooser(emailIntent, "Send feedback..."))
            }
        } catch (ignored: ActivityNotFoundException) { }
    }

    /*----------------------<<SHOW QFER CLOSED ALERT>>-------------------------*/

    fun showQferClosedAlert(message: String) {
        // Stores the current time in epoch milliseconds before the dialog is built.
        Util.seveLastClosed(context,Calendar.getInstance().timeInMillis)

        val inflater = LayoutInflater.from(activity)
        // A null root is passed because the dialog supplies the parent.
        val view = inflater.inflate(R.layout.alert_closed, null)
        val alertDialog = AlertDialog.Builder(activity).setView(view).create()
        val tvDialogIcon = view.findViewById<TextView>(me.qfer.R.id.icon)
        tvDialogIcon.typeface = TempDataStorage.getTypefaceRubikMedium()

        val semibold= TempDataStorage.getTypefaceSemibold()

        view.findViewById<TextView>(me.qfer.R.id.button).apply {
            text = TempDataStorage.getLocalization()?.localization?.get("alert.ok")
            typeface = semibold
            setOnClickListener { alertDialog.dismiss() }
        }
        view.findViewById<TextView>(R.id.message).apply {
            text = message
            typeface = semibold
        }
        // create() has already attached a window, so it is non-null here; the transparent
        // background lets the layout draw its own shape.
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.show()
    }

    override fun onDestroyView() {
        isDoneAll = 0
        // The cast or lookup may throw if the host is not MainActivity or lacks the view; the
        // exception is only logged so that unregistering and super still run.
        try {
            (activity as MainActivity).findViewById<View>(R.id.changeEmail).visibility = View.GONE
        } catch (e: Exception) {
            e.printStackTrace()
        }
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    companion object {
        fun newInstance(): DashboardFragment {
            return DashboardFragment()
        }

        /**
         * Shared by every instance and null until assigned.
         */
        var tags: ArrayList<Tag>? = null
    }
}
