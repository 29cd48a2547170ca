/*
 * Shows a feedback screen where the user rates a company on food, service and price with three
 * star bars and an optional note, then sends the result to the server. The company name and id
 * arrive in the arguments bundle built by newInstance and are read back in onViewCreated, which
 * also sets fonts and wires the three rating listeners. Each listener restyles its bar, updates
 * one of three shared flags and enables the submit button only when all three flags are set.
 * Pressing submit reads the bars and the note, sends them through apiService on an IO thread and
 * handles the reply on the main thread, showing a dialog and leaving the screen on success. The
 * pending request is kept in feedbackSubscription and cancelled when the view is destroyed.
 */
package sylatro.ua.qfer.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import butterknife.OnClick
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import sylatro.ua.qfer.R
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.response.Base
import sylatro.ua.qfer.utils.TempDataStorage
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class FeedbackFragment : BaseFragment() {

    /**
     * Id sent with the feedback; it stays 0 if the arguments bundle is null or empty, or has no
     * "company_id" entry.
     */
    private var companyId = 0
    /**
     * True while the food bar holds a nonzero rating; together with the other two flags it decides
     * whether submit is enabled.
     */
    private var isFoodRating = false
    /**
     * True while the price bar holds a nonzero rating, set only by the price listener.
     */
    private var isPriceRating = false
    /**
     * True while the service bar holds a nonzero rating, set only by the service listener.
     */
    private var isServiceRating = false
    /**
     * Read from the arguments and used only to build the title text.
     */
    private var companyName = ""
    /**
     * Latest feedback request; every submit call, including the retries started from onError,
     * replaces it, and onDestroyView unsubscribes it.
     */
    private var feedbackSubscription: Subscription? = null


    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With null or empty arguments nothing below runs: no title, no custom fonts and no rating
        // listeners, so the submit button keeps whatever state the layout gives it.
        if (arguments != null) {
            if (!arguments!!.isEmpty) {
                companyName = arguments!!.getString("company_name", "")
                companyId = arguments!!.getInt("company_id", 0)

                // The title is the localized prefix, a space, the name and a question mark; with
                // no localization loaded and a name of X it reads " X?".
                val feedbackTitle = view!!.findViewById<TextView>(R.id.feedbackTitle)
                val lang = TempDataStorage.localization?.localization
                feedbackTitle.text = (lang?.get("pay.company.feedback.title") ?: "")+
                        " "+ companyName + "?"

                // Fonts are set here, after onCreateView has returned, because setTypefaces finds
                // its views through view!!, which is still null before that.
                setTypefaces()

                // Ratings of one star or less are drawn with the "bad" star style
                val foodRating = view!!.findViewById<RatingBar>(R.id.foodRating)
                // All three listeners run the same steps in the same order: restyle the bar,
                // update this bar's flag, recompute the submit button, then cut the rating down to
                // whole stars.
                foodRating.onRatingBarChangeListener = object : RatingBar.OnRatingBarChangeListener {
                    override fun onRatingChanged(ratingBar: RatingBar, rating: Float, fromUser: Boolean) {

                        // Ratings of 0, 0.5 and 1 take this branch; 1.5 and above get the normal
                        // filled style.
                        if (rating <= 1) {
                            val stars: Drawable
                            // The cast to LayerDrawable is what allows layers to be swapped by id:
                            // background and secondaryProgress get the empty star, progress gets
                            // the bad star style.
                            stars = resources.getDrawable(R.drawable.bad_star_half) as LayerDrawable
                            stars.setDrawableByLayerId(
                                android.R.id.background,
                                resources.getDrawable(R.drawable.ic_star_none)
                            )
                            stars.setDrawableByLayerId(
                                android.R.id.secondaryProgress,
                                resources.getDrawable(R.drawable.ic_star_none)
                            )
                            stars.setDrawableByLayerId(
                                android.R.id.progress,
                                resources.getDrawable(R.drawable.ic_bad_star_style)
                            )
                            // The layer list is set as a tiled progress drawable, so one star
                            // image repeats across the width of the bar.
                            ratingBar?.setProgressDrawableTiled(stars)
                        } else {
                            val stars: Drawable
                            stars = resources.getDrawable(R.drawable.star_half) as LayerDrawable
                            stars.setDrawableByLayerId(
                                android.R.id.background,
                                resources.getDrawable(R.drawable.ic_star_none)
                            )
                            stars.setDrawableByLayerId(
                                android.R.id.secondaryProgress,
                                resources.getDrawable(R.drawable.ic_star_none)
                            )
                            stars.setDrawableByLayerId(
                                android.R.id.progress,
                                resources.getDrawable(R.drawable.ratingbar_filled)
                            )
                            ratingBar?.setProgressDrawableTiled(stars)
                        }


                        // Only an exact 0 counts as unrated; any other value sets the flag.
                        if (rating != 0f) {
                            isFoodRating = true
                        } else {
                            isFoodRating = false
                        }

                        // Submit is enabled only when all three flags are set; for example food 3,
                        // service 2, price 0 leaves it disabled with the inactive background. The
                        // check runs on every change to any of the bars.
                        if (isFoodRating && isPriceRating && isServiceRating) {
                            view!!.findViewById<TextView>(R.id.submit).isEnabled = true
                            view!!.findViewById<TextView>(R.id.submit).
                                setBackgroundResource(R.drawable.ic_register_background_long_active)
                        } else {
                            view!!.findViewById<TextView>(R.id.submit).isEnabled = false
                            view!!.findViewById<TextView>(R.id.submit).
                                setBackgroundResource(R.drawable.ic_register_background_long)
                        }

                        // Drops any half star, so 2.5 becomes 2.0 and the bar only ever settles on
                        // whole stars.
                        ratingBar.rating = rating.toInt().toFloat()
                    }
                }


                val serviceRating = view!!.findViewById<RatingBar>(R.id.serviceRating)
                // Same steps as the food listener, except that it sets isServiceRating and prints
                // the whole-star value.
                serviceRating.onRatingBarChangeListener = object : RatingBar.OnRatingBarChangeListener {
                    override fun onRatingChanged(ratingBar: RatingBar, rating: Float, fromUser: Boolean) {

                        if (rating <= 1) {
                            val stars: Drawable
                            stars = resources.getDrawable(R.drawable.bad_star_half) as LayerDrawable
                            stars.setDrawableByLayerId(
                                android.R.id.background,
                                resources.getDrawable(R.drawable.ic_star_none)
                            )
                            stars.setDrawableByLayerId(
                                android.R.id.secondaryProgress,
                                resources.getDrawable(R.drawable.ic_star_none)
                            )
                            stars.setDrawableByLayerId(
                                android.R.id.progress,
                                resources.getDrawable(R.drawable.ic_bad_star_style)
                            )
                            ratingBar?.setProgressDrawableTiled(stars)
                        } else {
                            val stars: Drawable
                            stars = resources.getDrawable(R.drawable.star_half) as LayerDrawable
                            stars.setDrawableByLayerId(
                                android.R.id.background,
                                resources.getDrawable(R.drawable.ic_star_none)
                            )
                            stars.setDrawableByLayerId(
                                android.R.id.secondaryProgress,
                                resources.getDrawable(R.drawable.ic_star_none)
                            )
                            stars.setDrawableByLayerId(
                                android.R.id.progress,
                                resources.getDrawable(R.drawable.ratingbar_filled)
                            )
                            ratingBar?.setProgressDrawableTiled(stars)
                        }

                        if (rating != 0f) {
                            isServiceRating = true
                        } else {
                            isServiceRating = false
                        }

                        if (isFoodRating && isPriceRating && isServiceRating) {
                            view!!.findViewById<TextView>(R.id.submit).isEnabled = true
                            view!!.findViewById<TextView>(R.id.submit).
                                setBackgroundResource(R.drawable.ic_register_background_long_active)
                        } else {
                            view!!.findViewById<TextView>(R.id.submit).isEnabled = false
                            view!!.findViewById<TextView>(R.id.submit).
                                setBackgroundResource(R.drawable.ic_register_background_long)
                        }

                        // Truncation toward zero: 3.5 gives 3.0, 0.5 gives 0.0.
                        val ratingNow = rating.toInt().toFloat()
                        ratingBar.rating = ratingNow
                        println("ss = $ratingNow")
                    }
                }

                val priceRating = view!!.findViewById<RatingBar>(R.id.priceRating)
                // Same steps as the food listener, except that it sets isPriceRating.
                priceRating.onRatingBarChangeListener = object : RatingBar.OnRatingBarChangeListener {
                    override fun onRatingChanged(ratingBar: RatingBar, rating: Float, fromUser: Boolean) {

                        if (rating <= 1) {
                            val stars: Drawable
                            stars = resources.getDrawable(R.drawable.bad_star_half) as LayerDrawable
                            stars.setDrawableByLayerId(
                                android.R.id.background,
                                resources.getDrawable(R.drawable.ic_star_none)
                            )
                            stars.setDrawableByLayerId(
                                android.R.id.secondaryProgress,
                                resources.getDrawable(R.drawable.ic_star_none)
                            )
                            stars.setDrawableByLayerId(
                                android.R.id.progress,
                                resources.getDrawable(R.drawable.ic_bad_star_style)
                            )
                            ratingBar?.setProgressDrawableTiled(stars)
                        } else {
                            val stars: Drawable
                            stars = resources.getDrawable(R.drawable.star_half) as LayerDrawable
                            stars.setDrawableByLayerId(
                                android.R.id.background,
                                resources.getDrawable(R.drawable.ic_star_none)
                            )
                            stars.setDrawableByLayerId(
                                android.R.id.secondaryProgress,
                                resources.getDrawable(R.drawable.ic_star_none)
                            )
                            stars.setDrawableByLayerId(
                                android.R.id.progress,
                                resources.getDrawable(R.drawable.ratingbar_filled)
                            )
                            ratingBar?.setProgressDrawableTiled(stars)
                        }

                        if (rating != 0f) {
                            isPriceRating = true
                        } else {
                            isPriceRating = false
                        }

                        if (isFoodRating && isPriceRating && isServiceRating) {
                            view!!.findViewById<TextView>(R.id.submit).isEnabled = true
                            view!!.findViewById<TextView>(R.id.submit).
                                setBackgroundResource(R.drawable.ic_register_background_long_active)
                        } else {
                            view!!.findViewById<TextView>(R.id.submit).isEnabled = false
                            view!!.findViewById<TextView>(R.id.submit).
                                setBackgroundResource(R.drawable.ic_register_background_long)
                        }

                        ratingBar.rating = rating.toInt().toFloat()
                    }
                }
            }
        }
    }


    /**
     * The layout is inflated without attaching it to container, as fragments require; a null
     * inflater gives a null view.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_feedback, container, false)
    }


    /**
     * Loads both fonts from the activity's assets on each call, and needs the view to exist, since
     * every lookup goes through view!!.
     */
    override fun setTypefaces() {
        val typeFace = Typeface.createFromAsset(activity.assets, "OpenSans-Bold.otf")
        view!!.findViewById<TextView>(R.id.title).typeface = typeFace
        view!!.findViewById<TextView>(R.id.feedbackTitle).typeface = typeFace

        val typefaceSemibold = Typeface.createFromAsset(activity.assets, "OpenSans-Semibold.otf")
        view!!.findViewById<EditText>(R.id.note).typeface = typefaceSemibold
        view!!.findViewById<TextView>(R.id.priceRatingLabel).typeface = typefaceSemibold
        view!!.findViewById<TextView>(R.id.serviceRatingLabel).typeface = typefaceSemibold
        view!!.findViewById<TextView>(R.id.foodRatingLabel).typeface = typefaceSemibold
        view!!.findViewById<TextView>(R.id.submit).typeface = typefaceSemibold
    }


    /**
     * Each text comes from the localization map by key; if the map or a key is missing, the view
     * is given null. The keys, including the "raiting" ones, must match the map exactly.
     */
    override fun setLabels() {
        val lang = TempDataStorage.localization

        view!!.findViewById<TextView>(R.id.title).text =
            lang?.localization?.get("pay.company.feedback.navigation.title")
        view!!.findViewById<TextView>(R.id.submit).text =
            lang?.localization?.get("pay.company.feedback.submit.button")
        view!!.findViewById<TextView>(R.id.foodRatingLabel).text =
            lang?.localization?.get("pay.company.feedback.raiting.1")
        view!!.findViewById<TextView>(R.id.serviceRatingLabel).text =
            lang?.localization?.get("pay.company.feedback.raiting.2")
        view!!.findViewById<TextView>(R.id.priceRatingLabel).text =
            lang?.localization?.get("pay.company.feedback.raiting.3")
        view!!.findViewById<EditText>(R.id.note).hint =
            lang?.localization?.get("pay.company.feedback.comment.placeholder")
    }


    /**
     * Ratings are truncated to Int and sent with the company id and the note text; an empty note
     * goes out as an empty string.
     */
    @OnClick(R.id.submit)
    fun submit() {
        // Network work runs on Schedulers.io() and the callbacks on the main thread, which is why
        // onNext and onError can build dialogs directly.
        feedbackSubscription = apiService.sendFeedback(
                companyId,
                view!!.findViewById<RatingBar>(R.id.foodRating).rating.toInt(),
                view!!.findViewById<RatingBar>(R.id.serviceRating).rating.toInt(),
                view!!.findViewById<RatingBar>(R.id.priceRating).rating.toInt(),
                view!!.findViewById<EditText>(R.id.note).text.toString()
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .unsubscribeOn(Schedulers.io())
            .subscribe(object : RetrofitSubscriber<Base<String>>() {
                // Shows the server's message in a dialog that can't be cancelled, so its single
                // button, which also closes the screen, is the only way out.
                override fun onNext(response: Base<String>) {
                    val lang = TempDataStorage.localization

                    AlertDialog.Builder(activity)
                            .setMessage(response.message)
                            .setCancelable(false)
                            .setPositiveButton(
                                lang?.localization?.get("got_it"),
                                object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface, which: Int) {
                                        // Pops this fragment off the back stack first, then
                                        // dismisses the dialog.
                                        activity.supportFragmentManager.popBackStack()
                                        dialog.dismiss()
                                    }
                                }
                            )
                            .create()
                            .show()
                }

                override fun onError(e: Throwable) {
                    // Timeouts retry at once without asking the user, unknown-host errors ask
                    // first, and every other error goes to RetrofitSubscriber's own handling.
                    when (e) {
                        is SocketTimeoutException -> {
                            // Calls submit again, which reads the bars and the note afresh and
                            // replaces feedbackSubscription with the new request.
                            submit()
                        }
                        is UnknownHostException -> {
                            // Uses the support-library dialog, while the success dialog in onNext
                            // uses android.app.AlertDialog.
                            val builderHost = android.support.v7.app.AlertDialog.Builder(activity)

                            builderHost.setMessage(
                                    TempDataStorage.localization?.localization?.get("notification.connectivity")
                            )
                                    .setCancelable(false)
                                    .setPositiveButton(
                                            TempDataStorage.localization?.localization?.get("prompt_retry"),
                                            object : DialogInterface.OnClickListener {
                                                override fun onClick(dialog: DialogInterface, which: Int) {
                                                    // Retry sends a new request through submit before
                                                    // dismissing this dialog; each failure of that
                                                    // request can show the dialog again.
                                                    submit()
                                                    dialog.dismiss()
                                                }
                                            }
                                    )
                                    .show()
                        }
                        else -> super.onError(e)
                    }
                }
            })
    }


    /**
     * Tapping the background container hides the soft keyboard; any exception from getting the
     * service or hiding the keyboard is printed and ignored.
     */
    @OnClick(R.id.container)
    fun containerClick() {
        try {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE)
                    as InputMethodManager

            // Flag 0 hides the keyboard with no extra conditions; a null view gives a null window
            // token.
            imm.hideSoftInputFromWindow(view?.windowToken, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * The back button hides the keyboard before leaving the screen.
     */
    @OnClick(R.id.back)
    fun back() {
        try {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE)
                    as InputMethodManager

            imm.hideSoftInputFromWindow(view?.windowToken, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The pop runs even when hiding the keyboard threw, because the catch above only prints
        // the exception.
        activity.supportFragmentManager.popBackStack()
    }

    companion object {
        /**
         * Builds the fragment with its arguments; the keys written here must match the ones
         * onViewCreated reads, or it falls back to an empty name and id 0.
         */
        fun newInstance(companyName: String, companyId: Int): FeedbackFragment {
            val view = FeedbackFragment()
            // Capacity 2 matches the two entries stored below.
            val args = Bundle(2)
            args.putString("company_name", companyName)
            args.putInt("company_id", companyId)
            view.arguments = args

            return view
        }
    }

    /**
     * Unsubscribing stops a late reply from reaching onNext or onError after the view is gone;
     * checkFeedbacks runs first and the superclass call comes last.
     */
    override fun onDestroyView() {
        checkFeedbacks()
        feedbackSubscription?.unsubscribe()
        super.onDestroyView()
    }
}
