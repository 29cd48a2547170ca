/*
 * Shows one company's profile screen. It reads the company id, the company coordinates, the user's
 * coordinates and a distance label from the fragment arguments, then asks the presenter to load
 * the company. The presenter answers through setData, which fills the view and caches the company.
 * Follow and unfollow requests also go through the presenter; its followed and unfollowed
 * callbacks update the cached company, redraw the follow button and post an UpdateFavorites event.
 * Annotated click handlers open other screens by replacing the activity's content container and
 * adding the change to the back stack.
 */
package sylatro.ua.qfer.fragment

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import butterknife.OnClick

import com.amplitude.api.Amplitude
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

import java.util.Formatter
import java.util.Locale

import sylatro.ua.qfer.R
import sylatro.ua.qfer.event.UpdateFavorites
import sylatro.ua.qfer.presenter.CompanyProfilePresenter
import sylatro.ua.qfer.presenter.impl.CompanyProfilePresenterImpl
import sylatro.ua.qfer.response.Company
import sylatro.ua.qfer.response.Coordinates
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.view.CompanyProfileView

import org.greenrobot.eventbus.EventBus

class CompanyProfileFragment : BaseFragment(), CompanyProfileView {

    /**
     * Stays null until the presenter calls setData. The follow callbacks then change its
     * isFollowing and followers fields in place, so the view is redrawn from this object rather
     * than reloaded.
     */
    private var company: Company? = null
    /**
     * Company id from the "id" argument, defaulting to 0 when the key is absent.
     */
    private var companyId = 0
    private var companyProfilePresenter: CompanyProfilePresenter? = null
    /**
     * The user's position is forwarded to the map, schedule, locations and order screens. It stays
     * 0.0 when newInstance received null for it, because that key is then never written and
     * getDouble falls back to 0.0.
     */
    private var myLongitude = 0.0
    private var myLatitude = 0.0
    /**
     * A snapshot of the shared localization taken when the fragment is constructed; setLabels
     * reloads it from TempDataStorage.
     */
    private var loc = TempDataStorage.localization
    /**
     * Starts non-null so the argument values can be written into it. It is used twice: as the
     * position sent with the profile request, and as the key that picks the matching location in
     * dineIn.
     */
    private var coordinates: Coordinates? = Coordinates()
    /**
     * Shown unchanged in the distance label; dineIn later reads it back from that label and passes
     * it to the order screen.
     */
    private var distanceText = ""

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_company_profile, container, false)
    }

    /**
     * Fonts are applied before the arguments are checked, so they are set even when loading is
     * skipped. When the arguments are null or empty the method returns early, no presenter is
     * created and no profile request is made.
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTypefaces()
        arguments?.apply {
            if (!isEmpty) {
                // The keys must match those written by newInstance; any missing number reads as
                // 0.0 or 0.
                coordinates?.longitude = getDouble("longitude", 0.0)
                coordinates?.latitude = getDouble("latitude", 0.0)
                companyId = getInt("id", 0)
                distanceText = getString("distance")
                myLongitude = getDouble("my_longitude", 0.0)
                myLatitude = getDouble("my_latitude", 0.0)
            } else {
                return
            }
        } ?: return

        // The presenter is created only once per fragment instance and reused if the view is
        // created again.
        if (companyProfilePresenter == null) {
            companyProfilePresenter = CompanyProfilePresenterImpl(requireActivity(), this)
        }

        // coordinates is never null here because it is initialised at declaration, so the request
        // always runs once arguments were present.
        coordinates?.apply {
            companyProfilePresenter?.getCompanyProfile(companyId, longitude, latitude)
        }
    }

    /**
     * Presenter callback. It binds every section of the profile and reveals the content container
     * last.
     */
    @SuppressLint("SetTextI18n")
    override fun setData(company: Company) {
        this.company = company
        // The extra information block is hidden when the text is null or empty.
        if (!company.additionalInfo.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.additionalInfo)?.text = company.additionalInfo
        } else {
            requireView().findViewById<TextView>(R.id.additionalInfo)?.visibility = View.GONE
        }
        // The selected company's name is stored in the shared TempDataStorage object for other
        // screens to read.
        TempDataStorage.selectCompanyName = company.name

        // The first event carries the name with spaces replaced by underscores, so "Green Cafe" is
        // logged as Company_Profile_Opened_Green_Cafe. A null name concatenates as the text
        // "null".
        Amplitude.getInstance().logEvent("Company_Profile_Opened_" + company.name?.replace(" ", "_"))
        Amplitude.getInstance().logEvent("Company_Profile_Opened")
        // The label reads as the localized title, a colon and the location count, for example
        // "Locations: 3". A missing localization prints "null" in place of the title.
        requireView().findViewById<TextView>(R.id.locations).text = "${loc?.localization?.get("pay.choose.location.navigation.title2")}: ${company.locations!!.size}"

        // The logo shows the placeholder while loading. The header background also falls back to
        // its default drawable on error.
        Picasso.with(requireActivity()).load(company.logoUrl).placeholder(R.drawable.ic_logo_placeholder_small).into(requireView().findViewById<RoundedImageView>(R.id.image))
        Picasso.with(requireActivity()).load(company.backgroundUrl).
                placeholder(R.drawable.ic_company_profile_header_background).
                error(R.drawable.ic_company_profile_header_background).
                into(requireView().findViewById<ImageView>(R.id.headerBackground))

        val bluer = requireView().findViewById<ImageView>(R.id.bluer)

        // The overlay on the header is shown only when a background image URL exists.
        if (company.backgroundUrl.isNullOrEmpty()) {
            bluer.visibility = View.GONE
        } else {
            bluer.visibility = View.VISIBLE
        }
        // open ends true if at least one location reports isOpen == true. Null entries and null
        // flags count as closed, the loop stops at the first open location, and an empty list
        // leaves it false.
        var open = false

        for (restaurants in company.locations!!) {
            open = restaurants?.isOpen ?: false
            if (open) break
        }

        // The icon at the start of the distance label shows whether any location is open.
        if (!open) {
            requireView().findViewById<TextView>(R.id.distance).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_closed_icon, 0, 0, 0)
        } else {
            requireView().findViewById<TextView>(R.id.distance).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_icon, 0, 0, 0)
        }

        requireView().findViewById<TextView>(R.id.restaurantName)?.text = company.name
        // Line count is only known after layout, so truncation waits for the first global layout.
        // The listener removes itself first so it runs only once.
        requireView().findViewById<TextView>(R.id.restaurantName)?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                requireView().findViewById<TextView>(R.id.restaurantName)?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                try {
                    // Cut long names down to two lines ending with an ellipsis
                    if (requireView().findViewById<TextView>(R.id.restaurantName).lineCount > 2) {
                        requireView().findViewById<TextView>(R.id.restaurantName).apply {
                            maxLines = 2
                            // The text is cut at the end of the second line minus three characters
                            // to leave room for the ellipsis. For example, if the second line ends
                            // at offset 60, characters 0 to 56 are kept and "..." is appended. Any
                            // exception here is printed and the name stays as set.
                            requireView().findViewById<TextView>(R.id.restaurantName).text = "${requireView().findViewById<TextView>(R.id.restaurantName)?.text?.subSequence(0, layout.getLineEnd(1) - 3)}..."
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
        requireView().findViewById<TextView>(R.id.distance).text = distanceText

        // A null isFollowing is drawn as not followed.
        if (company.isFollowing == true) {
            followedView()
        } else {
            unfollowedView()
        }

        // The localized pattern receives the rate and a literal "%" as its two arguments. For
        // instance, a pattern "Up to %s%s" with rate "10" gives "Up to 10%". Only the exact string
        // "0" hides the label.
        val formatter = Formatter(StringBuilder(), Locale.getDefault())
        if (company.maxCashbackRate == "0") {
            requireView().findViewById<TextView>(R.id.earn).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.earn).text = formatter.format(loc?.localization?.get("pay.company.profile.cashback.title"), company.maxCashbackRate, "%").toString()
        }

        // For an unavailable mode the inactive background is shown. Delivery disables its whole
        // container, while dine-in and takeaway disable only their background image, so dineIn
        // checks the flags again itself.
        if (company.isDelivery == true) {
            requireView().findViewById<ImageView>(R.id.deliveryBack).setImageResource(R.drawable.ic_delivary_background)
        } else {
            requireView().findViewById<ImageView>(R.id.deliveryBack).setImageResource(R.drawable.ic_inactive_background)
            requireView().findViewById<RelativeLayout>(R.id.delivery).isEnabled = false
        }

        if (company.isDineIn == true) {
            requireView().findViewById<ImageView>(R.id.dineInBack).setImageResource(R.drawable.ic_dine_in_background)
        } else {
            requireView().findViewById<ImageView>(R.id.dineInBack).setImageResource(R.drawable.ic_inactive_background)
            requireView().findViewById<ImageView>(R.id.dineInBack).isEnabled = false
        }

        if (company.isTakeaway == true) {
            requireView().findViewById<ImageView>(R.id.takeawayBack).setImageResource(R.drawable.ic_takeeaway_background)
        } else {
            requireView().findViewById<ImageView>(R.id.takeawayBack).setImageResource(R.drawable.ic_inactive_background)
            requireView().findViewById<ImageView>(R.id.takeawayBack).isEnabled = false
        }

        // The content container is made visible only after every field above has been bound.
        requireView().findViewById<LinearLayout>(R.id.content).visibility = View.VISIBLE
    }

    /**
     * Four fonts are loaded from assets on each call. This needs the inflated view, so it must run
     * no earlier than onViewCreated.
     */
    override fun setTypefaces() {
        var myFont = Typeface.createFromAsset(requireActivity().assets, "OpenSans-Bold.otf")
        requireView().findViewById<TextView>(R.id.restaurantName).typeface = myFont
        requireView().findViewById<TextView>(R.id.chooseOrderType).typeface = myFont
        myFont = Typeface.createFromAsset(requireActivity().assets, "OpenSans-Semibold.otf")
        requireView().findViewById<TextView>(R.id.followLabel).typeface = myFont
        requireView().findViewById<TextView>(R.id.earn).typeface = myFont
        requireView().findViewById<TextView>(R.id.locations).typeface = myFont
        requireView().findViewById<TextView>(R.id.times).typeface = myFont
        requireView().findViewById<TextView>(R.id.feedback).typeface = myFont
        requireView().findViewById<TextView>(R.id.followersCount).typeface = myFont

        myFont = Typeface.createFromAsset(requireActivity().assets, "Rubik-Medium.otf")
        requireView().findViewById<TextView>(R.id.distance).typeface = myFont
        requireView().findViewById<TextView>(R.id.dineInLabel).typeface = myFont
        requireView().findViewById<TextView>(R.id.takeawayLabel).typeface = myFont
        requireView().findViewById<TextView>(R.id.deliveryLabel).typeface = myFont

        myFont = Typeface.createFromAsset(requireActivity().assets, "OpenSans-Regular.otf")
        requireView().findViewById<TextView>(R.id.followersLabel).typeface = myFont
        requireView().findViewById<TextView>(R.id.additionalInfo).typeface = myFont
    }

    /**
     * The company logo is copied onto every location before the map opens. The map opens only when
     * processingTime is non-null, and it is passed true together with the user's position.
     */
    @OnClick(R.id.locations)
    fun showAllLocations() {
        company?.locations!!.forEach {
            it.logoUrl = company?.logoUrl
        }
        company?.locations?.let {
            company?.let { _ ->
                company?.processingTime?.let {
                    showFragment(LocationMapFragment.newInstance(company?.locations!!, myLongitude, myLatitude, true, it))
                }

            }

        }
    }

    /**
     * The schedule screen receives all locations and the user's position; it does nothing before
     * setData has cached the company.
     */
    @OnClick(R.id.times)
    fun showWorkSchedule() {
        company?.apply {
            locations?.let {
                showFragment(WorkScheduleFragment.newInstance(it, myLongitude, myLatitude))
            }
        }

    }

    /**
     * Both the company name and the id are needed; if either is null, nothing opens.
     */
    @OnClick(R.id.feedback)
    fun showFeedbackForm() {
        company?.name?.let {
            company?.id?.let { it1 ->
                showFragment(FeedbackFragment.newInstance(it, it1))
            }

        }
    }

    /**
     * loc is refreshed first so the labels use the current localization. A missing key sets the
     * text to null.
     */
    override fun setLabels() {
        loc = TempDataStorage.localization
        requireView().findViewById<TextView>(R.id.deliveryLabel).text = loc?.localization?.get("pay.delivery.label")
        requireView().findViewById<TextView>(R.id.dineInLabel).text = loc?.localization?.get("pay.dine.in.label")
        requireView().findViewById<TextView>(R.id.takeawayLabel).text = loc?.localization?.get("pay.takeaway.label")
        requireView().findViewById<TextView>(R.id.chooseOrderType).text = loc?.localization?.get("pay.company.profile.section.title")
        requireView().findViewById<TextView>(R.id.followersLabel).text = loc?.localization?.get("pay.company.profile.followers.label")
        requireView().findViewById<TextView>(R.id.feedback).text = loc?.localization?.get("pay.company.profile.feedback.title")
        requireView().findViewById<TextView>(R.id.times).text = loc?.localization?.get("pay.company.profile.open.title")
    }

    /**
     * Only a request is sent here. The cached company and the button change when the presenter
     * calls followed or unfollowed.
     */
    @OnClick(R.id.follow)
    fun follow() {
        if (company?.isFollowing!!) {
            company?.id?.let { companyProfilePresenter?.unfollow(it) }
        } else {
            company?.id?.let { companyProfilePresenter?.follow(it) }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun unfollowed() {
        company?.isFollowing = false
        company?.followers = company?.followers!! - 1
        unfollowedView()
        EventBus.getDefault().post(UpdateFavorites())
    }

    @SuppressLint("SetTextI18n")
    override fun followed() {
        company?.isFollowing = true
        company?.followers = company?.followers!! + 1
        followedView()
        EventBus.getDefault().post(UpdateFavorites())
    }

    /**
     * Shared by setData and the follow callbacks. A null followers count is shown as the text
     * "null".
     */
    @SuppressLint("SetTextI18n")
    private fun followedView() {
        requireView().findViewById<TextView>(R.id.followersCount).text = company?.followers.toString()
        requireView().findViewById<LinearLayout>(R.id.follow).setBackgroundResource(R.drawable.ic_followed_background)
        requireView().findViewById<TextView>(R.id.followLabel).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_followed_icon, 0, 0, 0)
        requireView().findViewById<TextView>(R.id.followLabel).text = loc?.localization?.get("pay.company.profile.followed.button")
    }

    @SuppressLint("SetTextI18n")
    private fun unfollowedView() {
        requireView().findViewById<TextView>(R.id.followersCount).text = company?.followers.toString()
        requireView().findViewById<LinearLayout>(R.id.follow).setBackgroundResource(R.drawable.ic_follow_background)
        requireView().findViewById<TextView>(R.id.followLabel).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_follow_icon, 0, 0, 0)
        requireView().findViewById<TextView>(R.id.followLabel).text = loc?.localization?.get("pay.company.profile.follow.button")
    }

    @OnClick(R.id.dineIn, R.id.dineInBack, R.id.dineInIcon, R.id.dineInLabel,
            R.id.takeaway, R.id.takeawayIcon, R.id.takeawayLabel, R.id.takeawayBack)
    /**
     * One handler serves both the dine-in and takeaway views, choosing the type from the clicked
     * view's id. It returns early only when the matching flag is explicitly false; a null flag
     * still proceeds.
     */
    fun dineIn(v: View) {
        val type = if (v.id == R.id.dineIn || v.id == R.id.dineInBack || v.id == R.id.dineInIcon || v.id == R.id.dineInLabel) "DINEIN" else "TAKEAWAY"
        if (type == "DINEIN") {
            if (company?.isDineIn == false) return
        }
        if (type == "TAKEAWAY") {
            if (company?.isTakeaway == false) return
        }
        if (type == "DINEIN") {
            Amplitude.getInstance().logEvent("Click_Dine_In_From_Company_Profile")
        } else {
            Amplitude.getInstance().logEvent("Click_Takeaway_From_Company_Profile")
        }
        // With more than one location the user picks one in LocationsFragment. Otherwise the order
        // screen opens directly for the location matching the argument coordinates, and nothing
        // happens if none matches or its id, address or the processing time is null.
        if (company?.locations?.size!! > 1) {
            company?.let {
                it.id?.let { it2 ->
                    company?.processingTime?.let { it1 ->
                        company?.let { it3 ->
                            LocationsFragment.newInstance(it2, type, it3.isOldStyleDineIn, myLongitude, myLatitude, it1)?.let { fragment ->
                                showFragment(fragment)
                            }
                        }
                    }
                }
            }

        } else {
            // Single location: take the last restaurant at the coordinates this profile was opened with
            val coord = company?.locations?.lastOrNull { location -> location.coordinates == coordinates }
            coord?.let { it2 ->
                it2.id?.let { restaurantId ->
                    company?.processingTime?.let { it5 ->
                        coord.address?.let { it6 ->
                            val open = coord.isOpen ?: false
                            company?.let {
                                // The distance passed on is the label text, which setData filled
                                // from distanceText.
                                val distance = requireView().findViewById<TextView>(R.id.distance).text.toString()
                                val orderFragment = YourOrderFragment.newInstance(restaurantId, type, it.isOldStyleDineIn, distance, it6, it5, open, company?.name)
                                // The order screen is not pushed when the fragment currently last
                                // in the manager is already of the same class, which prevents
                                // stacking a second copy on repeated taps.
                                if (orderFragment.javaClass.name != requireActivity().supportFragmentManager.fragments.last().javaClass.name) {
                                    if (requireActivity().supportFragmentManager.fragments.last() != orderFragment) {
                                        requireActivity().supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.enter_from_left, R.anim.enter_from_right).replace(android.R.id.content, orderFragment).addToBackStack(orderFragment.tag).commit()
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
    }

    @OnClick(R.id.delivery, R.id.deliveryBack, R.id.deliveryIcon, R.id.deliveryLabel)
    fun delivery() {
        // The click is logged before checking availability, so taps on an unavailable delivery
        // option are logged too.
        Amplitude.getInstance().logEvent("Click_Delivery_From_Company_Profile")
        if (company?.isDelivery == true) {
            val id: Int? = company?.id
            // Delivery uses the custom position held in TempDataStorage rather than this screen's
            // arguments. If that position or the company id is null, nothing opens.
            val lat = TempDataStorage.customCoordinates?.latitude
            val lng = TempDataStorage.customCoordinates?.longitude
            if (id != null && lat != null && lng != null) {
                val orderFragment = DeliveryMapFragment.newInstance(id, lng, lat)
                if (orderFragment.javaClass.name != requireActivity().supportFragmentManager.fragments.last().javaClass.name) {
                    requireActivity().supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.enter_from_left, R.anim.enter_from_right).replace(android.R.id.content, orderFragment).addToBackStack(orderFragment.tag).commit()
                }
            }
        }
    }

    /**
     * Common navigation for the profile's child screens. It skips the transaction when the last
     * fragment in the manager has the same class, and names the back-stack entry with the
     * fragment's toString.
     */
    private fun showFragment(fragment: Fragment) {
        if (fragment.javaClass.name != requireActivity().supportFragmentManager.fragments.last().javaClass.name) {
            requireActivity().supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.enter_from_left, R.anim.enter_from_right).replace(android.R.id.content, fragment).addToBackStack(fragment.toString()).commit()
        }
    }

    @OnClick(R.id.back)
    fun back() {
        // Leaves the profile by popping the latest back-stack entry.
        requireActivity().supportFragmentManager.popBackStack()
    }

    companion object {
        /**
         * The user's coordinates are written only when non-null, which is what makes onViewCreated
         * fall back to 0.0. The keys here must stay in step with those read in onViewCreated.
         */
        fun newInstance(id: Int, longitude: Double, latitude: Double, distance: String, myLongitude: Double?, myLatitude: Double?): CompanyProfileFragment {
            val fragment = CompanyProfileFragment()
            val args = Bundle(6)
            args.apply {
                putInt("id", id)
                putDouble("latitude", latitude)
                putDouble("longitude", longitude)
                if (myLongitude != null) {
                    putDouble("my_longitude", myLongitude)
                }
                if (myLatitude != null) {
                    putDouble("my_latitude", myLatitude)
                }
                putString("distance", distance)
            }
            fragment.arguments = args
            return fragment
        }
    }
}
