/*
 * Shows one filtered, paged list of offers, queried around a location read once from
 * TempDataStorage at construction. onViewCreated reads the filter argument set by newInstance,
 * attaches the adapter, fetches page 1 and adds an endless-scroll listener for later pages. Each
 * response appends to the adapter and may set isLast, which stops every later request.
 */
package sylatro.ua.qfer.fragment

import android.location.Location
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import sylatro.ua.qfer.R
import sylatro.ua.qfer.adapter.VerticalOfferAdapter
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.response.OfferObject
import sylatro.ua.qfer.utils.EndlessRecyclerViewScrollListener
import sylatro.ua.qfer.utils.TempDataStorage
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class OfferListFragment : BaseFragment() {
    /**
     * Filter key sent to getUserOffers; it stays empty until onViewCreated reads the "filter"
     * argument.
     */
    private var filter = ""

    /**
     * Sent with each request and given to the adapter; without custom coordinates it keeps the
     * Location defaults of 0.0.
     */
    private var location = Location("myLocation")

    private var horizontalMenuAdapter: VerticalOfferAdapter? = null
    private lateinit var scrollListener: EndlessRecyclerViewScrollListener
    /**
     * Set from the response's page info; once true, loadMore returns at once, and nothing here
     * resets it.
     */
    private var isLast = false

    /**
     * Runs at construction, so later changes to the stored coordinates do not reach this instance.
     */
    init {
        TempDataStorage.customCoordinates?.latitude?.let { location.latitude = it }
        TempDataStorage.customCoordinates?.longitude?.let { location.longitude = it }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.recycler_view_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setTypefaces()

        // Pull-to-refresh is off; the list grows only by scrolling.
        getView()!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = false
        filter = arguments.getString("filter", "")
        val mLayoutManager = LinearLayoutManager(context)
        val recyclerView = getView()!!.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager  = mLayoutManager

        // Only the ALL list shows the loading indicator, but stopLoading runs after every response
        // or error.
        if (filter == "ALL") startLoading()

        horizontalMenuAdapter = VerticalOfferAdapter(
            context,
            ArrayList(),
            "",
            0,
            "",
            location.longitude,
            location.latitude,
            0,
            true,
            ""
        )
        horizontalMenuAdapter?.isNeedBottomButton = false

        getView()!!.findViewById<RecyclerView>(R.id.recyclerView).also {
            it.adapter  = horizontalMenuAdapter
        }

        // The first page is fetched directly; for later pages, a listener page p requests server
        // page p+1.
        loadMore(1)

        scrollListener = object : EndlessRecyclerViewScrollListener(mLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                loadMore(page+1)
            }
        }

        getView()!!.findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(scrollListener)
    }




    /**
     * Runs the request on the IO scheduler and handles the result on the main thread.
     */
    fun loadMore(page: Int) {
        if (isLast)
            return

        apiService.getUserOffers(
            filter,
            location.longitude, location.latitude, TempDataStorage.isCustomLocation, page, TempDataStorage.countryCode)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).unsubscribeOn(Schedulers.io())
            .subscribe(object : RetrofitSubscriber<OfferObject> (){
                override fun onNext(response: OfferObject) {
                    stopLoading()

                    // A response without page info leaves isLast unchanged.
                    response.page?.let { isLast = !it.hasNext }

                    // Offers are appended only together with locations; when locations is null, no
                    // offers are added.
                    response.locations?.let {
                        horizontalMenuAdapter?.addLocations(it)
                        horizontalMenuAdapter?.addItems(response.offers)
                    }
                }

                // Errors other than a timeout or unknown host only stop the loading indicator.
                override fun onError(e: Throwable) {
                    stopLoading()

                    // a timeout is retried at once, a missing connection asks the user first
                    if (e is SocketTimeoutException) {
                        // Retries the same page number, and does so again on each further timeout.
                        loadMore(page)
                    } else if (e is UnknownHostException) {
                        // Any exception from building or showing the dialog is printed, and the
                        // page is then not retried.
                        try {
                            AlertDialog.Builder(activity)
                                .setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
                                .setCancelable(false)
                                .setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry"),
                                    { dialogInterface, _ ->
                                        loadMore(page)
                                        dialogInterface.dismiss()
                                    })
                                .show()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
        })
    }

    /**
     * Both overrides are empty, so this list applies no typefaces or labels.
     */
    override fun setTypefaces() {
    }

    override fun setLabels() {
    }

    companion object {
        /**
         * The filter travels as the "filter" argument, which survives fragment recreation and is
         * read in onViewCreated.
         */
        fun newInstance(filter: String): OfferListFragment {
            return OfferListFragment().run {
                Bundle(1).apply {
                    putString("filter", filter)
                }.let {
                    arguments = it
                }
                this
            }
        }
    }
}
