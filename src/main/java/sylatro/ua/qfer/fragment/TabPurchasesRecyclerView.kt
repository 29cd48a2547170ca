/*
 * Shows the user's ORDER history as a paged list. Page 1 is loaded when the view is created, later
 * pages are loaded as the user scrolls, and a swipe-to-refresh gesture restarts from page 1.
 * loadMore is the only path to the server. It appends each response to one HistoryContentAdapter
 * and updates isLast from the response's hasNext flag. It also shows the base fragment's loading
 * state around the first page. Pending requests are cancelled together when the view is destroyed.
 */
package sylatro.ua.qfer.fragment

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import sylatro.ua.qfer.R
import sylatro.ua.qfer.adapter.HistoryContentAdapter
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.response.HistoryObject
import sylatro.ua.qfer.utils.EndlessRecyclerViewScrollListener
import sylatro.ua.qfer.utils.TempDataStorage

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

class TabPurchasesRecyclerView : BaseFragment() {
    override fun setTypefaces() {
    }

    override fun setLabels() {
    }
    
    companion object {

        fun newInstance(): TabPurchasesRecyclerView {
            return TabPurchasesRecyclerView()
        }
    }

    /**
     * Becomes true when the server reports no further page. It stops loadMore until a refresh
     * resets it.
     */
    private var isLast: Boolean = false

    private var scrollListener: EndlessRecyclerViewScrollListener? = null

    // the history requests, which end with the view
    private val subscriptions = CompositeSubscription()


    /**
     * Kept for the lifetime of the fragment and reattached to each new RecyclerView.
     */
    private var adapter: HistoryContentAdapter = HistoryContentAdapter(false)

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater?.inflate(R.layout.recycler_view_layout, container, false)


    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val layoutManager = LinearLayoutManager(activity)
        this.view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        this.view.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        // The loading state is shown only while more pages can still come. It is ended either by
        // the first page's response or by an error.
        if (!isLast)
            startLoading()
        // The first page is requested here, and the scroll listener only covers the pages after
        // it.
        loadMore(1)

        scrollListener = object : EndlessRecyclerViewScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                // Requests the page after the listener's own count. For example, a listener page
                // of 1 becomes loadMore(2).
                loadMore(page + 1)
            }

        }

        this.view.findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(scrollListener)

        this.view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                // Clears the items and isLast first, so the page 1 request is not blocked by the
                // guard in loadMore.
                adapter.clear()
                isLast = false
                loadMore(1)
            }
        })
    }

    fun loadMore(page: Int) {
        // Once the last page is known, any further scroll-triggered call ends here without a
        // request.
        if (isLast) return
        // Subscribes on io and delivers on the main thread, so the adapter and views are only
        // touched on the UI thread.
        subscriptions.add(apiService.getHistory(page, "ORDER")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(object : RetrofitSubscriber<HistoryObject>() {
                    override fun onNext(response: HistoryObject) {
                        // Runs before the isLast check, so the loading state started in
                        // onViewCreated ends even if this response is dropped.
                        if (page == 1) stopLoading()
                        // Drops a late response once a previous one has already marked the end.
                        if (isLast) return
                        adapter.addItems(response.history, response.page.hasNext)
                        // Example: a response with hasNext false sets isLast, and the next
                        // loadMore(n) returns at once.
                        isLast = !response.page.hasNext

                        view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                    }

                    override fun onError(e: Throwable) {
                        // a timed out request is retried silently
                        if (e is SocketTimeoutException) {
                            // A timeout resends the same page immediately and skips the cleanup
                            // below.
                            loadMore(page)
                            return
                        }
                        else if (e is UnknownHostException) {
                            // An unresolvable host shows a retry dialog that cannot be cancelled.
                            // Its button asks for the same page again and then dismisses the
                            // dialog.
                            AlertDialog.Builder(activity)
                                    .setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
                                    .setCancelable(false)
                                    .setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry"), object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface?, which: Int) {
                                            loadMore(page)
                                            dialog?.dismiss()
                                        }

                                    })
                                    .show()
                        }else super.onError(e)
                        // Runs after both the dialog and the RetrofitSubscriber fallback. It ends
                        // the loading state and the refresh spinner.
                        stopLoading()
                        view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
                    }

                }))
    }

    override fun onDestroyView() {
        // Cancels all pending history requests before the view goes away, and keeps the composite
        // reusable for a later view.
        subscriptions.clear()
        super.onDestroyView()
    }
}
