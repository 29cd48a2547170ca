/*
 * Shows the live progress of one placed order: the order id and type come from the fragment
 * arguments, and a status request goes to the presenter when the view is created and on every
 * resume. When resultStartCheckStatus arrives, the fragment loads the order through apiService,
 * fills in the pickup code, the cashback rule and the accepted status, then starts a countdown.
 * The countdown drives the hour, minute and second digits and the progress bar. After the first
 * order loads, a handler re-requests the status on a fixed period. Sharing goes through the
 * Facebook share dialog, and a confirmed result is reported to the presenter, which leads to
 * orderShared disabling the button. onDestroyView stops the polling, the timer and the request
 * together.
 */
package sylatro.ua.qfer.fragment

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.support.v4.app.FragmentManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import butterknife.OnClick

import com.amplitude.api.Amplitude
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.ShareApi
import com.facebook.share.Sharer
import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog

import java.util.Calendar
import java.util.Formatter
import java.util.Locale
import java.util.concurrent.TimeUnit

import sylatro.ua.qfer.BuildConfig
import sylatro.ua.qfer.R
import sylatro.ua.qfer.activity.MainActivity
import sylatro.ua.qfer.model.FeedbackModel
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.presenter.OrderProgressPresenter
import sylatro.ua.qfer.presenter.impl.OrderProgressPresenterImpl
import sylatro.ua.qfer.response.Check
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.utils.Util
import sylatro.ua.qfer.view.OrderProgressView

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.Subscription

class OrderProgressFragment : BaseFragment(), OrderProgressView, FacebookCallback<Sharer.Result> {
    private var orderId: Int = 0
    /**
     * Set from the status callback only when the value changes; a zero total falls back to
     * leftSeconds.
     */
    private var totalSeconds: Float = 0.toFloat()
    /**
     * Last cashback amount received; a nonzero value shows the rule line under the share button.
     */
    private var shareCashback: Float = 0.toFloat()
    private var countDownTimer: CountDownTimer? = null
    private var orderSubscription: Subscription? = null
    /**
     * Seconds remaining from the last status callback. It sets the countdown length and is the
     * divisor for the per-tick progress step.
     */
    internal var leftSeconds: Double = 0.toDouble()
    /**
     * Once the countdown's remaining milliseconds drop below this many seconds, the status
     * switches to delivering. A callback passing zero keeps the previous value.
     */
    internal var deliverySeconds: Float = 0.toFloat()
    private var orderType: String = ""
    /**
     * Becomes true once the polling runnable is queued, so later order loads do not queue a second
     * copy; onDestroyView resets it.
     */
    private var isRun: Boolean = false
    /**
     * Gates share(): set after the order loads, cleared after orderShared.
     */
    private var isDataReady: Boolean = false
    private var orderProgressPresenter: OrderProgressPresenter? = null
    /**
     * Last loaded order; share() requires both its companyName and logoUrl to be non-null.
     */
    private var check: Check? = null
    private val handler = Handler()
    // Polls the order status every five minutes
    private val runnableCode = object : Runnable {
        override fun run() {
            orderProgressPresenter?.getOrderStatus(orderId)
            // Reposting itself keeps the loop alive until onDestroyView removes it; 5 * 60 * 1000
            // = 300000 ms.
            handler.postDelayed(this, 5 * 60 * 1000.toLong())
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_order_progress, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = arguments
        // An empty bundle also comes from newInstance with a null orderId. In that case no
        // presenter is created, and later onResume calls do nothing because they use a safe call.
        if (args == null || args.isEmpty) {
            return
        }
        // The presenter survives view re-creation, so the same instance is reused.
        if (orderProgressPresenter == null) {
            orderProgressPresenter = OrderProgressPresenterImpl(context!!, this)
        }
        orderId = args.getInt(ORDER_ID, 0)
        orderType = args.getString(ORDER_TYPE, "")

        orderProgressPresenter?.getOrderStatus(orderId)
        // The info line stays hidden until the order data arrives, and the success path makes it
        // visible again.
        this.view!!.findViewById<TextView>(R.id.info).visibility = View.GONE
    }

    override fun onPause() {
        super.onPause()
        OrderBucketFragment.isNextView = false
    }

    override fun onResume() {
        // onResume follows onViewCreated, so on first display the status is requested twice.
        orderProgressPresenter?.getOrderStatus(orderId)
        super.onResume()
    }

    override fun showPaymentUnsuccessfullFragment(reason: String) {
        val fragment = PaymentUnsuccessfullFragment.newInstance(
                TempDataStorage.localization?.localization?.get("pay.order.declined.title"),
                TempDataStorage.localization?.localization?.get("pay.order.declined.subtitle"),
                reason)

        // IS_HISTORY is set before back(), so back() pops only this entry instead of clearing the
        // stack and restarting MainActivity.
        val args = arguments
        args?.putBoolean(IS_HISTORY, true)
        back()

        Amplitude.getInstance().logEvent("Order_Decline_View_Opened")
        // The decline screen is added on top of android.R.id.content and slides up on enter and
        // down on pop.
        activity!!.supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.enter_to_up, 0, 0, R.anim.enter_to_down)
                .add(android.R.id.content, fragment)
                .addToBackStack(fragment.tag)
                .commit()
    }

