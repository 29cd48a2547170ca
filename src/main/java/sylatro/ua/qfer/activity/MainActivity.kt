/*
 * Hosts the app's main screen: a five-tab bottom bar whose taps swap root fragments into the
 * container, plus a badge and an email banner. On creation it either opens the first-run
 * PreOrderFragment or clicks the restaurants tab. It reports the app launch to the server and may
 * block use with an update dialog. EventBus events can reopen the dashboard or show the badge.
 * Shared values such as texts, fonts, user and flags come from the static TempDataStorage, which
 * onCreate also points at this activity. onBackPressed decides per top fragment whether back
 * clears the stack, pops twice or is ignored.
 */
package sylatro.ua.qfer.activity

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.FragmentManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.app.AlertDialog
import android.telephony.TelephonyManager
import android.view.View

import butterknife.ButterKnife
import butterknife.OnClick

import com.amplitude.api.Amplitude
import com.onesignal.OneSignal

import java.util.Locale

import sylatro.ua.qfer.R
import sylatro.ua.qfer.event.ShowBadge
import sylatro.ua.qfer.event.ShowDashboard
import sylatro.ua.qfer.fragment.ChatFragment
import sylatro.ua.qfer.fragment.ChooseLocationFragment
import sylatro.ua.qfer.fragment.CreditCardFragment
import sylatro.ua.qfer.fragment.DashboardFragment
import sylatro.ua.qfer.fragment.DiscoverWhatIsNearbyFragment
import sylatro.ua.qfer.fragment.EarnMoneyTutorialFragment
import sylatro.ua.qfer.fragment.InviteFriendsFragment
import sylatro.ua.qfer.fragment.InviteFriendsTutorialFragment
import sylatro.ua.qfer.fragment.MapFragment
import sylatro.ua.qfer.fragment.OrderProgressFragment
import sylatro.ua.qfer.fragment.PreOrderFragment
import sylatro.ua.qfer.fragment.ProfileFragment
import sylatro.ua.qfer.fragment.ProfileSettingFragment
import sylatro.ua.qfer.fragment.ThanksForOrderFragment
import sylatro.ua.qfer.network.RetrofitConfig
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.response.Base
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.utils.Util

import kotlinx.android.synthetic.main.activity_main.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.Subscription

class MainActivity : AppCompatActivity(){

    /**
     * Filled only by the init block from TempDataStorage.customCoordinates; a missing latitude or
     * longitude leaves that field at Location's default of 0.0.
     */
    private val myLocation = Location("myLocation")
    /**
     * One MapFragment instance is created per activity and passed to replace on every map-tab tap,
     * so later taps show this same object again rather than a fresh one.
     */
    private val mapFragment = MapFragment.newInstance()
    /**
     * Kept so onDestroy can cancel the launch request if it is still running.
     */
    private var openAppSubscription: Subscription? = null

