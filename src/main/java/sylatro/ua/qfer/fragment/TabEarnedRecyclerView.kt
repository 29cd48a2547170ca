/*
 * Shows the user's CREDIT history as a list that loads one page at a time. onViewCreated attaches
 * a linear RecyclerView to a single HistoryContentAdapter and fetches page 1. After that, a scroll
 * listener asks for later pages and a swipe-to-refresh gesture starts again from page 1. Every
 * fetch goes through loadMore, which runs the request off the main thread, appends results on the
 * main thread and keeps isLast matched to the server's hasNext flag. All requests share one
 * CompositeSubscription, which is cleared when the view is destroyed.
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

class TabEarnedRecyclerView : BaseFragment() {
    override fun setLabels() {
    }

    override fun setTypefaces() {
    }
    companion object {

        fun newInstance(): TabEarnedRecyclerView {
            return TabEarnedRecyclerView()
        }
    }

    /**
     * Set once a response reports no next page. While it is true loadMore does nothing, and only
     * the refresh gesture sets it back to false.
     */
    private var isLast: Boolean = false

    private var scrollListener: EndlessRecyclerViewScrollListener? = null

    // the history requests, which end with the view
    private val subscriptions = CompositeSubscription()


    /**
     * Built once per fragment instance and attached again each time onViewCreated runs.
     */
    private var adapter: HistoryContentAdapter = HistoryContentAdapter(true)

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater?.inflate(R.layout.recycler_view_layout, container, false)


    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val layoutManager = LinearLayoutManager(activity)
        this.view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        this.view.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        // Page 1 is fetched here directly, because the scroll listener below only ever requests
        // pages after it.
        loadMore(1)

        scrollListener = object : EndlessRecyclerViewScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                // The listener's page value is raised by one before it is requested, so the
                // listener's count and the server page numbers are one apart.
                loadMore(page + 1)
            }

        }

        this.view.findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(scrollListener)



        this.view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                // Refresh empties the list and clears isLast before asking for page 1, so the
                // guard in loadMore lets the request through.
                adapter.clear()
                isLast = false
                loadMore(1)
            }

        })
    }

    fun loadMore(page: Int) {
        // Example: once page 3 has returned hasNext false, a scroll that calls loadMore(4) returns
        // here without sending a request.
        if (isLast) return
        // The request runs on the io scheduler, its callbacks on the main thread and its
        // unsubscription on io. It is stored so that onDestroyView can cancel it.
        subscriptions.add(apiService.getHistory(page, "CREDIT")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(object : RetrofitSubscriber<HistoryObject>() {

                    override fun onNext(response: HistoryObject) {
                        // A response that arrives after the last page was already seen is dropped,
                        // so overlapping requests cannot append items past the end.
                        if (isLast) return
                        adapter.addItems(response.history, response.page.hasNext)
                        isLast = !response.page.hasNext

                        // Stops the refresh spinner whether the load was started by a swipe or by
                        // scrolling.
                        view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
                    }

                    override fun onError(e: Throwable) {
                        // a timed out request is retried silently
                        if (e is SocketTimeoutException) {
                            // Sends a fresh request for the same page and returns before the
                            // spinner is stopped.
                            loadMore(page)
                            return
                        }
                        else if (e is UnknownHostException) {
                            // When no host can be resolved, a dialog that back presses cannot
                            // dismiss offers a single retry for the same page. Its texts come from
                            // the localization map and may be null.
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
                        // Runs both after the dialog is shown and after errors are handed to
                        // RetrofitSubscriber.
                        stopLoading()

                        view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                    }

                }))
    }

    override fun onDestroyView() {
        // clear unsubscribes every pending request but leaves the composite usable. This matters
        // because the composite is created once per fragment, and a later view may add to it.
        subscriptions.clear()
        super.onDestroyView()
    }
}