    override fun setTypefaces() {

    }

    override fun resultStartCheckStatus(leftSeconds: Double, totalSeconds: Float,
                                        deliverySeconds: Float, code: String, shareCashback: Float) {
        // The previous request is dropped so that only the latest callback's timings apply to the
        // screen.
        orderSubscription?.unsubscribe()
        orderSubscription = apiService.getOrder(orderId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).unsubscribeOn(Schedulers.io())
                .subscribe(object : RetrofitSubscriber<Check>() {
                    override fun onNext(check: Check) {
                        if (!isRun) {
                            // handler.post returns true when the runnable is queued, which is what
                            // starts the polling only once.
                            isRun = handler.post(runnableCode)
                        }
                        this@OrderProgressFragment.leftSeconds = leftSeconds
                        val end = Calendar.getInstance()
                        // Feedback time is now plus the whole minutes of leftSeconds plus
                        // BuildConfig.FEEDBACK_TIME; for example, leftSeconds 150 gives 2 minutes
                        // plus FEEDBACK_TIME, because the partial minute is truncated.
                        end.add(Calendar.MINUTE, TimeUnit.SECONDS.toMinutes(leftSeconds.toLong())
                                .toInt() + BuildConfig.FEEDBACK_TIME)
                        Util.saveFeedback(activity!!,
                                FeedbackModel(orderId, TempDataStorage.companyId,
                                        check.companyName, end.timeInMillis))
                        if (totalSeconds != this@OrderProgressFragment.totalSeconds) {
                            this@OrderProgressFragment.totalSeconds = if (totalSeconds != 0f) {
                                totalSeconds
                            } else {
                                leftSeconds.toFloat()
                            }
                        }
                        // The old timer must stop before startTimer creates a new one; otherwise
                        // two timers would write the same digit views.
                        countDownTimer?.cancel()
                        if (deliverySeconds != 0f) {
                            this@OrderProgressFragment.deliverySeconds = deliverySeconds
                        }
                        view!!.findViewById<LinearLayout>(R.id.share)
                                ?.setBackgroundResource(R.drawable.ic_share_to_facebook_background)
                        this@OrderProgressFragment.check = check
                        isDataReady = true
                        // The bar starts at 35; the countdown adds roughly the remaining 65 across
                        // leftSeconds, and onFinish sets it to 100.
                        view!!.findViewById<ProgressBar>(R.id.progressBar).progress = 35
                        view!!.findViewById<TextView>(R.id.secret).setBackgroundResource(0)
                        view!!.findViewById<TextView>(R.id.info).visibility = View.VISIBLE
                        view!!.findViewById<TextView>(R.id.secret).text = code

                        this@OrderProgressFragment.shareCashback = shareCashback
                        // The localized string is used as a format pattern with the cashback text
                        // as its argument, for example "5.0".
                        if (shareCashback != 0f) {
                            view!!.findViewById<TextView>(R.id.rule).text =
                                    Formatter(StringBuilder(), Locale.getDefault()).format(
                                            TempDataStorage.localization?.localization?.get("pay.order.success.fb.button.line.2"),
                                            shareCashback.toString()
                                    ).toString()
                            view!!.findViewById<TextView>(R.id.rule).visibility = View.VISIBLE
                        } else {
                            view!!.findViewById<TextView>(R.id.rule).visibility = View.GONE
                        }
                        view!!.findViewById<ImageView>(R.id.statusIcon)
                                .setImageResource(R.drawable.ic_accepted_status_icon)
                        view!!.findViewById<TextView>(R.id.title).text =
                                TempDataStorage.localization?.localization?.get("pay.order.accepted.title")
                        startTimer()
                    }
                })
    }

