/*
 * Shows one location's stamps as a vertical list that loads more pages as the user scrolls.
 * newInstance packs ten parameters into the arguments bundle, and onViewCreated unpacks them. It
 * then builds the presenter and a VerticalStampAdapter, requests page 1 and attaches a scroll
 * listener that requests later pages. The presenter answers through stampLoaded or
 * stampLoadedError. stampLoaded appends items and sets isLast from the response's hasNext, which
 * stops any further requests.
 */
package sylatro.ua.qfer.fragment

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import sylatro.ua.qfer.R
import sylatro.ua.qfer.adapter.VerticalStampAdapter
import sylatro.ua.qfer.presenter.StampListPresenter
import sylatro.ua.qfer.presenter.impl.StampListPresenterImpl
import sylatro.ua.qfer.response.OfferObject
import sylatro.ua.qfer.utils.EndlessRecyclerViewScrollListener
import sylatro.ua.qfer.view.StampListView

 class StampListFragment : BaseFragment(), StampListView {

     /**
      * These fields are set from the arguments in onViewCreated; the defaults here remain when the
      * bundle is missing or empty.
      */
     private var locationId: Int = 0
     private var orderType = ""
     private var filter = ""
     private var deliveryTime: Int = 0
     private var distance: String = ""
     private var address: String = ""
     private var longitude: Double = 0.0
     private var latitude: Double = 0.0
     private var isAcceptOrder: Boolean = true
     private var stampListPresenter: StampListPresenter? = null
     /**
      * This is assigned and read only inside the arguments branch of onViewCreated.
      */
     private lateinit var scrollListener: EndlessRecyclerViewScrollListener
     var adapter: VerticalStampAdapter? = null
     /**
      * This becomes true once a response reports no next page. loadMore and stampLoaded both stop
      * on it, and onDestroyView resets it so a recreated view pages again.
      */
     private var isLast = false

     override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
         return inflater?.inflate(R.layout.recycler_view_layout, container, false)
     }

     override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
         super.onViewCreated(view, savedInstanceState)

         val linearLayoutManager = LinearLayoutManager(activity)
         this.view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
         val bundle: Bundle? = arguments
         // With no arguments or empty arguments, no presenter, adapter or scroll listener is
         // created, and the list stays empty.
         if (bundle != null && !bundle.isEmpty) {
             locationId = bundle.getInt("location_id", 0)
             orderType = bundle.getString("order_type", "")
             filter = bundle.getString("filter", "")
             distance = bundle.getString("distance", "")
             deliveryTime = bundle.getInt("delivery_time", 0)
             longitude = bundle.getDouble("longitude", 0.0)
             latitude = bundle.getDouble("latitude", 0.0)
             address = bundle.getString("address", "")
             isAcceptOrder = bundle.getBoolean("is_accept_order", true)

             // The presenter field outlives onDestroyView, so a recreated view reuses it. The
             // adapter is rebuilt with an empty list each time.
             if (stampListPresenter == null) {
                 stampListPresenter = StampListPresenterImpl(context!!, this)
             }
             adapter = VerticalStampAdapter(context!!, ArrayList(), distance, deliveryTime, isAcceptOrder, address, longitude, latitude, locationId, orderType)
             adapter?.isOldStyle = bundle.getBoolean("is_old_style", false)
             this.view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
             loadMore(1)
             scrollListener = object : EndlessRecyclerViewScrollListener(linearLayoutManager) {
                 override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                     // This adds one to the page the listener reports, so a report of page 1
                     // requests page 2, which follows the explicit page 1 load above.
                     loadMore(page + 1)
                 }
             }
             this.view!!.findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(scrollListener)
             val swipeRefreshLayout = this.view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
             // Pull-to-refresh is turned off; the callbacks below only clear its spinner.
             swipeRefreshLayout?.isEnabled = false
         }
     }

     private fun loadMore(page: Int) {
         if (isLast) {
             return
         }

         stampListPresenter?.getLocationStamp(locationId, filter, page, orderType)
     }

     override fun stampLoaded(response: OfferObject) {
         // Responses that arrive after the last page are dropped.
         if (isLast) {
             return
         }
         // Items are appended, so pages build up in the order the responses arrive.
         adapter?.addItems(response.stamps)
         try {
             // Locations are replaced by those of the latest page. An exception here is printed,
             // and the added items stay.
             adapter?.locations = response.locations
         } catch (e: Exception) {
             e.printStackTrace()
         }
         adapter?.notifyDataSetChanged()
         // page!! throws if the response has no page. hasNext false sets isLast, which ends
         // paging.
         isLast = !response.page!!.hasNext
         val swipeRefreshLayout = view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
         swipeRefreshLayout?.isRefreshing = false
     }

     override fun stampLoadedError() {
         val swipeRefreshLayout = view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
         swipeRefreshLayout?.isRefreshing = false
     }

     override fun onDestroyView() {
         // This is reset so the next view, with its fresh adapter, starts again from page 1.
         isLast = false
         super.onDestroyView()
     }

     /**
      * This screen sets no labels or typefaces of its own.
      */
     override fun setLabels() {

     }

     override fun setTypefaces() {

     }

     companion object {

         /**
          * address, longitude and latitude are optional and default to empty and zero. The bundle
          * is sized for the ten entries written below, and each key matches a read in
          * onViewCreated.
          */
         fun newInstance(locationId: Int, orderType: String, isOldStyle: Boolean, distance: String, filter:String, deliveryTime: Int, isAcceptOrder: Boolean, address: String = "", longitude: Double = 0.0, latitude: Double = 0.0): StampListFragment {
             val stampList = StampListFragment()

             val fragmentArguments = Bundle(10)
             fragmentArguments.putInt("location_id", locationId)
             fragmentArguments.putString("order_type", orderType)
             fragmentArguments.putString("filter", filter)
             fragmentArguments.putInt("delivery_time", deliveryTime)
             fragmentArguments.putString("distance", distance)
             fragmentArguments.putString("address", address)
             fragmentArguments.putDouble("latitude", latitude)
             fragmentArguments.putDouble("longitude", longitude)
             fragmentArguments.putBoolean("is_accept_order", isAcceptOrder)
             fragmentArguments.putBoolean("is_old_style", isOldStyle)
             stampList.arguments = fragmentArguments
             return stampList
         }
     }

 }
