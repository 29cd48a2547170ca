/*
 * Runs a search screen that finds companies near a given coordinate, by free text or by a selected
 * tag, and pages the results into a list. newInstance packs the coordinates and an optional tag id
 * into the arguments. onViewCreated reads them, fills the horizontal tag bar from the shared
 * DashboardFragment.tags cache or fetches and caches it, and wires the search box and the
 * endless-scroll list. Submitting text and clicking a tag both empty the list and call
 * loadMore(1), and the scroll listener requests the later pages. searchText, tagId and isLast hold
 * the request state between these calls.
 */
package sylatro.ua.qfer.fragment

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.location.Location
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import butterknife.OnClick

import java.util.concurrent.TimeUnit

import sylatro.ua.qfer.R
import sylatro.ua.qfer.adapter.SearchAdapter
import sylatro.ua.qfer.adapter.TagAdapter
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.response.Companies
import sylatro.ua.qfer.response.Tags
import sylatro.ua.qfer.utils.EndlessRecyclerViewScrollListener
import sylatro.ua.qfer.utils.TempDataStorage

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

/**
 * Acts as the search box's query listener and as the TagClicked callback passed to TagAdapter, so
 * both ways of searching share the same request state.
 */
class SearchFragment: BaseFragment(), SearchView.OnQueryTextListener, TagClicked {
    private var adapter: SearchAdapter? = null
    private var tagAdapter: TagAdapter? = null
    private var scrollListener: EndlessRecyclerViewScrollListener? = null

    private var longitude: Double = 0.0
    private var latitude: Double = 0.0
    /**
     * Set once a response reports no next page; loadMore does nothing while it is true, and each
     * new search, tag click or view teardown resets it.
     */
    private var isLast: Boolean = false
    /**
     * Trimmed submitted query, kept on the instance so a rebuilt view can rerun it; empty while a
     * tag drives the search.
     */
    private var searchText: String = ""
    /**
     * 0 means no tag was preselected, null means a text search replaced the tag, and any other
     * value is sent as the tag with each search request.
     */
    private var tagId: Int? = 0
    // the tag and search requests, which end with the view
    private val subscriptions = CompositeSubscription()

