/*
 * Presents map data for a MapView. It fetches nearby locations and company details through
 * apiService on the IO scheduler and hands the results to the view on the main thread. Network
 * failures either re-send the same request, show a retry dialog, or show a toast with the server's
 * error message. Restaurant logos are downloaded in the background into an LRU cache shared by all
 * instances, then given to the view, which can turn them into marker icons with buildIcon.
 */
package sylatro.ua.qfer.presenter.impl

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.os.AsyncTask
import android.support.v7.app.AlertDialog
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import com.google.gson.Gson

import java.io.BufferedInputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException

import sylatro.ua.qfer.R
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.presenter.MapPresenter
import sylatro.ua.qfer.response.Base
import sylatro.ua.qfer.response.Company
import sylatro.ua.qfer.response.Coordinates
import sylatro.ua.qfer.response.Locations
import sylatro.ua.qfer.response.Restaurants
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.view.MapView

import retrofit2.adapter.rxjava.HttpException

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * The context is used for dialogs, toasts and layout inflation, so it must be able to show
 * dialogs.
 */
class MapPresenterImpl : BasePresenter, MapPresenter {

    val view: MapView
    val context: Context
    private var toast: Toast? = null

    constructor(context: Context, view: MapView) : super(context) {
        this.context = context
        this.view = view
        // Only the first instance creates the cache; later instances reuse it. With a 256 MB heap
        // limit, maxMemory is 262144 KB and the cache budget is 32768 KB.
        if (null == MapPresenterImpl.mMemoryCache) {
            val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()
            val cacheSize = maxMemory / 8

            MapPresenterImpl.mMemoryCache = object : LruCache<String, Bitmap>(cacheSize) {
                // Sizes are counted in KB so they use the same unit as cacheSize.
                override fun sizeOf(key: String?, bitmap: Bitmap): Int {
                    return bitmap.byteCount / 1024
                }
            }
        }
    }

