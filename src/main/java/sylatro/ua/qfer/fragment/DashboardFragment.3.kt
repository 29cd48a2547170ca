package sylatro.ua.qfer.fragment

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.amplitude.api.Amplitude

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Random
import java.util.TimeZone

import sylatro.ua.qfer.QferApplication
import sylatro.ua.qfer.R
import sylatro.ua.qfer.adapter.BannerViewPager
import sylatro.ua.qfer.adapter.SelectNewCompanyAdapter
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.response.Banner
import sylatro.ua.qfer.response.Companies
import sylatro.ua.qfer.response.Company
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.utils.Util

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class DashboardFragment : BaseFragment() {

    /**
     * Incremented once per finished banner load, whichever branch ends it: empty list, first
     * measured layout, or cached layout.
     */
    private var isDoneAll = 0
    private var alert: AlertDialog? = null
    /**
     * Until it is replaced, this Location reports latitude and longitude 0.0, and those zeros are
     * what the company requests send.
     */
    private var location = Location("myLocation")

    private fun setBanners(banners: ArrayList<Banner>) {
        if (banners.isEmpty()) {
            view.findViewById<RelativeLayout>(R.id.bannersSection)?.visibility = View.GONE
            view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
            isDoneAll++
            hideProgressBar()
            return
        }

        if (banners.size > 1) {
            // The sorted result is copied back into the same list because the page listener and
            // the adapter both read from `banners`. Indexes in onPageSelected then match the
            // sorted order.
            val sortedListBanners = banners.sortedWith(BannerOrderComparator())
            banners.clear()
            banners.addAll(sortedListBanners)
        }

        val bannerGallery = view.findViewById<ViewPager>(R.id.bannerGallery)
        bannerGallery?.addOnPageChangeListener(
                object : ViewPager.OnPageChangeListener {
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                    // Runs on every page selection, swipes included, and logs the selected
                    // banner's id. An index or cast failure is only printed.
                    override fun onPageSelected(position: Int) {
                        lastBannerPosition = position
                        try {
                            Amplitude.getInstance().logEvent("Banner_Click_" + banners[position].id!!)
                            for (i in 0 until view.findViewById<LinearLayout>(R.id.indicators).childCount) {
                                (view.findViewById<LinearLayout>(R.id.indicators)?.getChildAt(i) as ImageView).setImageResource(R.drawable.ic_inactive_banner_indicator)
                            }
                            (view.findViewById<LinearLayout>(R.id.indicators)?.getChildAt(position) as ImageView).setImageResource(R.drawable.ic_active_photo_indicator)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onPageScrollStateChanged(state: Int) {}
                })

        view.findViewById<ViewPager>(R.id.bannerGallery)?.adapter = BannerViewPager(context, banners)
        view.findViewById<ViewPager>(R.id.bannerGallery)?.pageMargin =
                (resources?.getDimension(R.dimen.margin_12_dp)?.toInt()) ?: 12
        if (layoutParams == null) {
            // Size the gallery once it has been measured; the result is kept for later calls
            view.findViewById<ViewPager>(R.id.bannerGallery)
                    ?.viewTreeObserver?.addOnGlobalLayoutListener(
                            object : ViewTreeObserver.OnGlobalLayoutListener {
                                // The listener removes itself first, so the sizing runs only on
                                // the first layout pass.
                                override fun onGlobalLayout() {
                                    try {
                                        view.findViewById<ViewPager>(R.id.bannerGallery)?.viewTreeObserver?.removeOnGlobalLayoutListener(this)

                                        val bannerLayoutParams = view.findViewById<ViewPager>(R.id.bannerGallery)?.layoutParams as RelativeLayout.LayoutParams
                                        val newWith = view.findViewById<ViewPager>(R.id.bannerGallery).measuredWidth
                                        val halfOfWidth = newWith / 2
                                        // The height is half the measured width minus
                                        // margin_25_dp. For example, a width of 1080 px with a 75
                                        // px margin gives 540 - 75 = 465 px.
                                        bannerLayoutParams.height =
                                                halfOfWidth - (resources?.getDimension(R.dimen.margin_25_dp)?.toInt()
                                                        ?: throw NullPointerException())
                                        view.findViewById<ViewPager>(R.id.bannerGallery)
                                                ?.layoutParams = bannerLayoutParams

                                        layoutParams = bannerLayoutParams

                                        view.findViewById<ViewPager>(R.id.bannerGallery)
                                                ?.requestLayout()
                                        view.findViewById<LinearLayout>(R.id.indicators)
                                                ?.requestLayout()
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                    // These lines are outside the try, so the section is still
                                    // shown and refreshing still stops even if sizing threw.
                                    view.findViewById<RelativeLayout>(R.id.bannersSection)?.visibility = View.VISIBLE
                                    view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
                                    isDoneAll++
                                    hideProgressBar()
                                }
                            }
                    )
        } else {
            view.findViewById<RelativeLayout>(R.id.bannersSection)?.visibility = View.VISIBLE
            view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
            isDoneAll++
            hideProgressBar()
        }


        val sliderDotSpacing = context.resources.getDimension(R.dimen.margin_5_dp)
        view.findViewById<LinearLayout>(R.id.indicators)?.removeAllViews()
        for (i in banners.indices) {
            val dotLayout = LayoutInflater.from(context).inflate(R.layout.image_item, null, false)
            val dots = dotLayout.findViewById<ImageView>(me.qfer.R.id.image)

            dots?.id = Random().nextInt()
            val layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutParams.setMargins(sliderDotSpacing.toInt(), 0, sliderDotSpacing.toInt(), 0)
            dots?.layoutParams = layoutParams
            dots?.alpha = 0.8f
            // The first dot is marked active here, but the loop below re-marks dots from
            // lastBannerPosition.
            dots?.setImageResource(if (i == 0) R.drawable.ic_active_photo_indicator else R.drawable.ic_inactive_banner_indicator)
            view.findViewById<LinearLayout>(R.id.indicators)?.addView(dots)
        }

        // The dots are re-marked by hand after this. Setting currentItem to the page already shown
        // does not fire onPageSelected.
        view.findViewById<ViewPager>(R.id.bannerGallery)?.currentItem = lastBannerPosition
        for (i in 0 until view.findViewById<LinearLayout>(R.id.indicators).childCount) {
            (view.findViewById<LinearLayout>(R.id.indicators)?.getChildAt(i) as ImageView).setImageResource(R.drawable.ic_inactive_banner_indicator)
        }
        (view.findViewById<LinearLayout>(R.id.indicators)?.getChildAt(lastBannerPosition) as ImageView).setImageResource(R.drawable.ic_active_photo_indicator)
    }

    internal fun getFollowed() {
        var lastUpdate = Util.loadByRegisterDate(QferApplication.getInstance())
        // A stored value of zero is treated as the first run. The current time is then both used
        // and saved.
        if (lastUpdate == 0L) {
            val now = Calendar.getInstance()
            lastUpdate = now.timeInMillis
            val nowUtc = Calendar.getInstance()
            nowUtc.timeZone = TimeZone.getTimeZone("UTC")
            // timeInMillis is counted from the epoch, so setting the UTC zone does not change the
            // saved number.
            Util.saveByRegisterDate(context, nowUtc.timeInMillis)
        }

        // The literal 'Z' is correct only because the formatter is set to UTC. For example, epoch
        // 0 formats as 1970-01-01T00:00:00Z.
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())
        df.timeZone = TimeZone.getTimeZone("UTC")
        val lastUpdateFormatted = df.format(lastUpdate)

        apiService.getPopularCompanies(
                location.longitude, location.latitude,
                "FOLLOW", TempDataStorage.isCustomLocation, 1,
                TempDataStorage.countryCode, lastUpdateFormatted
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(GetFollowedSubscriber(this, lastUpdateFormatted))

    }

    internal fun loadAvailableCompanies(finalLastUpdate: String) {

        apiService.getPopularCompanies(
                location.longitude, location.latitude,
                "UNFOLLOW", TempDataStorage.isCustomLocation, 1,
                TempDataStorage.countryCode, finalLastUpdate
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(object : RetrofitSubscriber<Companies>() {
                    override fun onNext(companies: Companies) {
                        // An empty list shows no dialog, and the register date stays unchanged
                        // because it is saved only in showNewCompanyAlert.
                        if (companies.companies.isEmpty()) return
                        showNewCompanyAlert(companies.companies, finalLastUpdate)
                    }

                    override fun onError(e: Throwable) {
                        // A timeout retries with the same timestamp each time, with no limit.
                        // Errors other than these two types are ignored.
                        if (e is SocketTimeoutException) {
                            loadAvailableCompanies(finalLastUpdate)
                        } else if (e is UnknownHostException) {
                            try {
                                // A previously built alert is reused only when it is not already
                                // showing and its activity is not finishing. A failed cast is
                                // caught and printed.
                                if (alert?.isShowing == true) return
                                if (alert?.context != null && !(alert?.context as AppCompatActivity).isFinishing) alert?.show()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }
                    }
                })
    }

    private fun showNewCompanyAlert(companies: ArrayList<Company>, finalLastUpdate: String) {
        val nowDayStart = Calendar.getInstance()
        nowDayStart.timeZone = TimeZone.getTimeZone("UTC")
        // Saving the register date before the dialog appears means the next getFollowed asks only
        // for companies newer than now, even if the user skips.
        Util.saveByRegisterDate(context, nowDayStart.timeInMillis)

        val dialogBuilder = LayoutInflater.from(activity).inflate(R.layout.alert_new_conpanies_in_qfer, null)

        val alertDialog = AlertDialog.Builder(activity)
                .setView(dialogBuilder)
                .create()

        val adapter = SelectNewCompanyAdapter(companies)
        // Companies are laid out three per row, scrolling vertically.
        val gridLayoutManager = GridLayoutManager(context, 3, RecyclerView.VERTICAL, false)

        dialogBuilder.findViewById<TextView>(me.qfer.R.id.title).text =
                TempDataStorage.localization?.localization
                        ?.get("pay.dashboard.title.new.companies")
        dialogBuilder.findViewById<TextView>(me.qfer.R.id.title).typeface =
                TempDataStorage.getTypefaceBold()

        dialogBuilder.findViewById<TextView>(R.id.message).text =
                TempDataStorage.localization?.localization
                        ?.get("pay.new.company.popup.subtitle")
        dialogBuilder.findViewById<TextView>(R.id.message).typeface =
                TempDataStorage.getTypefaceSemibold()

        dialogBuilder.findViewById<RecyclerView>(R.id.companies).apply {
            layoutManager = gridLayoutManager
            setAdapter(adapter)
            viewTreeObserver.addOnGlobalLayoutListener(NewCompanyLayoutListener(this, this@DashboardFragment, gridLayoutManager, adapter))
        }

        dialogBuilder.findViewById<TextView>(me.qfer.R.id.save).apply {
            text = TempDataStorage.localization?.localization
                    ?.get("pay.new.company.popup.submit")
            typeface = TempDataStorage.getTypefaceSemibold()
            // The save button starts disabled. The adapter's sub stream, subscribed below,
            // receives this button.
            isEnabled = false
            setOnClickListener(NewCompanySaveClickListener(this@DashboardFragment, alertDialog))
        }

        adapter.sub.subscribe(NewCompanySubscriptionAction(dialogBuilder.findViewById(me.qfer.R.id.save)))

        dialogBuilder.findViewById<TextView>(me.qfer.R.id.skip).apply {
            text = TempDataStorage.localization?.localization
                    ?.get("pay.select.companies.to.follow.skip")
            typeface = TempDataStorage.getTypefaceSemibold()
            setOnClickListener(NewCompanySkipClickListener(alertDialog))
        }

        // A transparent window background lets the inflated layout's own background and shape
        // show.
        alertDialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        alertDialog.show()
    }

    companion object {

        /**
         * These live in the companion object, so they are shared by every instance and outlive
         * fragment recreation. A new fragment restores the last banner page and reuses the gallery
         * size measured earlier.
         */
        private var lastBannerPosition = 0
        private var layoutParams: RelativeLayout.LayoutParams? = null
    }
}
