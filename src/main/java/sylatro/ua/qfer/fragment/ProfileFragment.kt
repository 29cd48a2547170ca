/*
 * Shows the signed-in user's profile from the data cached in TempDataStorage: the avatar, the name
 * and contact fields, totals for orders, savings and credit, and a menu list of further actions.
 * When the view is created, profileLoaded draws the cached user at once, and then
 * ProfilePresenterImpl is asked for the profile, with this fragment passed as its LoginView. An
 * UpdateUserProfile event posted on EventBus redraws the screen from the cache. initListView
 * builds the menu rows in a fixed order, and a click on a row picks its action by position.
 * Removing the card calls the API, then detaches and re-attaches the fragment so the view is built
 * again.
 */
package sylatro.ua.qfer.fragment

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import butterknife.OnClick

import com.amplitude.api.Amplitude
import com.squareup.picasso.Picasso

import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Formatter
import java.util.Locale

import sylatro.ua.qfer.R
import sylatro.ua.qfer.activity.MainActivity
import sylatro.ua.qfer.adapter.ProfileItemAdapter
import sylatro.ua.qfer.event.UpdateUserProfile
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.presenter.impl.ProfilePresenterImpl
import sylatro.ua.qfer.response.Base
import sylatro.ua.qfer.response.Localization
import sylatro.ua.qfer.response.User
import sylatro.ua.qfer.utils.Helper
import sylatro.ua.qfer.utils.RoundedTransformation
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.utils.Util
import sylatro.ua.qfer.view.LoginView

