/*
 * Shows a three-column-then-resized grid of companies the user does not yet follow, loaded page by
 * page from the API around a location taken from TempDataStorage, and lets the user send a chosen
 * set to follow. onViewCreated sets the location, requests page 1 and installs an endless-scroll
 * listener that asks for further pages until a response reports no next page. The chosen ids live
 * in the shared companion list follows, which this class only reads and clears, and each
 * FavoriteChanged event enables or disables Save by whether it is empty. Save posts the ids and,
 * on success, emits UpdateLocation and pops the fragment; onDestroyView unregisters from EventBus,
 * cancels the pending page request and empties follows.
 */
package sylatro.ua.qfer.fragment

import android.content.DialogInterface
import android.location.Location
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import butterknife.OnClick

import com.amplitude.api.Amplitude

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Arrays

import sylatro.ua.qfer.R
import sylatro.ua.qfer.adapter.SelectFavoriteBrandsAdapter
import sylatro.ua.qfer.event.FavoriteChanged
import sylatro.ua.qfer.event.UpdateLocation
import sylatro.ua.qfer.response.Base
import sylatro.ua.qfer.response.Companies
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.utils.EndlessRecyclerViewScrollListener
import sylatro.ua.qfer.utils.TempDataStorage

import kotlinx.android.synthetic.main.fragment_select_favorite_brands.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Response

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class SelectFavoriteBrandsFragment : BaseFragment() {
    /**
     * Becomes true once a response reports no next page; from then on loadMore returns at once,
     * until onViewCreated resets it.
     */
    var isLast = false
    /**
     * Replaced in onViewCreated, so a recreated view starts from an empty list instead of the
     * previous items.
     */
    var adapter = SelectFavoriteBrandsAdapter(arrayListOf())
    /**
     * Latitude and longitude stay at the Location defaults of 0.0 unless
     * TempDataStorage.customCoordinates supplies them.
     */
    private var location = Location("myLocation")
    private var scrollListener: EndlessRecyclerViewScrollListener? = null
    /**
     * Holds only the latest page request; each loadMore call overwrites it, so onDestroyView can
     * cancel just that one.
     */
    private var loadSubscription: Subscription? = null

    companion object {
        /**
         * Lives in the companion object, so it is shared by every instance and outlasts the
         * fragment until onDestroyView clears it.
         */
        val follows = arrayListOf<Int>()

        fun newInstance(): SelectFavoriteBrandsFragment {
            val fragment = SelectFavoriteBrandsFragment()
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_select_favorite_brands, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventBus.getDefault().register(this)
        setTypefaces()

        // Each coordinate is applied only when present, so a missing latitude or longitude leaves
        // that axis at its previous value.
        TempDataStorage.customCoordinates?.latitude?.toDouble()?.let {
            location.latitude = it
        }
        TempDataStorage.customCoordinates?.longitude?.toDouble()?.let {
            location.longitude = it
        }

        val layoutManager = GridLayoutManager(context, 3, GridLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager

        adapter = SelectFavoriteBrandsAdapter(arrayListOf())
        isLast = false
        loadMore(1)

        // Page 1 is already requested directly above, so each callback asks for the listener's
        // page plus one.
        scrollListener = object : EndlessRecyclerViewScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                loadMore(page + 1)
            }
        }
        recyclerView.adapter = adapter

        recyclerView.addOnScrollListener(scrollListener)

        recyclerView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed first so the span is computed once, after the first layout has given the
                // list a measured width.
                recyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // Fit as many columns as the measured width allows, falling back to one
                var spanCount = Math.floor((recyclerView.measuredWidth / activity.resources.getDimension(R.dimen.size_100)).toDouble()).toInt()
                // For example a 250 px wide list with size_100 at 100 px gives floor(2.5) = 2
                // columns, while an 80 px list gives 0 and is raised to 1.
                if (spanCount == 0) {
                    spanCount = 1
                }
                layoutManager.spanCount = spanCount
                // The adapter receives the same count read back from the layout manager, keeping
                // its item sizing in step with the grid.
                adapter.spanCount = layoutManager.spanCount
                layoutManager.requestLayout()
            }
        })
    }

    fun loadMore(page: Int) {
        if(isLast)
            return

        // Longitude is passed before latitude, along with the "UNFOLLOW" filter, the
        // custom-location flag, the page and the country code; work runs on the io scheduler and
        // results arrive on the main thread, where the adapter and views are touched.
        loadSubscription = apiService.getPopularCompanies(location.longitude, location.latitude, "UNFOLLOW",
                TempDataStorage.isCustomLocation,page,TempDataStorage.countryCode).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                unsubscribeOn(Schedulers.io()).
                doOnSubscribe({
                    // stopLoading is also called in onNext and onError, so the loading state is
                    // cleared whether the request completes, delivers or fails.
                    startLoading()
                }).
                doOnCompleted({
                    stopLoading()
                }).
                subscribe(object : RetrofitSubscriber<Companies>(){
                    override fun onNext(response: Companies) {
                        stopLoading()
                        // A response arriving after another page has already marked the list
                        // finished is dropped without adding items.
                        if (isLast) return
                        adapter?.addItems(response.companies)
                        isLast = !response.page!!.hasNext
                    }

                    override fun onError(e: Throwable) {
                        stopLoading()
                        // A timeout retries the same page at once with no limit; a missing host
                        // shows a non-cancelable retry dialog; any other error only stops loading.
                        if (e is SocketTimeoutException) {
                            loadMore(page)
                        } else if (e is UnknownHostException) {
                            AlertDialog.Builder(activity).setMessage(TempDataStorage.
                                    localization?.localization?.get("notification.connectivity")).setCancelable(false).setPositiveButton(TempDataStorage.
                                    localization?.localization?.get("prompt_retry"), DialogInterface.OnClickListener { dialog, which ->
                                loadMore(page)
                                dialog.dismiss()
                            }).show()
                        }
                    }
                })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun favoriteChanged(favoriteChanged: FavoriteChanged) {
        // The event's contents are not used; only the current size of follows decides the state of
        // Save.
        if(follows.isEmpty()) {
            save.isEnabled = false
            save.setBackgroundResource(R.drawable.ic_register_background_long)
        } else {
            save.isEnabled = true
            save.setBackgroundResource(R.drawable.ic_alert_button_background)
        }
    }

    @OnClick(R.id.bottomBar)
    fun bottomBar() {
    }

    @OnClick(R.id.save)
    fun save() {
        // Selected ids are sent as a comma-separated list without brackets or spaces
        val arrayString = Arrays.toString(follows.toTypedArray())
        // For example follows [3, 17, 42] becomes "[3, 17, 42]" and then "3,17,42"; an empty list
        // becomes an empty string.
        val subscribeLike = arrayString.replace("[","").replace("]","").replace(" ","")

        apiService.follow(subscribeLike).
                subscribeOn(Schedulers.io())?.
                observeOn(AndroidSchedulers.mainThread())?.
                unsubscribeOn(Schedulers.io())?.
                subscribe(object : RetrofitSubscriber<Response<Base<String>>>() {
                    override fun onNext(response: Response<Base<String>>) {
                        // An unsuccessful HTTP status returns silently, leaving the fragment open
                        // with the same selection.
                        if (!response.isSuccessful) return
                        Amplitude.getInstance().logEvent("Added_New_Companies_To_Favorites")
                        EventBus.getDefault().post(UpdateLocation())
                        // After a successful follow the fragment closes itself just as Skip does;
                        // a refused one leaves the selection for another try.
                        skip()
                    }

                    override fun onError(e: Throwable) {
                        // Retries mirror loadMore: a timeout repeats save with the current
                        // follows, and the no-host dialog is wrapped so a failure to show it is
                        // only printed.
                        if (e is SocketTimeoutException) {
                            save()
                        } else if (e is UnknownHostException) {
                            try {
                                AlertDialog.Builder(activity).setMessage(TempDataStorage.
                                        localization?.localization?.get("notification.connectivity")).setCancelable(false).setPositiveButton(TempDataStorage.
                                        localization?.localization?.get("prompt_retry"), DialogInterface.OnClickListener { dialog, which ->
                                    save()
                                    dialog.dismiss()
                                }).show()
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                            }
                        }
                    }
                })
    }

    @OnClick(R.id.skip)
    fun skip() {
        // Pops whichever entry is on top of the activity's back stack, which both Skip and a
        // successful save rely on to close this screen.
        activity.supportFragmentManager.popBackStack()
    }

    /**
     * Each view gets null text when the localization map or its key is missing.
     */
    override fun setLabels() {
        save.text = TempDataStorage.localization?.localization?.get("pay.select.companies.to.follow.confirm")
        skip.text = TempDataStorage.localization?.localization?.get("pay.payment.unsuccessful.skip")
        title.text = TempDataStorage.localization?.localization?.get("pay.select.companies.to.follow")
        label.text = TempDataStorage.localization?.localization?.get("pay.select.companies.to.follow.header.title")
    }

    override fun setTypefaces() {
        val typefaceSemibold = TempDataStorage.typefaceSemibold
        save.typeface = typefaceSemibold
        skip.typeface = typefaceSemibold
        label.typeface = typefaceSemibold
        title.typeface = TempDataStorage.typefaceBold
    }

    override fun onDestroyView() {
        // Clearing follows here means the next instance starts with nothing selected, since the
        // list is shared through the companion object.
        EventBus.getDefault().unregister(this)
        loadSubscription?.unsubscribe()
        follows.clear()
        super.onDestroyView()
    }
}