    /**
     * doOnSubscribe shows the loading state and doOnCompleted hides it. Completion does not fire
     * after an error, so onError must call stopLoading itself.
     */
    override fun getMap(longitude: Double, latitude: Double, radius: Int) {
        apiService
                .getMap(longitude, latitude, radius)
                .subscribeOn( Schedulers.io() )
                .observeOn( AndroidSchedulers.mainThread() )
                .unsubscribeOn( Schedulers.io() )
                .doOnSubscribe { startLoading() }
                .doOnCompleted { stopLoading() }
                .subscribe(object: RetrofitSubscriber<Locations>() {

                    override fun onNext(response: Locations) {
                        view.getLocations(response)
                    }

                    override fun onError(e: Throwable) {
                        stopLoading()
                        // Each timeout sends the same request again at once, with the same
                        // arguments.
                        if (e is SocketTimeoutException) {
                            getMap(longitude, latitude, radius)
                        } else if (e is UnknownHostException) {
                            // The dialog cannot be cancelled, so its only exit is the retry
                            // button. That button sends the request again before it closes the
                            // dialog.
                            AlertDialog.Builder(context)
                                    .setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
                                    .setCancelable(false)
                                    .setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry")) { dial, _ ->
                                        getMap(longitude, latitude, radius)
                                        dial.dismiss()
                                    }.show()
                        } else {
                            showToast(e)
                        }
                    }
                })
    }

    /**
     * Expects an HttpException whose error body parses as Base. Any other exception type, a null
     * body or bad JSON throws, and the catch below only prints it, so the user sees nothing.
     */
    private fun showToast(e: Throwable) {
        try {
            val errorBody = (e as HttpException).response().errorBody()
            val gson = Gson()
            val adapter = gson.getAdapter(Base::class.java)
            val error = adapter.fromJson(errorBody!!.string()) as Base
            // The single toast field lets a burst of errors show one toast instead of a stack of
            // them.
            if (null == toast) {
                toast = Toast.makeText(context, error.message, Toast.LENGTH_LONG)
                toast?.show()
            } else {
                // A new toast is shown only once the previous one is no longer visible
                if (toast!!.view != null && !toast!!.view.isShown) {
                    toast = Toast.makeText(context, error.message, Toast.LENGTH_LONG)
                    toast?.show()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Unlike getMap, this shows no loading state, and a timeout goes to showToast instead of being
     * retried.
     */
    override fun getCompany(locationId: Int, coordinates: Coordinates) {
        apiService
                .getCompany(locationId)
                .subscribeOn( Schedulers.io() )
                .observeOn( AndroidSchedulers.mainThread() )
                .unsubscribeOn( Schedulers.io() )
                .subscribe(object : RetrofitSubscriber<Company>() {
                    override fun onNext(response: Company) {
                        view.setDataToInfoContainer(response, coordinates)
                    }

                    // A missing host offers a retry. Every other error is passed to showToast.
                    override fun onError(e: Throwable) {
                        if (e is UnknownHostException) {
                            AlertDialog.Builder(context)
                                    .setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
                                    .setCancelable(false)
                                    .setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry")) { dial, _ ->
                                        getCompany(locationId, coordinates)
                                        dial.dismiss()
                                    }.show()
                        } else {
                            showToast(e)
                        }
                    }
                })
    }

    @SuppressLint("StaticFieldLeak")
    override fun makeMarker(restaurant: Restaurants) {
        // The restaurant is captured so that onPostExecute can attach the bitmap to the right
        // marker.
        val rest = restaurant
        // doInBackground runs on a worker thread and onPostExecute runs on the main thread. The
        // anonymous task keeps a reference to this presenter until it finishes.
        object : AsyncTask<String, Void, Bitmap>() {
            override fun doInBackground(vararg url: String): Bitmap? {
                // On a cache hit, no network request is made.
                var bitmap: Bitmap? = mMemoryCache?.get(url[0])
                if (bitmap != null)
                    return bitmap
                try {
                    val conn = URL(url[0]).openConnection()
                    conn.connect()
                    val `is` = conn.inputStream
                    val bis = BufferedInputStream(`is`)
                    // decodeStream returns null for data it cannot decode. An IOException also
                    // leaves bitmap null, and then no marker is added.
                    bitmap = BitmapFactory.decodeStream(bis)
                    bis.close()
                    `is`.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                // The cache is checked again because another task may have stored the same URL
                // during the download. Only non-null bitmaps are cached.
                if (mMemoryCache?.get(url[0]) == null && null != bitmap) {
                    mMemoryCache?.put(url[0], bitmap)
                }
                return bitmap
            }

            override fun onPostExecute(result: Bitmap?) {
                if (null != result)
                    view.addMarker(result, rest)
            }
        }.execute(restaurant.logoUrl)
    }

    /**
     * Inflates the marker layout and fills its three images. The layout is measured with no
     * limits, so the result takes the layout's natural size, and the view is then drawn into a new
     * ARGB_8888 bitmap of exactly that size.
     */
    override fun buildIcon(bitmap: Bitmap, idRes: Int, idStatusIcon: Int): Bitmap {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.custom_marker_layout, null)
        val logo = view.findViewById<View>(R.id.logo) as ImageView
        val container = view.findViewById<View>(R.id.container) as ImageView
        val indicator = view.findViewById<View>(R.id.indicator) as ImageView
        container.setImageResource(idRes)
        indicator.setImageResource(idStatusIcon)
        // getDimension returns pixels as a float, and the value is cut down to an Int radius. The
        // logo is rounded only when the dimension can be read.
        logo.setImageBitmap(context?.resources?.getDimension(R.dimen.round_corner_5)?.let { getRoundedCornerBitmap(bitmap, it.toInt()) })
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        view.buildDrawingCache()
        val w = view.measuredWidth
        val h = view.measuredHeight
        val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN)
        val drawable = view.background
        // The view's background, if it has one, is drawn first, and the view's content is drawn on
        // top of it.
        drawable?.draw(canvas)
        view.draw(canvas)
        return result
    }


    /**
     * Get a round corner Bitmap instance
     */
    private fun getRoundedCornerBitmap(bitmap: Bitmap, pixels: Int): Bitmap {
        // The output is the same size as the source and starts fully transparent.
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint()
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        val rectF = RectF(rect)
        val roundPx = pixels.toFloat()
        paint.isAntiAlias = true
        // This anti-aliased rounded rectangle becomes the mask.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint)

        // SRC_IN keeps source pixels only where the mask is opaque, so the corners outside the
        // rounded rectangle stay transparent.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, rect, rect, paint)

        return output
    }

    companion object {

        /**
         * Kept in the companion object so that every presenter instance shares one cache, keyed by
         * logo URL. It stays null until the first constructor runs.
         */
        private var mMemoryCache: LruCache<String, Bitmap>? = null
    }
}