import kotlinx.android.synthetic.main.fragment_profile.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Response

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ProfileFragment : BaseFragment(), LoginView {
    /**
     * Filled by setLabels; until then initListView adds no rows, because every row title is looked
     * up through it.
     */
    private var loc: Localization? = null
    private var user: User? = null
    /**
     * Menu row titles; their index must match the position constants in the companion object.
     */
    private var items: ArrayList<String> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater?,
                         container: ViewGroup?,
                         savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Paired with the unregister in onDestroyView, so the detach and attach done after
        // removing a card registers this fragment only once per view.
        EventBus.getDefault().register(this)
        // The cast throws if the host is not MainActivity; the catch only logs it, so the rest of
        // the screen still builds.
        try {
            (activity as MainActivity).checkChangeEmail()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        setTypefaces()
        profileLoaded()
        // Runs after the cached render, so the screen shows data before the profile request
        // returns.
        ProfilePresenterImpl(context, this).getProfile()
    }

    override fun setTypefaces() {
        val bold = TempDataStorage.typefaceBold

        title.setTypeface(bold)

        val semibold = TempDataStorage.typefaceSemibold

        usedOffers.setTypeface(semibold)
        savedMoney.setTypeface(semibold)
        qferMoney.setTypeface(semibold)
        version.setTypeface(semibold)
    }

    override fun setLabels() {
        loc = TempDataStorage.localization
        usedOffers.setText(loc?.localization?.get("offers.used"))
        savedMoney.setText(loc?.localization?.get("offers.economy"))
        qferMoney.setText(loc?.localization?.get("offers.qfer_money"))
        title.setText(loc?.localization?.get("tab.profile"))
        // Appends the literal version text after the localized label, separated by a space.
        version.setText(StringBuilder().append(loc?.localization?.get("version")).append(" ").append("7.8").toString())
        // initListView clears the list as well, so rows are rebuilt from scratch with the new
        // labels.
        items.clear()
        initListView()
    }

    /**
     * Show and hide transactions do not recreate the view, so the email check is repeated here as
     * well as in onViewCreated.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        try {
            (activity as MainActivity).checkChangeEmail()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onHiddenChanged(hidden)
    }

    /**
     * Reads only TempDataStorage, so it can be called again at any time to redraw; the fields
     * filled here come from the cache.
     */
    override fun profileLoaded() {
        user = TempDataStorage.user

        if (TempDataStorage.photoLink != null)
            // The avatar is skipped when there is no photo link, which leaves whatever the layout
            // shows.
            Picasso.with(activity)
                    .load(TempDataStorage.photoLink)
                    .placeholder(Helper.setRoundedImage(context as AppCompatActivity, R.drawable.ic_logo_placeholder_small, (context as AppCompatActivity).resources.getDimension(R.dimen.round_corner)))
                    .transform(RoundedTransformation(activity.resources.getDimension(R.dimen.round_corner).toInt(), 0))
                    .fit()
                    .into(profileAvatar)

        userName.text = StringBuilder().append(user?.name).append(" ").append(user?.surname).toString()
        userEmail.setText(user?.email)
        // TextView.setText(null) sets empty text, so a missing email, phone or birthday hides its
        // row instead of showing a blank one.
        userEmail.setVisibility(if (userEmail.getText().isEmpty()) View.GONE else View.VISIBLE)
        userPhone.setText(user?.phone)
        userPhone.setVisibility(if (userPhone.getText().isEmpty()) View.GONE else View.VISIBLE)
        try {
            // Turns a timestamp such as "1990-05-17T00:00:00" into "17.05.1990". A null or
            // differently shaped value makes parse throw, and the catch shows the raw string
            // instead.
            userBirthday.setText(SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).parse(user?.birthday)))
        } catch (e: Exception) {
            userBirthday.setText(user?.birthday)
        }
        userBirthday.setVisibility(if (userBirthday.getText().isEmpty()) View.GONE else View.VISIBLE)

        val loc = Locale.getDefault()
        // A Formatter appends every result to its StringBuilder, so each one is used for only a
        // single value; that is why the credit line below makes a new one.
        val formatter = Formatter(StringBuilder(), loc)
        countUsedOffers.setText(user?.totalOrders.toString())
        // Uses the device locale, so an economy of 12.5 shows as "12.50" or "12,50", followed by
        // the country's currency symbol.
        countSavedMoney.setText(StringBuilder().append(formatter.format("%.2f", user?.economy?.toFloat()).toString()).append(TempDataStorage.country?.currency?.symbol).toString())
        countQferMoney.setText(StringBuilder().append(Formatter(StringBuilder(), Locale.getDefault()).format("%.2f", user?.qferCredit?.toFloat()).toString()).append(TempDataStorage.country?.currency?.symbol).toString())

        initListView()
    }

    private fun initListView() {
        // Each row is added only if its localized title exists. Click handling goes by position,
        // so a missing title moves every later row onto the action of the row before it.
        items.clear()
        loc?.localization?.get("profile.history")?.let { items.add(it) }
        val formatter = Formatter(StringBuilder(), Locale.getDefault())
        loc?.localization?.get("profile.invite_friend")?.let {
            // The localized text is used as the format pattern, filled with the invite credit and
            // then the currency symbol; for example, with a pattern of "%s %s", 50 and "€" give
            // "50 €".
            items.add(formatter.format(it, TempDataStorage.country?.inviteCredit, TempDataStorage.country?.currency?.symbol).toString())
        }
        loc?.localization?.get("profile.promo_code")?.let { items.add(it) }
        loc?.localization?.get("profile.help")?.let { items.add(it) }
        loc?.localization?.get("profile.add_business")?.let { items.add(it) }

        // A null user counts as no saved card, so the remove-card row, position 5, is left out.
        if (user?.isCardSaved ?: false) {
            loc?.localization?.get("profile.remove.card")?.let { items.add(it) }
        }

        listView.setLayoutManager(LinearLayoutManager(context))

        val adapter = ProfileItemAdapter(items)
        adapter.setOnItemClickListener(object : ProfileItemAdapter.ClickListener {
            override fun onItemClick(position: Int, v: View) {
                when (position) {
                    HISTORY_ITEM -> {
                        Amplitude.getInstance().logEvent("Click_Profile_History_Button")

                        // Clears the global badge flag and hides the badge on the clicked row, so
                        // it stays hidden when the list is rebuilt.
                        TempDataStorage.isShowBadge = false
                        val view = v.findViewById(R.id.badge) as TextView?
                        view?.visibility = View.GONE

                        showFragment(HistoryFragment.newInstance())
                    }
                    INVITE_FRIENDS_ITEM -> {
                        showFragment(InviteFriendsFragment.newInstance())
                    }
                    SET_PROMO_CODE -> {
                        showFragment(PromoCodeFragment.newInstance())
                    }
                    HELP -> {
                        showFragment(HelpFragment.newInstance())
                    }
                    ADD_YOUR_BUSINESS ->   {
                        // The language loaded by Util is appended as the lang query parameter.
                        showFragment(WebViewFragment.newInstance("https://business.example/company/signup?lang="+Util.loadLanguage(activity), false))
                    }
                    REMOVE_CARD -> {
                        // The dialog cannot be dismissed by tapping outside it; only the two
                        // buttons close it.
                        AlertDialog.Builder(context)
                                .setMessage(TempDataStorage.localization?.localization?.get("profile.remove.card.alert.message"))
                                .setCancelable(false)
                                .setPositiveButton(TempDataStorage.localization?.localization?.get("profile.remove.card"), DialogInterface.OnClickListener { dialog, id ->
                                    apiService
                                            .removeCard()
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .doOnSubscribe { startLoading() }
                                            .doOnCompleted { stopLoading() }
                                            .unsubscribeOn(Schedulers.io())
                                            .subscribe(object : RetrofitSubscriber<Response<Base<String>>>() {
                                                // The loading indicator is stopped here as well as
                                                // in doOnCompleted, so it is cleared as soon as the
                                                // response arrives.
                                                override fun onNext(response: Response<Base<String>>) {
                                                    stopLoading()
                                                    // Only a body status of "1" counts as success; any
                                                    // other status or a missing body leaves the card and
                                                    // the list unchanged.
                                                    if ("1" == response.body()?.status) {
                                                        Amplitude.getInstance().logEvent("Removed_Card")
                                                        // Clearing the cached flag is what keeps the remove
                                                        // row out when initListView runs again during the
                                                        // re-attach.
                                                        TempDataStorage.user?.isCardSaved = false
                                                        // The re-attach is skipped if the fragment is no
                                                        // longer added; commitAllowingStateLoss lets it
                                                        // commit even after the activity has saved its
                                                        // state.
                                                        items.remove(loc?.localization?.get("profile.remove.card"))
                                                        // Re-attach the fragment so the list is rebuilt
                                                        if (isAdded) activity.supportFragmentManager.beginTransaction().detach(this@ProfileFragment).attach(this@ProfileFragment).commitAllowingStateLoss()
                                                    }
                                                }

                                                override fun onError(e: Throwable) {
                                                    stopLoading()
                                                    // An unknown host is shown as a connectivity alert
                                                    // whose retry button only closes the alert; it does
                                                    // not send the request again. Other errors go to
                                                    // RetrofitSubscriber's handling.
                                                    if (e is UnknownHostException) {
                                                        AlertDialog
                                                                .Builder(activity)
                                                                .setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
                                                                .setCancelable(false)
                                                                .setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry"), DialogInterface.OnClickListener { dialog, id ->
                                                                    dialog.dismiss()
                                                                }).show()
                                                    } else {
                                                        super.onError(e)
                                                    }
                                                }
                                            })
                                    // Closes the confirmation as soon as the request is
                                    // subscribed, without waiting for the result.
                                    dialog.dismiss()
                                })
                                .setNegativeButton(TempDataStorage.localization?.localization?.get("prompt_cancel"), DialogInterface.OnClickListener { dialog, id -> dialog.dismiss() })
                                .show()
                    }
                }
            }
        })
        // A new adapter and layout manager are set on every rebuild, replacing the earlier ones.
        listView.adapter = adapter
    }

    @OnClick(R.id.profileSettings)
    fun showProfileSettings() {
        showFragment(ProfileSettingFragment.newInstance())
    }

    /**
     * The new fragment takes this one's place in R.id.container. Back then returns here, and the
     * back-stack entry is named with fragment.tag, which is null for a fragment not yet added.
     */
    fun showFragment(fragment: Fragment) {
        activity.supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter_from_left, R.anim.enter_from_right)
                .replace(R.id.container, fragment)
                .addToBackStack(fragment.tag)
                .commit()
    }

    /**
     * Delivered on the main thread, so profileLoaded can update the views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserProfive(profile: UpdateUserProfile) {
        profileLoaded()
    }

    /**
     * Unregisters before the views go away, so an event cannot reach the fragment once its view
     * has been destroyed.
     */
    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    /**
     * Row positions as built by initListView: history, invite, promo code, help, add business,
     * then remove card.
     */
    companion object {
        const private val SET_PROMO_CODE: Int = 2
        const private val HELP: Int = 3
        const private val ADD_YOUR_BUSINESS: Int = 4
        const private val HISTORY_ITEM: Int = 0
        const private val INVITE_FRIENDS_ITEM: Int = 1
        const private val REMOVE_CARD: Int = 5

        fun newInstance(): ProfileFragment {
            return ProfileFragment()
        }
    }

}