    /**
     * endTime is fixed when the timer starts and is compared in onFinish to decide whether to show
     * the ready status.
     */
    private fun startTimer() {
        val endTime = Calendar.getInstance(Locale.getDefault())
        endTime.add(Calendar.SECOND, leftSeconds.toInt())
        countDownTimer = object : CountDownTimer(TimeUnit.SECONDS.toMillis(leftSeconds.toLong()),
                1000) {
            var tempProgress = 0f
            var minsCount = 0

            override fun onTick(sec: Long) {
                // Both sides are in milliseconds; for example, deliverySeconds 600 switches the
                // icon and title once fewer than 600000 ms remain.
                if (sec < TimeUnit.SECONDS.toMillis(deliverySeconds.toLong())) {
                    view!!.findViewById<ImageView>(R.id.statusIcon)
                            .setImageResource(R.drawable.ic_delivery_status)
                    view!!.findViewById<TextView>(R.id.title).text =
                            TempDataStorage.localization?.localization?.get("pay.order.delivering.title")
                }
                // Hours are the whole count, while minutes and seconds wrap at 60. For example,
                // sec 3725000 gives hour "1", min 2 (62 % 60) and secF 5 (3725 % 60), shown as
                // 01:02:05.
                val hour = TimeUnit.MILLISECONDS.toHours(sec).toString()

                val min = (sec / 60000 % 60).toString()
                val secF = (sec / 1000 % 60).toString()

                val firstHour = view!!.findViewById<TextView>(R.id.firstHour)
                // A one-character value gets a leading "0"; otherwise the first two characters
                // fill the two digit views.
                firstHour?.text = if (hour.length == 1) "0" else hour.substring(0, 1)
                val secondHour = view!!.findViewById<TextView>(R.id.secondHour)
                secondHour?.text = if (hour.length == 1) hour.substring(0, 1) else hour.substring(1, 2)
                if (hour.isEmpty()) {
                    view!!.findViewById<LinearLayout>(R.id.hoursContainer).visibility = View.GONE
                }

                val firstMin = view!!.findViewById<TextView>(R.id.firstMinute)
                firstMin?.text = if (min.length == 1) "0" else min.substring(0, 1)
                val secondMin = view!!.findViewById<TextView>(R.id.secondMinute)
                secondMin?.text = if (min.length == 1) min.substring(0, 1) else min.substring(1, 2)
                val firstSec = view!!.findViewById<TextView>(R.id.firstSecond)
                firstSec?.text = if (secF.length == 1) "0" else secF.substring(0, 1)
                val secondSec = view!!.findViewById<TextView>(R.id.secondSecond)
                secondSec?.text = if (secF.length == 1) secF.substring(0, 1) else secF.substring(1, 2)

                // The progress step per one-second tick is 65 / leftSeconds. For leftSeconds 30
                // that is about 2.17, and each tick adds its truncated value, 2.
                val progressForSec = 65 / leftSeconds
                if (progressForSec < 1) {
                    // A step below 1 accumulates until it exceeds 1, then the integer part is
                    // added and the excess carries over. For leftSeconds 130 (0.5 per tick), the
                    // accumulator runs 0.5, 1.0, 1.5: it adds 1 on the third tick and keeps 0.5.
                    tempProgress += progressForSec.toFloat()
                    if (tempProgress > 1) {
                        val percentPerMin = tempProgress - 1
                        view!!.findViewById<ProgressBar>(R.id.progressBar)?.apply {
                            progress = view!!.findViewById<ProgressBar>(R.id.progressBar).progress +
                                    tempProgress.toInt()
                        }
                        tempProgress = percentPerMin
                    }
                } else {
                    view!!.findViewById<ProgressBar>(R.id.progressBar)?.apply {
                        progress = view!!.findViewById<ProgressBar>(R.id.progressBar).progress +
                                progressForSec.toInt()
                    }
                }
            }

            override fun onFinish() {
                // The digits are zeroed and the bar is filled regardless of how many progress
                // steps were applied.
                tempProgress = 0f
                view!!.findViewById<ProgressBar>(R.id.progressBar).progress = 100
                view!!.findViewById<TextView>(R.id.secondSecond).text = "0"
                view!!.findViewById<TextView>(R.id.firstSecond).text = "0"

                view!!.findViewById<TextView>(R.id.secondMinute).text = "0"
                view!!.findViewById<TextView>(R.id.firstMinute).text = "0"

                view!!.findViewById<TextView>(R.id.firstHour).text = "0"
                view!!.findViewById<TextView>(R.id.secondHour).text = "0"

                val now = Calendar.getInstance(Locale.getDefault())
                // The ready status appears only when the clock has passed the end time computed at
                // start. Otherwise the title keeps its accepted or delivering text.
                if (now > endTime) {
                    view!!.findViewById<TextView>(R.id.title).text =
                            TempDataStorage.localization?.localization?.get("pay.order.success.title")
                    view!!.findViewById<ImageView>(R.id.statusIcon)
                            .setImageResource(R.drawable.ic_ready_status_icon)
                }
            }
        }.start()
    }

