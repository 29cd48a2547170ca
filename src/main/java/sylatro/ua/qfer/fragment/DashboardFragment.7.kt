package sylatro.ua.qfer.fragment

import android.widget.TextView
import butterknife.OnClick
import sylatro.ua.qfer.R
import sylatro.ua.qfer.utils.TempDataStorage

// Click handlers open the company, location and offer lists as fragments on the back stack;
// setTypefaces applies the custom typefaces to the dashboard's text views.
class DashboardFragment : BaseFragment() {


    /**
     * activity!! throws if the fragment is no longer attached when the click arrives.
     */
    @OnClick(R.id.showAlFavorite)
    fun showAlFavorite() {
        // The string picks which list AllNearbyCompaniesFragment shows. The same fragment class is
        // reused with "ALL", "POPULAR", "WITH_DELIVERY" and "NEW" below.
        val fragment = AllNearbyCompaniesFragment.newInstance("FOLLOW")
        // hide() is given the last fragment in the manager before this transaction commits, so it
        // hides the screen now on top. Popping the back stack undoes both the add and the hide,
        // which shows that screen again. If the manager holds no fragments, last() throws.
        activity!!.supportFragmentManager
                .beginTransaction()
                .add(R.id.container, fragment)
                .hide(activity!!.supportFragmentManager.fragments.last())
                .addToBackStack(fragment.tag).commit()
    }

    @OnClick(R.id.cityId)
    fun showLocations() {
        val fragment = ChooseLocationFragment.newInstance()
        // Unlike the other handlers, this one adds to android.R.id.content, so the location picker
        // covers the whole activity content rather than only R.id.container.
        activity!!.supportFragmentManager
                .beginTransaction()
                .add(android.R.id.content, fragment)
                .hide(activity!!.supportFragmentManager.fragments.last())
                .addToBackStack(fragment.tag).commit()
    }

    fun showAlNearby() {
        val fragment = AllNearbyCompaniesFragment.newInstance("ALL")
        activity!!.supportFragmentManager
                .beginTransaction()
                .add(R.id.container, fragment)
                .hide(activity!!.supportFragmentManager.fragments.last())
                .addToBackStack(fragment.tag).commit()
    }

    @OnClick(R.id.seePopularLayout, R.id.showAllPopularCompanies)
    fun showAllPopularCompanies() {
        val fragment = AllNearbyCompaniesFragment.newInstance("POPULAR")
        activity!!.supportFragmentManager
                .beginTransaction()
                .add(R.id.container, fragment)
                .hide(activity!!.supportFragmentManager.fragments.last())
                .addToBackStack(fragment.tag).commit()
    }

    @OnClick(R.id.seeWithDeliveryLayout, R.id.showAllWithDeliveryCompanies)
    fun showAllWithDeliveryCompanies() {
        val fragment = AllNearbyCompaniesFragment.newInstance("WITH_DELIVERY")
        activity!!.supportFragmentManager
                .beginTransaction()
                .add(R.id.container, fragment)
                .hide(activity!!.supportFragmentManager.fragments.last())
                .addToBackStack(fragment.tag).commit()
    }

    @OnClick(R.id.seeNewLayout, R.id.showAllNewCompanies)
    fun showAllNewCompanies() {
        val fragment = AllNearbyCompaniesFragment.newInstance("NEW")
        activity!!.supportFragmentManager
                .beginTransaction()
                .add(R.id.container, fragment)
                .hide(activity!!.supportFragmentManager.fragments.last())
                .addToBackStack(fragment.tag).commit()
    }

    @OnClick(R.id.seeAllOffersLayout, R.id.showAllOrder)
    fun showAllOrder() {
        val fragment = OfferTabFragment.newInstance()
        activity!!.supportFragmentManager
                .beginTransaction()
                .add(R.id.container, fragment)
                .hide(activity!!.supportFragmentManager.fragments.last())
                .addToBackStack(fragment.tag).commit()
    }

