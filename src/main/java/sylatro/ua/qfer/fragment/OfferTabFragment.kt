/*
 * Hosts three offer lists, filtered ALL, POPULAR and NEW, in a ViewPager linked to a TabLayout.
 * newInstance stores the starting tab index, and initTabs selects that tab once the view exists.
 * The menu button pops the back stack, and the title gets a bold typeface and localized text.
 */
package sylatro.ua.qfer.fragment

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import butterknife.OnClick
import sylatro.ua.qfer.R
import sylatro.ua.qfer.adapter.ViewPagerAdapter
import sylatro.ua.qfer.utils.TempDataStorage

class OfferTabFragment : BaseFragment() {

    private var adapter: ViewPagerAdapter? = null

    companion object {

        fun newInstance(tab: Int = 0): OfferTabFragment {
            return OfferTabFragment().also {
                val b = Bundle(1)
                b.putInt("tab", tab)
                it.arguments = b
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_offer_tab, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setTypefaces()
        initTabs()
    }

    private fun initTabs() {

        // The child fragment manager is used because the pages are nested inside this fragment.
        adapter = ViewPagerAdapter(childFragmentManager).also {
            // When a localization key is missing, that tab's title is empty.
            it.addFragment(OfferListFragment.newInstance("ALL"), TempDataStorage.localization?.localization?.get("pay.offer.lister.filter.all") ?: "")
            it.addFragment(OfferListFragment.newInstance("POPULAR"), TempDataStorage.localization?.localization?.get("pay.offer.lister.filter.popular") ?: "")
            it.addFragment(OfferListFragment.newInstance("NEW"), TempDataStorage.localization?.localization?.get("pay.offer.lister.filter.new") ?: "")
        }

        view!!.findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        // Index follows the add order: 0 is ALL, 1 is POPULAR and 2 is NEW, so newInstance(2)
        // opens NEW. If there are no arguments, the first tab is used.
        view!!.findViewById<ViewPager>(R.id.viewPager).currentItem = arguments?.getInt("tab") ?: 0
        // The tabs are built from the pager's adapter, so this step must come after the adapter is
        // set.
        view!!.findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(view!!.findViewById<ViewPager>(R.id.viewPager))
    }

    @OnClick(R.id.menu)
    fun back() {
       // Pops the activity's fragment back stack.
       activity.supportFragmentManager.popBackStack()
    }

    override fun setLabels() {
        view!!.findViewById<TextView>(R.id.title).text = TempDataStorage.localization?.localization?.get("pay.dashboard.title.all.nearby.offers")
    }

    override fun setTypefaces() {
        view!!.findViewById<TextView>(R.id.title).typeface = TempDataStorage.typefaceBold
    }

}
