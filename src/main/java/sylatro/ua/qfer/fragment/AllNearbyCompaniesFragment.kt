/*
 * Shows a paged list of nearby companies for one filter, fetched with
 * apiService.getPopularCompanies and appended to a NearbyCompanyAdapter. The filter string comes
 * from the arguments set by newInstance and picks both the request parameter and the title key,
 * while "WITH_DELIVERY" also passes true as the adapter's second argument. onViewCreated builds
 * the adapter and the location and requests page 1, then attaches an endless scroll listener that
 * asks for later pages. Each response appends items and records in isLast whether more pages
 * exist, which stops further requests. onDestroyView cancels pending requests and resets isLast,
 * so a rebuilt view starts over.
 */
package sylatro.ua.qfer.fragment

import android.location.Location
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import butterknife.OnClick

import sylatro.ua.qfer.R
import sylatro.ua.qfer.adapter.NearbyCompanyAdapter
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.response.Companies
import sylatro.ua.qfer.utils.EndlessRecyclerViewScrollListener
import sylatro.ua.qfer.utils.TempDataStorage

import kotlinx.android.synthetic.main.fragment_all_nearby_companies.view.*

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

class AllNearbyCompaniesFragment : BaseFragment() {

    private var adapter: NearbyCompanyAdapter? = null
    /**
     * Set once a response reports no next page, after which loadMore returns at once and sends no
     * further requests.
     */
    private var isLast = false
    private var scrollListener: EndlessRecyclerViewScrollListener? = null
    /**
     * Starts at latitude and longitude 0.0 and keeps those values unless TempDataStorage holds
     * custom coordinates.
     */
    private var location = Location("myLocation")
    private var filter = ""
    private val subscriptions = CompositeSubscription()

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_all_nearby_companies, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        startLoading()
        setTypefaces()
        filter = arguments.getString(FILTER, "")
        // The boolean is true only for the "WITH_DELIVERY" filter, so filter must be read before
        // this line.
        adapter = NearbyCompanyAdapter(ArrayList(), filter == "WITH_DELIVERY")
        TempDataStorage.customCoordinates?.latitude?.let { location.latitude = it }
        TempDataStorage.customCoordinates?.longitude?.let { location.longitude = it }
        val layoutManager = LinearLayoutManager(context)
        this.view.recyclerView.setLayoutManager(layoutManager)
        // Page 1 is fetched directly here, and later pages come only from the scroll listener
        // below.
        loadMore(1)
        scrollListener = object : EndlessRecyclerViewScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                loadMore(page + 1)
            }
        }
        this.view.recyclerView.setHasFixedSize(true)
        this.view.recyclerView.setAdapter(adapter)
        adapter?.spanCount = 3
        this.view.recyclerView.addOnScrollListener(scrollListener)
    }

    private fun loadMore(page: Int) {
        if (isLast) {
            return
        }
        subscriptions.add(apiService.getPopularCompanies(
                location.longitude, location.latitude,
                filter, TempDataStorage.isCustomLocation, page, TempDataStorage.countryCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(object : RetrofitSubscriber<Companies>() {
                    override fun onNext(response: Companies) {
                        // The empty state shows only when a page is empty and nothing was loaded
                        // before, so an empty later page leaves the list visible.
                        if (response.companies.isEmpty() && adapter?.itemCount == 0) {
                            view.searchNotGivenResults?.visibility = View.VISIBLE
                            view.recyclerView?.visibility = View.GONE
                        } else {
                            view.searchNotGivenResults?.visibility = View.GONE
                            view.recyclerView?.visibility = View.VISIBLE
                        }
                        // Drops a response that arrives after the last page was already seen,
                        // although the visibility update above has still run.
                        if (isLast) {
                            return
                        }
                        adapter?.addItems(response.companies)
                        // Throws if the response has no page object, and a hasNext of false here
                        // stops all later loadMore calls.
                        isLast = !response.page!!.hasNext
                        adapter?.isHasNext = response.page!!.hasNext

                        stopLoading()
                    }

                    // also runs after a failed call, so the spinner does not stay up
                    override fun onCompleted() = stopLoading()
                }))
    }

    @OnClick(R.id.allCategoryBack)
    fun back() {
        activity.supportFragmentManager.popBackStack()
    }

    override fun setLabels() {
        // An unknown or empty filter falls back to the all-nearby title, and a missing
        // localization map leaves the text null.
        view.title.text = TempDataStorage.localization?.localization?.get(
                when (filter) {
                    "FOLLOW" -> "pay.dashboard.title.favourite"
                    "WITH_DELIVERY" -> "pay.dashboard.title.with.delivery"
                    "POPULAR" -> "pay.dashboard.title.popular"
                    "NEW" -> "pay.dashboard.title.new"
                    else -> "pay.dashboard.title.all.nearby"
                })

        view.searchNotGivenResults.text = TempDataStorage.localization?.localization?.get("notification.no.offers")
    }

    override fun setTypefaces() {
        view.title.typeface = TempDataStorage.typefaceBold
    }

    override fun onDestroyView() {
        // The fragment can outlive its view on the back stack, so resetting lets a rebuilt view
        // load from page 1, and clear cancels requests whose callbacks would touch the old view.
        isLast = false
        subscriptions.clear()
        super.onDestroyView()
    }

    companion object {
        private const val FILTER = "filter"
        fun newInstance(filter: String): AllNearbyCompaniesFragment {
            val fragment = AllNearbyCompaniesFragment()
            // Arguments survive fragment recreation, which is why onViewCreated reads the filter
            // back from them.
            val bundle = Bundle(1)
            bundle.putString(FILTER, filter)
            fragment.arguments = bundle
            return fragment
        }
    }
}