    override fun setTypefaces() {
        // The work is posted to the UI thread because views may only be changed there, whatever
        // thread calls this. If the fragment is detached, activity is null and nothing happens.
        activity?.runOnUiThread {
            // view!! throws if the view has already been destroyed. Every id below must exist in
            // this fragment's layout as a TextView, or setting typeface fails.
            view!!.findViewById<TextView>(R.id.balance).typeface = TempDataStorage.getTypefaceRubikMedium()
            view!!.findViewById<TextView>(R.id.locationName).typeface = TempDataStorage.getTypefaceRubikMedium()
            view!!.findViewById<TextView>(R.id.searchLabel).typeface = TempDataStorage.getTypefaceRubikMedium()
            view!!.findViewById<TextView>(R.id.bottomTitle).typeface = TempDataStorage.getTypefaceRubikMedium()
            view!!.findViewById<TextView>(R.id.orderTitle).typeface = TempDataStorage.getTypefaceExtraBold()
            view!!.findViewById<TextView>(R.id.popularCompaniesTitle).typeface = TempDataStorage.getTypefaceExtraBold()
            view!!.findViewById<TextView>(R.id.newNearYouTitle).typeface = TempDataStorage.getTypefaceExtraBold()
            view!!.findViewById<TextView>(R.id.popularStampsTitle).typeface = TempDataStorage.getTypefaceExtraBold()
            view!!.findViewById<TextView>(R.id.allNearbyTitle).typeface = TempDataStorage.getTypefaceExtraBold()
            view!!.findViewById<TextView>(R.id.followTitle).typeface = TempDataStorage.getTypefaceExtraBold()
            view!!.findViewById<TextView>(R.id.withDeliveryTitle).typeface = TempDataStorage.getTypefaceExtraBold()
            view!!.findViewById<TextView>(R.id.feedback).typeface = TempDataStorage.getTypefaceSemibold()
            view!!.findViewById<TextView>(R.id.showAllOrder).typeface = TempDataStorage.getTypefaceBold()
            view!!.findViewById<TextView>(R.id.showAlFavoriteLabel).typeface = TempDataStorage.getTypefaceBold()
            view!!.findViewById<TextView>(R.id.showAllPopularCompanies).typeface = TempDataStorage.getTypefaceBold()
            view!!.findViewById<TextView>(R.id.showAllWithDeliveryCompanies).typeface = TempDataStorage.getTypefaceBold()
            view!!.findViewById<TextView>(R.id.showAllNewCompanies).typeface = TempDataStorage.getTypefaceBold()
            view!!.findViewById<TextView>(R.id.freeLaunchLabel).typeface = TempDataStorage.getTypefaceSemibold()
            view!!.findViewById<TextView>(R.id.seeAllNewLabel).typeface = TempDataStorage.getTypefaceSemibold()
            view!!.findViewById<TextView>(R.id.seeAllNewCount).typeface = TempDataStorage.getTypefaceSemibold()
            view!!.findViewById<TextView>(R.id.seeAllWithDeliveryLabel).typeface = TempDataStorage.getTypefaceSemibold()
            view!!.findViewById<TextView>(R.id.seeAllWithDeliveryCount).typeface = TempDataStorage.getTypefaceSemibold()
            view!!.findViewById<TextView>(R.id.seeAllPopularLabel).typeface = TempDataStorage.getTypefaceSemibold()
            view!!.findViewById<TextView>(R.id.seeAllPopularCount).typeface = TempDataStorage.getTypefaceSemibold()
            view!!.findViewById<TextView>(R.id.seeAllOffersLabel).typeface = TempDataStorage.getTypefaceSemibold()
            view!!.findViewById<TextView>(R.id.seeAllOffersCount).typeface = TempDataStorage.getTypefaceSemibold()
            view!!.findViewById<TextView>(R.id.bottomSubtitle).typeface = TempDataStorage.getTypefaceRegular()
            view!!.findViewById<TextView>(R.id.freeLaunch).typeface = TempDataStorage.getTypefaceExtraBold()
        }
    }
}
