/*
 * Shows a swipeable strip of banners: each page gets its image from Picasso, a bold title and an
 * optional subtitle, and a tap logs an Amplitude event and then opens a screen chosen by the
 * banner's key. Every tap branch casts the adapter's context to AppCompatActivity and works
 * through its support fragment manager, so the adapter must be built with an activity of that
 * type. The company branch first fetches the company over Retrofit with RxJava. It then uses
 * foundNearLocation, which writes a distance into each returned location, and measures from
 * myLocation, which is seeded once from TempDataStorage when the adapter is constructed.
 */
package sylatro.ua.qfer.adapter

import android.content.Context
import android.location.Location
import android.support.v4.view.PagerAdapter
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.amplitude.api.Amplitude
import com.squareup.picasso.Picasso

import java.util.Collections

import sylatro.ua.qfer.R
import sylatro.ua.qfer.fragment.AllNearbyCompaniesFragment
import sylatro.ua.qfer.fragment.CompanyProfileFragment
import sylatro.ua.qfer.fragment.InviteYourFriendsPopupFragment
import sylatro.ua.qfer.fragment.OfferTabFragment
import sylatro.ua.qfer.fragment.WebViewFragment
import sylatro.ua.qfer.network.RetrofitConfig
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.response.Banner
import sylatro.ua.qfer.response.Company
import sylatro.ua.qfer.response.Restaurants
import sylatro.ua.qfer.utils.Helper
import sylatro.ua.qfer.utils.TempDataStorage

import kotlinx.android.synthetic.main.banner_style.view.*

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Each page reads banners by its position, both when it is bound and again when it is tapped, so
 * the click handler sees whatever banner sits at that index at tap time.
 */
class BannerViewPager(var context: Context, var banners: ArrayList<Banner>) : PagerAdapter() {

    private val layoutInflater = LayoutInflater.from(context)
    /**
     * A new Location starts at latitude and longitude 0.0, and it stays there unless the init
     * block finds custom coordinates. All distance math in this adapter measures from this point.
     */
    val myLocation = Location("myLocation")

    /**
     * A banner's key is matched against these values; a key that matches none of them still logs
     * the tap but opens nothing.
     */
    companion object {
        private const val NEW_OFFERS_KEY = "NEW_OFFERS"
        private const val POPULAR_OFFERS_KEY = "POPULAR_OFFERS"
        private const val ALL_OFFERS_KEY = "ALL_OFFERS"
        private const val WEBVIEW_KEY = "WEBVIEW"
        private const val COMPANY_KEY = "COMPANY"
        private const val INVITE_KEY = "INVITE"
        private const val WITH_DELIVERY_KEY = "WITH_DELIVERY"
    }

    /**
     * Each axis is copied on its own, so if only one coordinate is present, the other stays at
     * 0.0.
     */
    init {
        TempDataStorage.customCoordinates?.latitude?.let { myLocation.latitude = it }
        TempDataStorage.customCoordinates?.longitude?.let { myLocation.longitude = it }
    }

    override fun getCount(): Int {
        return banners.size
    }

