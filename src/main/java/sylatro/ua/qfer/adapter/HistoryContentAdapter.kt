/*
 * Backs a RecyclerView of payment history in which one layout serves three kinds of row: regular
 * entries, a loading footer and a welcome block. Pages arrive through addItems, which appends
 * entries and then either a progress marker or a null. onBindViewHolder picks the row kind from
 * that entry and toggles rootLayout and emptyLayout, because any holder can be recycled into any
 * kind. Tapping a regular entry opens a fragment chosen by its processing and declined flags, and
 * declined entries first fetch a failure reason through Retrofit and RxJava. The constructor flag
 * leaves all rows without tap handlers.
 */
package sylatro.ua.qfer.adapter

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.amplitude.api.Amplitude

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Locale

import sylatro.ua.qfer.R
import sylatro.ua.qfer.fragment.CheckoutFragment
import sylatro.ua.qfer.fragment.OrderProgressFragment
import sylatro.ua.qfer.fragment.PaymentUnsuccessfullFragment
import sylatro.ua.qfer.network.RetrofitConfig
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.response.Base
import sylatro.ua.qfer.response.History
import sylatro.ua.qfer.utils.TempDataStorage

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * isQferMoney is fixed for the adapter's lifetime, so rows never need to undo its effects: no
 * click listener is ever attached, and the arrow collapse in onBindViewHolder is never reverted.
 */
class HistoryContentAdapter(private val isQferMoney : Boolean) : RecyclerView.Adapter<HistoryContentAdapter.ViewHolder>() {
    // A null entry shows the welcome header, a History with isProgressBar shows the loading footer
    private val history = ArrayList<History?>()
    /**
     * Taken from the parent in onCreateViewHolder, so it is null until the first holder exists.
     * Binding uses it for inflation, for font assets and as the AppCompatActivity that runs
     * fragment transactions.
     */
    private var context: Context? = null

    /**
     * Every position inflates the same history_item_style layout because getItemViewType is not
     * overridden, so the row kind is only decided in onBindViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        context = parent?.context
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.history_item_style, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int = history.size

    /**
     * Appends one page. ArrayList.remove matches the old marker through History's equals, so the
     * earlier footer is dropped only if that equals treats two progress markers as equal. When
     * there is no next page a null goes last, which places the welcome view below the final entry;
     * otherwise a new progress marker goes last.
     */
    fun addItems(items: ArrayList<History>, isHaveNextPage: Boolean) {
        val progress = History()
        progress.isProgressBar = true

        history.remove(progress)
        history.addAll(items)

        if (!isHaveNextPage)
            history.add(null)
        else
            history.add(progress)

        notifyDataSetChanged()
    }