    @OnClick(R.id.back)
    fun back() {
        // From history only this entry is popped; otherwise the whole back stack is cleared, the
        // activity finishes and MainActivity starts fresh.
        val args = arguments
        if (args != null && args.getBoolean(IS_HISTORY, false)) {
            activity!!.supportFragmentManager.popBackStack()
        } else {
            activity?.supportFragmentManager?.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            activity?.finish()
            activity?.startActivity(Intent(activity, MainActivity::class.java))
        }
    }

    override fun setLabels() {
        // Fills the static texts. orderType selects the code label and info text, and any other
        // value leaves those two views unchanged.
        val labels = TempDataStorage.localization
        view!!.findViewById<TextView>(R.id.title).text =
                labels?.localization?.get("pay.order.approving.title")
        view!!.findViewById<TextView>(R.id.customerLabel).text =
                labels?.localization?.get("pay.order.success.customer")
        view!!.findViewById<TextView>(R.id.customer).text =
                StringBuilder().append(TempDataStorage.user?.name).append(" ").append(TempDataStorage.user?.surname).toString()

        view!!.findViewById<TextView>(R.id.myOrder).text =
                labels?.localization?.get("pay.order.success.order.button")
        view!!.findViewById<TextView>(R.id.button).text =
                labels?.localization?.get("pay.earn.qfer.money.share.fb.title")

        when (orderType) {
            "TAKEAWAY" -> {
                view!!.findViewById<TextView>(R.id.secretLabel).text =
                        labels?.localization?.get("pay.order.success.takeaway.code.label")
                view!!.findViewById<TextView>(R.id.info).text =
                        labels?.localization?.get("pay.order.success.takeaway.info.label")
            }
            "DELIVERY" -> {
                view!!.findViewById<TextView>(R.id.secretLabel).text =
                        labels?.localization?.get("pay.order.success.delivery.code.label")
                view!!.findViewById<TextView>(R.id.info).text =
                        labels?.localization?.get("pay.order.success.delivery.info.label")
            }
            "DINEIN" -> {
                view!!.findViewById<TextView>(R.id.secretLabel).text =
                        labels?.localization?.get("pay.order.success.dine.in.code.label")
                view!!.findViewById<TextView>(R.id.info).text =
                        labels?.localization?.get("pay.order.success.dine.in.info.label")
            }
        }
    }