    companion object{
        // Latest search response, held in the companion and so shared by all instances;
        // newInstance resets it, which keeps a new screen from replaying an earlier search.
        private var companies: Companies? = null

        // The default tagId of 0 opens the screen with no tag preselected.
        fun newInstance(longitude: Double, latitude: Double, tagId: Int = 0): SearchFragment {
            val contactFragment = SearchFragment()

            val args = Bundle(3)
            args.putDouble("longitude", longitude)
            args.putDouble("latitude", latitude)
            args.putInt("tag_id_key", tagId)

            companies = null

            contactFragment.arguments = args

            return contactFragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view!!.findViewById<SearchView>(R.id.search).onActionViewExpanded()
        // Without arguments, or with an empty bundle, no adapter, listener or tag bar is set up.
        if(arguments != null && !arguments!!.isEmpty){
            tagId = arguments?.getInt("tag_id_key", 0)
            longitude = arguments!!.getDouble("longitude")
            latitude = arguments!!.getDouble("latitude")

            // Only carries the coordinates into the adapters; the provider string is just a label.
            val location = Location("myLocation")
            location.latitude = latitude
            location.longitude = longitude

            // Tags are fetched only when the shared cache is null or empty; the result is sorted
            // by orderNr and written back for reuse.
            if(DashboardFragment.tags == null || DashboardFragment.tags!!.isEmpty()){
                subscriptions.add(apiService.getTags(location.longitude, location.latitude, "LV")
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .unsubscribeOn(Schedulers.io())
                        .subscribe(object: RetrofitSubscriber<Tags>() {
                            override fun onNext(response: Tags) {
                                // An empty tag list hides the bar and starts no tag search.
                                if(!response.tags.isEmpty()) {
                                    response.tags.sortBy { it.orderNr }
                                    DashboardFragment.tags = response.tags
                                    this@SearchFragment.view!!.findViewById<RecyclerView>(R.id.tagList)?.layoutManager = LinearLayoutManager(context, LinearLayout.HORIZONTAL, false)
                                    tagAdapter = TagAdapter(response.tags, location.longitude, location.latitude, true, tagId, this@SearchFragment)
                                    this@SearchFragment.view!!.findViewById<RecyclerView>(R.id.tagList)?.adapter = tagAdapter
                                    this@SearchFragment.view!!.findViewById<RelativeLayout>(R.id.tagSection)?.visibility = LinearLayout.VISIBLE
                                    // the preselected tag's results load as in the cached case below
                                    if(tagId == null || tagId != 0)
                                        tagId?.let { clicked(it) }
                                }else{
                                    this@SearchFragment.view!!.findViewById<RelativeLayout>(R.id.tagSection)?.visibility = LinearLayout.GONE
                                }
                            }
                        }))
            }else{
                if(DashboardFragment.tags != null)
                    if(DashboardFragment.tags!!.size > 1) {
                        DashboardFragment.tags!!.sortBy { it.orderNr }
                    }
                view.findViewById<RecyclerView>(R.id.tagList)?.layoutManager = LinearLayoutManager(context, LinearLayout.HORIZONTAL, false)
                tagAdapter = DashboardFragment.tags?.let { TagAdapter(it, location.longitude, location.latitude, true, tagId, this) }
                view.findViewById<RecyclerView>(R.id.tagList)?.adapter = tagAdapter
                // Position of the preselected tag in the sorted cache, so the bar can scroll it
                // into view.
                var scrollind = DashboardFragment.tags?.indexOfFirst {
                    it.id == tagId
                }
                if (scrollind != null)
                    view.findViewById<RecyclerView>(R.id.tagList)?.scrollToPosition(scrollind)
                view.findViewById<RelativeLayout>(R.id.tagSection)?.visibility = LinearLayout.VISIBLE
                // Null passes the test but let skips it, so only a non-zero id starts a search: 5
                // calls clicked(5), while 0 does nothing.
                if(tagId == null || tagId != 0)
                    tagId?.let { clicked(it) }
            }

            // Created once per instance, so a rebuilt view reuses the same adapter.
            if(adapter == null) {
                adapter = SearchAdapter(arrayListOf(), location)
            }

            // Reaches the EditText inside the SearchView through its internal id to set the text
            // and hint colours.
            val textView = view.findViewById<SearchView>(R.id.search).findViewById<View>(R.id.search_src_text) as EditText
            textView.setTextColor(Color.parseColor("#333333"))
            textView.setHintTextColor(Color.parseColor("#BABABA"))

            view.findViewById<SearchView>(R.id.search).setOnQueryTextListener(this)

            val linearLayoutManager = LinearLayoutManager(activity)
            view.findViewById<RecyclerView>(R.id.searchResults).layoutManager = linearLayoutManager
            view.findViewById<RecyclerView>(R.id.searchResults).adapter = adapter

            // Pages are counted from 1, as in loadMore(1); the listener's page number is shifted
            // up by one before being requested.
            scrollListener = object : EndlessRecyclerViewScrollListener(linearLayoutManager) {
                override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                    loadMore(page + 1)
                }
            }

            view.findViewById<RecyclerView>(R.id.searchResults).addOnScrollListener(scrollListener)

            // If an earlier search left results, the stored query is run again from page 1,
            // because onDestroyView emptied the adapter.
            if(companies != null && companies?.companies != null && !companies?.companies!!.isEmpty()){
                onQueryTextSubmit(searchText)

                // hide keyboard
                try {
                    val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(view.windowToken, 0)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Returning true consumes each keystroke, so nothing is searched until the query is submitted.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        return true
    }

    /**
     * A text search drops any tag: tagId becomes null and the bar's highlight is cleared. A blank
     * query such as "   " only empties the list. Returning false lets the SearchView run its own
     * submit handling.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        searchText = query.trim()

        adapter?.clear()

        tagId = null;
        tagAdapter?.clearSelectedTagId()

        isLast = false
        if(searchText.isNullOrEmpty())
            return false

        loadMore(1)

        return false
    }

    /**
     * Spaces become commas, so "pizza bar" is sent as "pizza,bar", together with the page, the
     * stored coordinates, the country code and the current tagId.
     */
    private fun loadMore(page: Int){
        if(isLast) return

        subscriptions.add(apiService.search(searchText.replace(" ", ","),
                page,
                longitude,
                latitude,
                TempDataStorage.countryCode,
                tagId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(object: RetrofitSubscriber<Companies>() {
                    override fun onNext(response: Companies) {
                        // Kept so that a rebuilt view can tell a search had results.
                        companies = response

                        // The item count is checked before addItems, so the empty message appears
                        // only when the list is still empty. An empty page 3 after 40 items keeps
                        // the list visible.
                        if(response.companies.isEmpty() && adapter != null && adapter!!.itemCount ==0){
                            view!!.findViewById<TextView>(R.id.searchNotGivenResults).visibility = View.VISIBLE
                            view!!.findViewById<RecyclerView>(R.id.searchResults).visibility = View.GONE
                        }else{
                            view!!.findViewById<TextView>(R.id.searchNotGivenResults).visibility = View.GONE
                            view!!.findViewById<RecyclerView>(R.id.searchResults).visibility = View.VISIBLE
                        }

                        adapter?.addItems(response.companies)

                        if(isLast) return

                        // The hasNext flag of the page decides whether scrolling may request
                        // another page.
                        isLast = !response.page.hasNext
                    }
                }))
    }

    /**
     * Runs a tag-only search: searchText is set empty and the tag id is sent. setQuery with submit
     * false only shows the tag title in the box and does not call onQueryTextSubmit, which would
     * set tagId to null.
     */
    override fun clicked(tagId: Int) {
        val tag = DashboardFragment.tags?.firstOrNull {
            it.id == tagId
        }
        this.tagId = tagId;
        searchText = "";
        view!!.findViewById<SearchView>(R.id.search).setQuery(tag?.title, false)

        adapter?.clear()
        isLast = false

        loadMore(1)

        println(tagId)
        // hide keyboard
        try {
            val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view?.windowToken, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Hides the keyboard, empties the list, waits 20 ms on the calling thread, then pops this
     * fragment off the back stack.
     */
    @OnClick(R.id.back)
    fun back(){
        // hide keyboard
        try {
            val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view?.windowToken, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        adapter?.clear()

        TimeUnit.MILLISECONDS.sleep(20)
        activity!!.supportFragmentManager.popBackStack()
    }

    /**
     * Loads the semibold font from assets on each call and applies it to the empty-result message
     * and the search text.
     */
    override fun setTypefaces() {
        val tfBold = Typeface.createFromAsset(activity!!.assets, "OpenSans-Semibold.otf")

        view!!.findViewById<TextView>(R.id.searchNotGivenResults).typeface = tfBold
        val textView = view!!.findViewById<SearchView>(R.id.search).findViewById<View>(R.id.search_src_text) as TextView
        textView.typeface = tfBold
    }

    /**
     * Takes both texts from the localization map; if the map or a key is missing, null is
     * assigned.
     */
    override fun setLabels() {
        val localization = TempDataStorage.localization

        view!!.findViewById<TextView>(R.id.searchNotGivenResults).text = localization?.localization?.get("empty.search_results")
        view!!.findViewById<SearchView>(R.id.search).queryHint = localization?.localization?.get("search_results")
    }

    /**
     * Clearing subscriptions stops pending requests, whose onNext reads view!!, once the view is
     * gone. Resetting isLast and the adapter lets a rebuilt view page again from 1.
     */
    override fun onDestroyView() {
        isLast = false
        adapter?.clear()
        subscriptions.clear()
        super.onDestroyView()
    }
}