    /**
     * Empties the list along with any footer or null marker, so nothing shows until addItems is
     * called again.
     */
    fun clear() {
        history.clear()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Shadows the list field for the rest of the method, so from here history means the single
        // entry at this position.
        val history = this.history[position]
        if (history != null)
            // The flag is compared with true, so a null isProgressBar is treated as a regular
            // entry.
            if (history.isProgressBar == true) {
                holder.rootLayout.visibility = View.GONE

                // A fresh child is inflated on every bind and swapped in after removeAllViews, so
                // a recycled holder never keeps an earlier footer or welcome view.
                val emptyHolder = LayoutInflater.from(context).inflate(R.layout.custom_progress_layout, holder.emptyLayout, false)

                val progress = emptyHolder.findViewById<ProgressBar>(R.id.progressBar)
                progress.indeterminateDrawable.setColorFilter(Color.parseColor("#6c36b3"), PorterDuff.Mode.MULTIPLY)

                // Clears any listener left from a regular entry that was bound to this holder
                // earlier.
                holder.item.setOnClickListener(null)
                holder.emptyLayout.visibility = View.VISIBLE
                holder.emptyLayout.removeAllViews()
                holder.emptyLayout.addView(emptyHolder)
            } else with(holder) {
                rootLayout.visibility = View.VISIBLE
                emptyLayout.visibility = View.GONE

                // Fonts are loaded from assets on every bind, so these file names must exist in
                // the app's assets folder.
                val bold = Typeface.createFromAsset(context?.assets, "OpenSans-Bold.otf")
                itemAmount.typeface = bold

                val semibold = Typeface.createFromAsset(context?.assets, "OpenSans-Semibold.otf")
                itemName.typeface = semibold
                itemLabel.typeface = semibold
                itemDate.typeface = semibold

                itemName.text = history.title
                itemAmount.text = history.info
                itemLabel.text = history.status
                // statusColor is expected as bare hex digits with the '#' added here, for example
                // 1a2b3c becomes #1a2b3c. Any value that parseColor rejects throws
                // IllegalArgumentException.
                itemLabel.setTextColor(Color.parseColor("#" + history.statusColor))

                val dateFormatter = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
                val serverFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
                // Turns the server form, with a literal T separator and seconds, into
                // day.month.year hours:minutes, dropping the seconds. Both formatters use the
                // default locale and time zone, so no zone shift is applied.
                itemDate.text = dateFormatter.format(serverFormatter.parse(history.date))

                if (!isQferMoney) {
                    item.setOnClickListener(object: View.OnClickListener {
                        override fun onClick(p0: View?) {
                            // Each tap re-reads the entry's flags, and processing is checked
                            // before declined. A processing order opens its progress screen above
                            // the whole activity content, and back can pop it.
                            if (history.isProcessing) {
                                val historyOrderDetailsFragment = history.orderId?.let {
                                    OrderProgressFragment.newInstance(it, history.orderType, true)
                                }

                                (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                                        .setCustomAnimations(R.anim.enter_to_up, 0,
                                                0, R.anim.enter_to_down)
                                        .add(android.R.id.content, historyOrderDetailsFragment)
                                        .addToBackStack(historyOrderDetailsFragment?.tag)
                                        .commit()
                            }
                            else if (history.isDeclined) {
                                history.orderId?.let {
                                    // The request runs on the IO scheduler and its callbacks on
                                    // the main thread, so onNext and onError can work with views
                                    // and fragments. A declined entry without an orderId does
                                    // nothing on tap.
                                    RetrofitConfig(context).adapter.getOrderFailureStatus(it)
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .unsubscribeOn(Schedulers.io())
                                            .subscribe(object: RetrofitSubscriber<Base<String>>() {
                                                override fun onNext(response: Base<String>) {
                                                    // The title and subtitle come from the cached
                                                    // localization map, and the body shows the reason
                                                    // the server returned. The analytics event is logged
                                                    // after the transaction is committed.
                                                    val paymentFragment = PaymentUnsuccessfullFragment.newInstance(TempDataStorage.localization?.localization?.get("pay.order.declined.title"),
                                                            TempDataStorage.localization?.localization?.get("pay.order.declined.subtitle"),
                                                            response.reason,
                                                            false)

                                                    (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                                                            .setCustomAnimations(R.anim.enter_to_up, 0,
                                                                    0, R.anim.enter_to_down)
                                                            .add(android.R.id.content, paymentFragment)
                                                            .addToBackStack(paymentFragment?.tag)
                                                            .commit()

                                                    Amplitude.getInstance().logEvent("Failure_View_Opened")
                                                }

                                                // Only two error types are handled in this override.
                                                // A timeout retries at once by clicking the row
                                                // again, which re-enters the listener and sends a
                                                // new request. A missing host asks the user first.
                                                override fun onError(e: Throwable) {
                                                    when (e) {
                                                        is SocketTimeoutException -> {
                                                            item.performClick()
                                                        }
                                                        is UnknownHostException -> {
                                                            val builder: AlertDialog.Builder? =
                                                                    context?.let { AlertDialog.Builder(it) }

                                                            // The dialog cannot be cancelled, so it closes only
                                                            // through its retry button, which re-clicks the row
                                                            // and then dismisses it.
                                                            builder?.setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
                                                                    ?.setCancelable(false)
                                                                    ?.setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry"),
                                                                            DialogInterface.OnClickListener { di, i ->
                                                                                item.performClick()
                                                                                di.dismiss()
                                                                            })?.show()
                                                        }
                                                    }
                                                }
                                            })
                                }
                            }
                            else {
                                // Any other entry opens checkout. It replaces the main container's
                                // content instead of being layered over it, and it has only enter
                                // and exit animations.
                                val checkoutFragment = history.orderId?.let { CheckoutFragment.newInstance(it) }
                                (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                                        .setCustomAnimations(R.anim.enter_from_left,
                                                R.anim.enter_from_right)
                                        .replace(R.id.container, checkoutFragment)
                                        .addToBackStack(checkoutFragment?.tag)
                                        .commit()
                            }
                        }
                    })
                }

                // Qfer money entries are not clickable, so the arrow is collapsed
                if (isQferMoney) with(arrow) {
                    // The cast requires the arrow's parent to be a RelativeLayout. Zero width and
                    // height hide the arrow, while the end margin keeps the spacing.
                    val layoutResize = layoutParams as RelativeLayout.LayoutParams
                    layoutResize.height = 0
                    layoutResize.width = 0
                    // The adapter qualifier is needed because inside with(arrow) a bare context
                    // would resolve to the ImageView's own. getDimension returns pixels as a
                    // float, toInt truncates it, and 0 is used when context is null.
                    layoutResize.marginEnd = this@HistoryContentAdapter.context?.resources?.getDimension(R.dimen.margin_15_dp)?.toInt() ?: 0
                    layoutParams = layoutResize
                }
            }
        else {
            holder.rootLayout.visibility = View.GONE

            val emptyHolder = LayoutInflater.from(context).inflate(R.layout.welcome_layout, holder.emptyLayout, false)

            val hiTypeface = Typeface.createFromAsset(context?.assets, "Rubik-Medium.otf")
            emptyHolder.findViewById<TextView>(R.id.hi).typeface = hiTypeface

            val welcomeTypeface = Typeface.createFromAsset(context?.assets, "OpenSans-Semibold.otf")
            val welcome = emptyHolder.findViewById<TextView>(R.id.welcome)
            val registrationDate = emptyHolder.findViewById<TextView>(R.id.registrationDate)
            welcome.typeface = welcomeTypeface
            registrationDate.typeface = welcomeTypeface

            // Joins the cached user name and a localized greeting with a comma, so a name N and a
            // text T give "N, T".
            welcome.text = String.format(Locale.getDefault(), "%s, %s",
                    TempDataStorage.user?.name,
                    TempDataStorage.localization?.localization?.get("pay.history.welcome.text"))

            val dateFormatter = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
            val serverFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())

            // Any failure to parse the stored registration date hides the date line instead of
            // failing the bind.
            try {
                registrationDate.text = dateFormatter.format(serverFormatter.parse(TempDataStorage.user?.registrationDate ?: ""))
            } catch (e: Exception) {
                e.printStackTrace()
                registrationDate.visibility = View.GONE
            }

            // The same reset as in the footer branch: no tap handler, and the new child replaces
            // whatever the holder showed before.
            holder.item.setOnClickListener(null)
            holder.emptyLayout.visibility = View.VISIBLE
            holder.emptyLayout.removeAllViews()
            holder.emptyLayout.addView(emptyHolder)
        }
    }

    /**
     * Looks up every view once per holder. Each id must exist in history_item_style, or creating
     * the holder fails, since every property is declared non-null.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The whole row, which serves as the tap target and is clicked again by code for retries.
         */
        val item : View = itemView

        val itemName: TextView = itemView.findViewById(R.id.item_name)
        val itemDate: TextView = itemView.findViewById(R.id.item_date)
        val itemAmount: TextView = itemView.findViewById(R.id.item_amount)
        val itemLabel: TextView = itemView.findViewById(R.id.item_label)
        val arrow: ImageView = itemView.findViewById(R.id.arrow)
        val emptyLayout : RelativeLayout = itemView.findViewById(R.id.emptyLayout)
        val rootLayout: RelativeLayout = itemView.findViewById(R.id.rootLayout)
    }
}