    @OnClick(R.id.myOrder)
    fun showMyOrder() {
        // Opens the order details for the same orderId on top of the content view, with side-slide
        // animations.
        val fragment = CheckoutFragment.newInstance(orderId)
        activity!!.supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.enter_from_left, R.anim.enter_from_right)
                .add(android.R.id.content, fragment)
                .addToBackStack(fragment?.tag)
                .commit()
    }

    @OnClick(R.id.share)
    fun share() {
        // The share content is the user's shareUrl with a fixed hashtag. The dialog callback is
        // registered under SHARE_REQUEST_CODE with a new CallbackManager, and ShareApi.share is
        // also called with the same content and this fragment as callback.
        if (isDataReady && check?.companyName != null && check?.logoUrl != null) {
            val content = ShareLinkContent.Builder()
            content.setContentUrl(Uri.parse(TempDataStorage.user?.shareUrl))
            content.setShareHashtag(ShareHashtag.Builder().setHashtag("#Qfer").build())
            val dialog = ShareDialog(this)
            dialog.registerCallback(CallbackManager.Factory.create(), this, SHARE_REQUEST_CODE)
            dialog.show(content.build(), ShareDialog.Mode.AUTOMATIC)
            ShareApi.share(content.build(), this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK carrying the share request code reports the share; the presenter's
        // orderShared then disables the button.
        if (requestCode == SHARE_REQUEST_CODE && resultCode == RESULT_OK) {
            orderProgressPresenter?.shareOrder(orderId)
        }
    }

    /**
     * Empty callbacks; the shareOrder report comes from onActivityResult.
     */
    override fun onSuccess(result: Sharer.Result?) {

    }

    override fun onCancel() {

    }

    override fun onError(error: FacebookException?) {
    }

    override fun orderShared() {
        (view!!.findViewById<LinearLayout>(R.id.share))
                .setBackgroundResource(R.drawable.ic_share_to_facebook_inactive_background)
        isDataReady = false
    }

    override fun onDestroyView() {
        // The handler, timer and request all touch view!!, so they are stopped here before the
        // view goes away.
        isRun = false
        handler.removeCallbacks(runnableCode)
        countDownTimer?.cancel()
        orderSubscription?.unsubscribe()
        super.onDestroyView()
    }

    companion object {
        private val ORDER_ID = "order_id"
        private val ORDER_TYPE = "order_type"
        private val IS_HISTORY = "is_history"
        /**
         * Passed to registerCallback and matched again in onActivityResult.
         */
        private val SHARE_REQUEST_CODE = 123

        fun newInstance(orderId: Int?, orderType: String, isHistory: Boolean = false):
                OrderProgressFragment {
            val fragment = OrderProgressFragment()
            Bundle(3).apply {
                // All three keys are written only when orderId is non-null; otherwise the bundle
                // stays empty and onViewCreated returns early.
                orderId?.let {
                    putInt(ORDER_ID, it)
                    putString(ORDER_TYPE, orderType)
                    putBoolean(IS_HISTORY, isHistory)
                }
                fragment.arguments = this
            }
            return fragment
        }
    }
}
