package sylatro.ua.qfer.fragment

import android.location.Location
import android.support.v4.widget.NestedScrollView
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.TextView
import butterknife.OnClick
import java.util.ArrayList
import java.util.Formatter
import java.util.Locale
import sylatro.ua.qfer.R
import sylatro.ua.qfer.event.UpdateLocation
import sylatro.ua.qfer.response.Banner
import sylatro.ua.qfer.response.Companies
import sylatro.ua.qfer.response.OfferObject
import sylatro.ua.qfer.utils.TempDataStorage
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

// Dashboard screen: fills the labels with localized text and balances, shows the
// invite and search screens, and reloads the content when the location changes.
class DashboardFragment : BaseFragment() {

    private val location: Location = Location("myLocation")

    override fun setLabels() {
        // Labels may be set from a background thread. Without an attached activity nothing is
        // updated.
        activity?.runOnUiThread {
            // The amount is formatted in the device locale, so the decimal separator can be a
            // comma.
            val price = Formatter(StringBuilder(), Locale.getDefault())
                    .format("%.2f", if (TempDataStorage.user?.qferCredit == 0.0)
                        0.0
                    else
                        TempDataStorage.user?.qferCredit)
                    .toString() + "" + TempDataStorage.user?.qferCreditCurrency
            val spannable = SpannableString(price)
            val len = TempDataStorage.user?.qferCreditCurrency.toString().length
            try {
                // The span enlarges only the amount, not the currency suffix. For "12.50UAH", len
                // is 3 and the span covers 0..5. A null currency still adds the four characters
                // "null". If the end index goes negative, setSpan throws, and the balance is shown
                // at normal size.
                spannable.setSpan(RelativeSizeSpan(1.5f), 0, spannable.length - len, 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            view!!.findViewById<TextView>(R.id.balance).text = spannable

            view!!.findViewById<TextView>(R.id.searchLabel).text = TempDataStorage.localization?.localization?.get("search_results")
            view!!.findViewById<TextView>(R.id.orderTitle).text = TempDataStorage.localization?.localization?.get("pay.dashboard.title.all.nearby.offers")
            view!!.findViewById<TextView>(R.id.popularCompaniesTitle).text = TempDataStorage.localization?.localization?.get("pay.dashboard.title.popular")
            view!!.findViewById<TextView>(R.id.newNearYouTitle).text = TempDataStorage.localization?.localization?.get("pay.dashboard.title.new")
            view!!.findViewById<TextView>(R.id.popularStampsTitle).text = TempDataStorage.localization?.localization?.get("pay.dashboard.title.all.nearby.stamps")
            view!!.findViewById<TextView>(R.id.allNearbyTitle).text = TempDataStorage.localization?.localization?.get("pay.dashboard.title.all.nearby")
            view!!.findViewById<TextView>(R.id.bottomTitle).text = TempDataStorage.localization?.localization?.get("pay.dashboard.suggest.title")
            view!!.findViewById<TextView>(R.id.bottomSubtitle).text = TempDataStorage.localization?.localization?.get("pay.dashboard.suggest.description")
            view!!.findViewById<TextView>(R.id.feedback).text = TempDataStorage.localization?.localization?.get("pay.dashboard.suggest.button")

            view!!.findViewById<TextView>(R.id.showAllOrder).text = TempDataStorage.localization?.localization?.get("pay.order.lister.all.title")
            view!!.findViewById<TextView>(R.id.showAllPopularCompanies).text = TempDataStorage.localization?.localization?.get("pay.order.lister.all.title")
            view!!.findViewById<TextView>(R.id.showAllWithDeliveryCompanies).text = TempDataStorage.localization?.localization?.get("pay.order.lister.all.title")
            view!!.findViewById<TextView>(R.id.showAllNewCompanies).text = TempDataStorage.localization?.localization?.get("pay.order.lister.all.title")

            view!!.findViewById<TextView>(R.id.followTitle).text = TempDataStorage.localization?.localization?.get("pay.dashboard.title.favourite")
            view!!.findViewById<TextView>(R.id.showAlFavoriteLabel).text = TempDataStorage.localization?.localization?.get("pay.dashboard.title.favourite")
            view!!.findViewById<TextView>(R.id.freeLaunch).text = TempDataStorage.localization?.localization?.get("pay.dashboard.invite.title")
            view!!.findViewById<TextView>(R.id.withDeliveryTitle).text = TempDataStorage.localization?.localization?.get("pay.dashboard.title.with.delivery")

            // The invite subtitle pattern receives the credit and currency symbol twice, once for
            // each placeholder pair. A missing or malformed pattern throws here, and the label
            // keeps its previous text.
            try {
                view!!.findViewById<TextView>(R.id.freeLaunchLabel)?.let { freeLaunchLabel ->
                    freeLaunchLabel.text = Formatter(StringBuilder(), Locale.getDefault())
                            .format(TempDataStorage.localization?.localization?.get("pay.dashboard.invite.subtitle"), TempDataStorage.country?.inviteCredit, TempDataStorage.country?.currency?.symbol, TempDataStorage.country?.inviteCredit, TempDataStorage.country?.currency?.symbol).toString()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @OnClick(R.id.showCode_1, R.id.showInvitationLink, R.id.showCode, R.id.freeLaunch, R.id.showAlFavoriteLabel)
    fun showSharePopup() {
        val fragment = InviteYourFriendsPopupFragment.newInstance()
        activity!!.supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.enter_to_up, 0, 0, R.anim.enter_to_down).replace(android.R.id.content, fragment).addToBackStack(fragment.tag).commit()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateLocation(updateLocation: UpdateLocation) {
        // Every cached section is cleared before loading() so nothing from the old location is
        // shown. These caches are static, so other instances lose them too.
        view!!.findViewById<NestedScrollView?>(R.id.content)?.visibility = View.GONE
        followCompanies = null
        popularOffers = null
        popularStamps = null
        withDeliveryCompanies = null
        popularCompanies = null
        newCompanies = null
        allCompanies = null
        banners = null
        loadLocality()
        // startLoading() is called only when the dashboard is the topmost fragment.
        activity?.supportFragmentManager?.fragments?.last().let { fragment ->
            if (fragment is DashboardFragment) startLoading()
        }
        loading()
    }

    private fun loadLocality() {
        // Each coordinate is copied only when present, so a missing one keeps its previous value.
        // A fresh Location starts at 0.0 for both.
        TempDataStorage.customCoordinates?.longitude?.let { location.longitude = it }
        TempDataStorage.customCoordinates?.latitude?.let { location.latitude = it }
        // Geocoding runs only when both coordinates are known.
        if(TempDataStorage.customCoordinates?.longitude != null && TempDataStorage.customCoordinates?.latitude != null) {
            apiService
                    .geocodeAddress(TempDataStorage.customCoordinates?.longitude!!, TempDataStorage.customCoordinates?.latitude!!)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .unsubscribeOn(Schedulers.io())
                    .subscribe(LocalitySubscriber(TempDataStorage.customCoordinates?.longitude!!, this))
        }
    }

    @OnClick(R.id.searchIcon, R.id.searchLabel)
    fun search() {
        // Search receives the last known coordinates, which are 0.0 until custom coordinates have
        // been applied.
        val fragment = SearchFragment.newInstance(location.longitude, location.latitude)
        // The search screen is added on top and the current fragment is hidden rather than
        // replaced, so the dashboard keeps its state when the user goes back.
        activity!!.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).hide(activity!!.supportFragmentManager.fragments.last()).addToBackStack(fragment.tag).commit()
    }

    /**
     * These caches live beyond any single fragment instance and survive view recreation.
     * updateLocation() resets them.
     */
    companion object {

        private var popularCompanies: Companies? = null

        var followCompanies: Companies? = null

        private var newCompanies: Companies? = null

        private var popularStamps: OfferObject? = null

        private var withDeliveryCompanies: Companies? = null

        private var allCompanies: Companies? = null

        private var popularOffers: OfferObject? = null

        private var banners: ArrayList<Banner>? = null
    }
}
