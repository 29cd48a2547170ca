/*
 * Shows the purchase and earned history as two swipeable tabs under a localized title.
 * onViewCreated first applies the bold font and then builds the pager. The pager gets a
 * ViewPagerAdapter holding the two list fragments, and the TabLayout is bound to that pager.
 * setLabels fills the title and tab texts from the localization map in TempDataStorage, and the
 * back button pops the host activity's back stack.
 */
package sylatro.ua.qfer.fragment

import android.graphics.Typeface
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

class HistoryFragment : BaseFragment() {

    /**
     * Created in initTabs and shared by the pager and the tab layout.
     */
    private var adapter: ViewPagerAdapter? = null

    companion object {
        fun newInstance() = HistoryFragment()
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_history, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTypefaces()
        initTabs()
    }

    override fun setTypefaces() {
        val typeface = Typeface.createFromAsset(activity.assets, "OpenSans-Bold.otf")

        val title = view.findViewById<TextView>(R.id.title)
        title.typeface = typeface
    }

    private fun initTabs() {
        // The child fragment manager is used because the tab fragments are nested inside this
        // fragment.
        adapter = ViewPagerAdapter(childFragmentManager)
        // Titles are left empty here because setLabels sets them by position, so tab 0 must stay
        // purchases and tab 1 earned.
        adapter?.addFragment(TabPurchasesRecyclerView.newInstance(), "")
        adapter?.addFragment(TabEarnedRecyclerView.newInstance(), "")
        view.findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        view.findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(view.findViewById<ViewPager>(R.id.viewPager))
    }

    override fun setLabels() {
        val loc = TempDataStorage.localization
        val title = view.findViewById<TextView>(R.id.title)
        title.text = loc?.localization?.get("profile.history")
        // getTabAt returns null until initTabs has bound the tabs, and the safe call then skips
        // setting the text.
        view.findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)?.text = loc?.localization?.get("pay.history.tab.purchases")
        view.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)?.text = loc?.localization?.get("pay.history.tab.earned")
    }

    @OnClick(R.id.backButton)
    fun back() {
        activity.supportFragmentManager.popBackStack()
    }
}