    /**
     * instantiateItem returns the page view itself as its key object, so identity is the right
     * test.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        // Inflating with a null root means the layout's own layout_ attributes are not applied
        // against the container.
        val itemView = layoutInflater.inflate(R.layout.banner_style, null, false)

        val imageLoader = Picasso.with(context).load(banners[position].image)
        imageLoader.placeholder(R.drawable.ic_logo_placeholder)
        imageLoader.into(itemView.image)
        val title = itemView.title
        title.typeface = TempDataStorage.typefaceBold
        title.text = banners[position].bannerTexts?.title

        // A null or empty subtitle is set to GONE, so it takes no space and the title stands
        // alone.
        val subtitle = itemView.findViewById<TextView>(R.id.subtitle)
        if (!banners[position].bannerTexts?.subtitle.isNullOrEmpty()) {
            subtitle.typeface = TempDataStorage.typefaceSemibold
            subtitle.text = banners[position].bannerTexts?.subtitle
        } else {
            subtitle.visibility = View.GONE
        }

        itemView.setOnClickListener {
            val bannerKey = banners[position].key

            val amplitude = Amplitude.getInstance()
            // The banner id is part of the event name, so each banner is logged as its own
            // distinct event.
            amplitude.logEvent("Banner_Viewed_${banners[position].id}")

            when (bannerKey) {
                NEW_OFFERS_KEY -> {
                    // The guard below compares only the class name of the last fragment in the
                    // manager. If an OfferTabFragment is already last, a new one is not added,
                    // whatever argument it was built with.
                    val fragmentToAdd = OfferTabFragment.newInstance(2)
                    val currentFragment = (context as AppCompatActivity).supportFragmentManager.fragments.last()

                    if (currentFragment.javaClass.name != fragmentToAdd.javaClass.name) {
                        (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                                .replace(R.id.container, fragmentToAdd).addToBackStack(fragmentToAdd.tag).commit()
                    }
                }
                POPULAR_OFFERS_KEY -> {
                    val fragmentToAdd = OfferTabFragment.newInstance(1)
                    val currentFragment = (context as AppCompatActivity).supportFragmentManager.fragments.last()

                    if (currentFragment.javaClass.name != fragmentToAdd.javaClass.name) {
                        (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                                .replace(R.id.container, fragmentToAdd).addToBackStack(fragmentToAdd.tag).commit()
                    }
                }
                ALL_OFFERS_KEY -> {
                    val fragmentToAdd = OfferTabFragment.newInstance()
                    val currentFragment = (context as AppCompatActivity).supportFragmentManager.fragments.last()

                    if (currentFragment.javaClass.name != fragmentToAdd.javaClass.name) {
                        (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                                .replace(R.id.container, fragmentToAdd).addToBackStack(fragmentToAdd.tag).commit()
                    }
                }
                WITH_DELIVERY_KEY -> {
                    // The same key string that chose this branch is passed on as the fragment's
                    // argument.
                    val fragmentToAdd = AllNearbyCompaniesFragment.newInstance(WITH_DELIVERY_KEY)
                    val currentFragment = (context as AppCompatActivity).supportFragmentManager.fragments.last()

                    if (currentFragment.javaClass.name != fragmentToAdd.javaClass.name) {
                        (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                                .replace(R.id.container, fragmentToAdd).addToBackStack(fragmentToAdd.tag).commit()
                    }
                }
                WEBVIEW_KEY -> {
                    // The banner's value becomes the web view's first argument. This branch
                    // replaces android.R.id.content, which covers the whole content area, and
                    // unlike the others it has no same-class guard, so it opens on every tap.
                    val fragmentToAdd = banners[position].value?.let { it1 ->
                        WebViewFragment.newInstance(it1, true,"")
                    }
                    (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                            .setCustomAnimations(R.anim.enter_from_left, R.anim.enter_from_right)
                            .replace(android.R.id.content, fragmentToAdd).addToBackStack(fragmentToAdd?.tag).commit()
                }
                COMPANY_KEY -> {
                    // Nothing happens if the value is null. A value that isn't an integer makes
                    // toInt throw NumberFormatException. The request runs on the io scheduler and
                    // delivers its result on the main thread.
                    banners[position].value?.let { it1 ->
                        RetrofitConfig(context).adapter.getCompanyProfile(it1.toInt(), 0.0, 0.0)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .unsubscribeOn(Schedulers.io())
                                .subscribe(object : RetrofitSubscriber<Company>() {
                                    // A failed request is swallowed, so the screen simply stays as
                                    // it was.
                                    override fun onError(e: Throwable) {}

                                    override fun onNext(response: Company) {
                                        // an activity that has closed or saved its state takes no
                                        // more fragments
                                        if ((context as AppCompatActivity).supportFragmentManager.isStateSaved) return
                                        // This call writes a distance into each of
                                        // response.locations. It throws if any location lacks
                                        // coordinates.
                                        val nearLocation = foundNearLocation(response.locations)
                                        // This point is the chosen location, and
                                        // Helper.checkDistance measures it against myLocation for
                                        // the profile screen.
                                        val location = Location("point A")
                                        location.latitude = nearLocation.coordinates?.latitude
                                                ?: throw KotlinNullPointerException()
                                        location.longitude = nearLocation.coordinates?.longitude
                                                ?: throw KotlinNullPointerException()

                                        banners[position].value?.let { it2 ->
                                            val companyId = it2.toInt()
                                            nearLocation.coordinates?.latitude?.let { latitude ->
                                                nearLocation.coordinates?.longitude?.let { longitude ->
                                                    val fragmentToAdd = CompanyProfileFragment.newInstance(companyId, longitude,
                                                            latitude, Helper.checkDistance(myLocation, location),
                                                            myLocation.longitude, myLocation.latitude)
                                                    // As above, if a CompanyProfileFragment is already
                                                    // last, the tap opens nothing, even for a different
                                                    // company.
                                                    val currentFragment = (context as AppCompatActivity).supportFragmentManager.fragments.last()

                                                    if (currentFragment.javaClass.name != fragmentToAdd.javaClass.name) {
                                                        (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                                                                .setCustomAnimations(R.anim.enter_from_left, R.anim.enter_from_right
                                                                        , R.anim.enter_from_left, R.anim.enter_from_right)
                                                                .replace(R.id.container, fragmentToAdd).addToBackStack(fragmentToAdd.tag).commit()
                                                    }
                                                }
                                            }
                                        }

                                    }
                                })
                    }
                }
                // The popup covers android.R.id.content. It slides in with enter_to_up when pushed
                // and leaves with enter_to_down when popped from the back stack; the 0 slots mean
                // no animation in those two cases.
                INVITE_KEY -> {
                    val fragmentToAdd = InviteYourFriendsPopupFragment.newInstance()
                    val currentFragment = (context as AppCompatActivity).supportFragmentManager.fragments.last()
                    if (currentFragment.javaClass.name != fragmentToAdd.javaClass.name) {
                        (context as AppCompatActivity).supportFragmentManager.beginTransaction().setCustomAnimations(
                                R.anim.enter_to_up, 0,
                                0, R.anim.enter_to_down)
                                .replace(android.R.id.content, fragmentToAdd).addToBackStack(fragmentToAdd.tag).commit()
                    }
                }
            }
        }

        // ViewPager expects the page to be attached to the container before instantiateItem
        // returns.
        container.addView(itemView)

        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The object is the view that instantiateItem returned, so the cast always matches what
        // was added.
        container.removeView(`object` as View)
    }


    /**
     * Location.distanceTo returns metres, so dividing by 1000 gives kilometres; for example, 2500
     * m becomes 2.5.
     */
    private fun checkDistance(location: Location): Float {
        return location.distanceTo(myLocation) / 1000
    }

    // Stores each restaurant's distance (km) from myLocation and returns the nearest one
    fun  foundNearLocation(locations: ArrayList<Restaurants>): Restaurants {
        // The list passed in is changed in place, since every element's distance is overwritten. A
        // missing coordinate throws KotlinNullPointerException before any element is returned.
        for (i in 0 until locations.size) {
            val location = Location("tempLocation")
            location.longitude = (locations[i].coordinates?.longitude ?: throw KotlinNullPointerException())
            location.latitude = (locations[i].coordinates?.latitude ?: throw KotlinNullPointerException())
            locations[i].distance = checkDistance(location)

        }
        // Collections.min uses the natural ordering of Restaurants, and indexOf then returns the
        // first element equal to that minimum. An empty list makes Collections.min throw
        // NoSuchElementException.
        return  locations[locations.indexOf(Collections.min(locations))]

    }

}