    /**
     * Runs during construction, before onCreate, so it sees whatever coordinates TempDataStorage
     * holds at that moment. Each axis is copied only when both the coordinates object and that
     * component are non-null.
     */
    init {
       TempDataStorage.customCoordinates?.apply {
           latitude?.apply {
               myLocation.latitude = toDouble()
           }
       }
        TempDataStorage.customCoordinates?.apply {
            longitude?.apply {
                myLocation.longitude = toDouble()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Set before any fragment is created, so code that reads TempDataStorage.context gets this
        // activity.
        TempDataStorage.context = this
        ButterKnife.bind(this)

        // A stored value of 0 opens PreOrderFragment over the whole content area
        // (android.R.id.content, not the tab container). Any other value, such as the 1 written by
        // showDashBoard, goes straight to the restaurants tab through its click handler.
        if (Util.loadTutrial(this) == 0L){
            val fragment = PreOrderFragment.newInstance()
            supportFragmentManager.beginTransaction().replace(android.R.id.content,fragment)
                .addToBackStack(fragment.tag).commit()
        }else{
            // performClick goes through clickToItemMenu, so the tab is highlighted and
            // DashboardFragment is loaded the same way as a user tap.
            burgerItem.performClick()
        }

        // Registered after the first transaction; onDestroy is the matching unregister.
        EventBus.getDefault().register(this)

        try {
            OneSignal.clearOneSignalNotifications()
        }catch (e: Exception){
            e.printStackTrace()
        }


        // Restores the badge state stored by showBadge, since a recreated activity's views start
        // from the layout default.
        if (TempDataStorage.isShowBadge){
           badge.visibility = View.VISIBLE
        }else{
            badge.visibility = View.GONE
        }


        // Placed after setContentView, because the response handler may build a dialog on this
        // activity.
        openApp()

        burgerItem.text = TempDataStorage.localization?.localization?.get("tab.restaurants")
        burgerItem.typeface = TempDataStorage.typefaceSemibold
        mapItem.text = TempDataStorage.localization?.localization?.get("tab.map")
        mapItem.typeface = TempDataStorage.typefaceSemibold
        dialogItem.text = TempDataStorage.localization?.localization?.get("tab.support")
        dialogItem.typeface = TempDataStorage.typefaceSemibold
        giftItem.text = TempDataStorage.localization?.localization?.get("tab.cashback")
        giftItem.typeface = TempDataStorage.typefaceSemibold
        personItem.text = TempDataStorage.localization?.localization?.get("tab.profile")
        personItem.typeface = TempDataStorage.typefaceSemibold
    }

    /**
     * Callable from any thread because the view changes are posted with runOnUiThread. The banner
     * appears only when emailConfirmed is exactly false; a null user or null flag leaves it as it
     * was. Nothing here hides it again; hideChangeEmail does that.
     */
    fun checkChangeEmail(){
        runOnUiThread {
            if (TempDataStorage.user?.emailConfirmed == false){
                changeEmailLabel.text =TempDataStorage.localization?.localization?.get("error.verify_email")
                changeEmailButton.text =TempDataStorage.localization?.localization?.get("pay.tabbar.change.email.button")

                val typeface = TempDataStorage.typefaceRubikMedium
                changeEmailLabel.typeface = typeface
                changeEmailButton.typeface = typeface

                changeEmail.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Overriding the configuration here, before resources are first used, fixes fontScale at 1 so
     * the system font-size setting does not resize the layout. Any exception from applying it is
     * printed and the normal configuration stays.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase)

        try {
            val configuration = Configuration()
            configuration.fontScale = 1F
            configuration.setLocale(Locale.getDefault())
            applyOverrideConfiguration(configuration)
        }catch (e: Exception){
            e.printStackTrace()
        }
    }


    fun hideChangeEmail(){
        changeEmail.visibility = View.GONE
    }

    override fun onBackPressed() {
        // last() throws on an empty list, so every type check below sits behind this test.
        if (supportFragmentManager.fragments.isNotEmpty()){

            // Tab root screens and tutorials clear the whole back stack
            when (supportFragmentManager.fragments.last()) {
                is EarnMoneyTutorialFragment, is InviteFriendsTutorialFragment, is DiscoverWhatIsNearbyFragment,
                is PreOrderFragment, is DashboardFragment, is MapFragment, is InviteFriendsFragment,
                is ChatFragment, is ProfileFragment -> {
                    // The whole back stack is cleared before the default handling, so back from a
                    // tab root or tutorial does not return to a screen opened earlier.
                    supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    super.onBackPressed()
                    return
                }
            }

            if (supportFragmentManager.fragments.last() is ChooseLocationFragment){
                // Back is swallowed whenever ChooseLocationFragment.isNotFoundHere is true.
                if (ChooseLocationFragment.isNotFoundHere){
                    return
                }
            }

            // Two entries are popped, so back from the thanks screen also skips the screen
            // directly below it. With a stack of A, B, Thanks, back lands on A.
            if (supportFragmentManager.fragments.last() is ThanksForOrderFragment){
                supportFragmentManager.popBackStack()
                supportFragmentManager.popBackStack()
                return
            }

            // Back does nothing while OrderProgressFragment or CreditCardFragment is on top.
            if (supportFragmentManager.fragments.last() is OrderProgressFragment){
                return
            }

            if (supportFragmentManager.fragments.last() is CreditCardFragment){
                return
            }

            super.onBackPressed()
            return
        }


        // With no fragments attached, the stack is cleared and the default back behaviour runs.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        super.onBackPressed()
    }



    /**
     * Sends ANDROID_ID, the fixed platform string "ANDROID", the app version and the SIM operator
     * name. The request runs on the io scheduler and the response is handled on the main thread,
     * so onNext can show a dialog directly.
     */
    private fun openApp(){
        val manager = this.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        openAppSubscription = RetrofitConfig(this).adapter.openApp(
            Settings.Secure.getString(this.contentResolver,
                Settings.Secure.ANDROID_ID),"ANDROID",Util.getAppVersion(this),manager.simOperatorName)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .unsubscribeOn(Schedulers.io())
            .subscribe(object : RetrofitSubscriber<Base<String>>(){
                override fun onNext(response: Base<String>) {

                    // The dialog cannot be cancelled and has only one button, which opens
                    // updateLink through ACTION_VIEW. When updateRequired is false, the response
                    // is ignored.
                    if (response.updateRequired){
                        AlertDialog.Builder(this@MainActivity)
                            .setTitle(TempDataStorage.localization?.localization?.get("alert_update_title")) // заголовок
                            .setMessage(TempDataStorage.localization?.localization?.get("alert_update_text")) // сообщение
                            .setCancelable(false)
                            .setPositiveButton(TempDataStorage.localization?.localization?.get("alert_update_ok"),
                                DialogInterface.OnClickListener { di, i ->
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.data = Uri.parse(response.updateLink)
                                    startActivity(intent)
                                    di.dismiss()
                                })
                            .show()
                    }

                }
            })
    }


    /**
     * One handler serves all five tabs. The bar is first reset to its inactive look, then the
     * tapped tab is tinted active. When the tapped tab's fragment is already on top, the handler
     * returns after tinting, so the screen is not rebuilt. Otherwise the back stack is cleared and
     * the tab's root fragment replaces the container contents.
     */
    @OnClick(R.id.burgerItem,R.id.mapItem,R.id.dialogItem,R.id.giftItem,R.id.personItem)
    fun clickToItemMenu(v: View){

        // The handler runs on the UI thread, so runOnUiThread runs this reset at once. The reset
        // therefore happens before the active tint below and does not overwrite it.
        runOnUiThread {
            defaultMenuState()
        }

            try {
                when(v.id){
                    burgerItem.id ->{
                        Amplitude.getInstance().logEvent("Tab_Dashboard_Clicked")
                        burgerItem.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_burger_active,0,0)
                        burgerItem.setTextColor(Color.parseColor("#6C36B3"))

                        if (supportFragmentManager.fragments.isNotEmpty()){
                            if (supportFragmentManager.fragments.last() is DashboardFragment){
                                // This return leaves the whole method, not only the when branch.
                                return
                            }
                        }

                        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                        val fragment = DashboardFragment.newInstance()
                        supportFragmentManager.beginTransaction().replace(R.id.container,fragment)
                            .addToBackStack(fragment.tag).commit()
                    }
                    mapItem.id ->{
                        Amplitude.getInstance().logEvent("Tab_Map_Clicked")
                        mapItem.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_map_active,0,0)
                        mapItem.setTextColor(Color.parseColor("#6C36B3"))
                        if (supportFragmentManager.fragments.isNotEmpty()){
                            if (supportFragmentManager.fragments.last() is MapFragment){
                                return
                            }
                        }

                        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                        supportFragmentManager.beginTransaction().replace(R.id.container,mapFragment)
                            .addToBackStack(mapFragment.tag).commit()
                    }
                    // The support and cashback tabs do not check the top fragment, so tapping them
                    // again always builds a new instance. The support tab also logs no Amplitude
                    // event.
                    dialogItem.id ->{
                        dialogItem.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_dialog_active,0,0)
                        dialogItem.setTextColor(Color.parseColor("#6C36B3"))
                        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                        val fragment = ChatFragment.newInstance()
                        supportFragmentManager.beginTransaction().replace(R.id.container,fragment)
                            .addToBackStack(fragment.tag).commit()
                    }
                    giftItem.id ->{
                        Amplitude.getInstance().logEvent("Tab_Invite_Clicked")
                        giftItem.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_gift_active,0,0)
                        giftItem.setTextColor(Color.parseColor("#6C36B3"))
                        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

                        // The false argument is passed to InviteFriendsFragment.newInstance. Its
                        // meaning is defined in that fragment.
                        val fragment = InviteFriendsFragment.newInstance(false)
                        supportFragmentManager.beginTransaction().replace(R.id.container,fragment)
                            .addToBackStack(fragment.tag).commit()
                    }
                    personItem.id ->{

                        Amplitude.getInstance().logEvent("Tab_Profile_Clicked")

                        // Only the view is hidden here; TempDataStorage.isShowBadge is left
                        // unchanged.
                        badge.visibility = View.GONE
                        personItem.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_person_active,0,0)
                        personItem.setTextColor(Color.parseColor("#6C36B3"))
                        if (supportFragmentManager.fragments.isNotEmpty()){
                            if (supportFragmentManager.fragments.last() is ProfileFragment){
                                return
                            }
                        }

                        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                        val fragment = ProfileFragment.newInstance()
                        supportFragmentManager.beginTransaction().replace(R.id.container,fragment)
                            .addToBackStack(fragment.tag).commit()
                    }
                }
            }catch (e: Exception){
                e.printStackTrace()
            }

    }

    /**
     * Sets all five tabs to their inactive icon and grey text. Callers then activate one tab.
     */
    private fun defaultMenuState(){
        burgerItem.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_burger,0,0)
        burgerItem.setTextColor(Color.parseColor("#DEDEDE"))

        mapItem.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_map,0,0)
        mapItem.setTextColor(Color.parseColor("#DEDEDE"))

        dialogItem.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_dialog,0,0)
        dialogItem.setTextColor(Color.parseColor("#DEDEDE"))

        giftItem.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_gift,0,0)
        giftItem.setTextColor(Color.parseColor("#DEDEDE"))

        personItem.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_person,0,0)
        personItem.setTextColor(Color.parseColor("#DEDEDE"))
    }

    /**
     * The MAIN thread mode delivers the event on the UI thread, so the view can be changed
     * directly. The flag is also stored so onCreate can restore the badge.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun showBadge(showBadge: ShowBadge){
        TempDataStorage.isShowBadge = true
        badge.visibility = View.VISIBLE
    }


    /**
     * Writes 1 as the tutorial value, so later launches skip the PreOrderFragment branch in
     * onCreate. It then repeats the restaurants-tab steps but does not reset the other tabs' look.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun showDashBoard(showDashboard: ShowDashboard){
        Util.seveTutorial(this, 1)
        burgerItem.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_burger_active,0,0)
        burgerItem.setTextColor(Color.parseColor("#6C36B3"))

        if (supportFragmentManager.fragments.isNotEmpty()){
            if (supportFragmentManager.fragments.last() is DashboardFragment){
                return
            }
        }

        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        val fragment = DashboardFragment.newInstance()
        supportFragmentManager.beginTransaction().replace(R.id.container,fragment)
            .addToBackStack(fragment.tag).commit()
    }


    /**
     * The settings screen is added on top of the current back stack without clearing it, so back
     * returns to the previous screen. The email banner stays visible here.
     */
    @OnClick(R.id.changeEmailButton)
    fun changeEmailButton(){
        val fragment = ProfileSettingFragment.newInstance()
        supportFragmentManager.beginTransaction().replace(R.id.container,fragment)
            .addToBackStack(fragment.tag).commit()
    }


    override fun onStop() {
        // Writes 0 for the last location ask each time the activity stops.
        Util.saveLastLocationAsk(this,0L)
        super.onStop()
    }

    override fun onDestroy() {
        // Unregistering stops EventBus from holding this destroyed activity. Cancelling the
        // request stops onNext from building a dialog on a finished activity.
        EventBus.getDefault().unregister(this)
        openAppSubscription?.unsubscribe()
        super.onDestroy()
    }
}
