/*
 * Robolectric tests for the profile area of the main screen. setUp runs freshProcess before each
 * test, and each test gets its MainActivity from AppTestSupport.dashboard for its own email
 * address. Each test then switches bottom tabs or profile rows and checks views, dialogs, toasts,
 * started intents and the shared TempDataStorage.user. The helpers tab and openRow click first and
 * then poll with waitFor until the expected fragment is on top, so that later findViewById calls
 * see its inflated layout. Requests go to AppTestSupport.server, whose refused list is used to
 * make the Intercom status request fail.
 */
package sylatro.ua.qfer

import android.view.View
import android.widget.EditText
import android.widget.TextView

import io.intercom.android.sdk.Intercom

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import sylatro.ua.qfer.AppTestSupport.dialogWith
import sylatro.ua.qfer.AppTestSupport.freshProcess
import sylatro.ua.qfer.AppTestSupport.launch
import sylatro.ua.qfer.AppTestSupport.shows
import sylatro.ua.qfer.AppTestSupport.signedIn
import sylatro.ua.qfer.AppTestSupport.texts
import sylatro.ua.qfer.AppTestSupport.tap
import sylatro.ua.qfer.AppTestSupport.topFragment
import sylatro.ua.qfer.AppTestSupport.waitFor
import sylatro.ua.qfer.activity.MainActivity
import sylatro.ua.qfer.fragment.ChatFragment
import sylatro.ua.qfer.fragment.PromoCodeFragment
import sylatro.ua.qfer.fragment.ProfileFragment
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.utils.Util

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    @Before
    fun setUp() = freshProcess()

    /**
     * Each test passes its own address. The chat test later reads that address back from the
     * Intercom registration.
     */
    private fun main(email: String): MainActivity = AppTestSupport.dashboard(email)

    /**
     * Clicks the bottom-bar item, then polls until the top fragment has the given class and
     * already has a view. Checking the class alone could pass before the view exists, and the !!
     * on view would then throw.
     */
    private fun tab(main: MainActivity, id: Int, type: Class<*>): View {
        main.findViewById<TextView>(id).performClick()
        waitFor(type.simpleName) { type.isInstance(topFragment(main)) && topFragment(main)!!.view != null }
        return topFragment(main)!!.view!!
    }

    /** Taps the profile row with the given label and waits for the screen it opens. */
    private fun openRow(main: MainActivity, label: String, type: Class<*>): View {
        // The rows are read from ProfileFragment's RecyclerView, so the profile tab is opened
        // first. A row is found by matching the label against each child's texts, not by position.
        val rows = tab(main, R.id.personItem, ProfileFragment::class.java).findViewById<android.support.v7.widget.RecyclerView>(R.id.listView)
        // Only children that are currently laid out are searched. A label that is not on screen
        // would make first throw NoSuchElementException.
        waitFor("the rows") { texts(rows).contains(label) }
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { texts(it).contains(label) }.performClick()
        waitFor(type.simpleName) { type.isInstance(topFragment(main)) && topFragment(main)!!.view != null }
        return topFragment(main)!!.view!!
    }

    @Test
    fun aKnownPromoCodeCreditsTheBalanceAndAnUnknownOneIsRefused() {
        // The unknown code goes first. Its refusal dialog is dismissed so that the next send can
        // show a dialog of its own.
        val main = main("promo@profile.test")
        val promo = openRow(main, "Profile promo code", PromoCodeFragment::class.java)
        promo.findViewById<EditText>(R.id.promoEditText).setText("nothing")
        tap(promo.findViewById(R.id.send))
        dialogWith("Unknown promo code").dismiss()

        // The lower-case welcome5 is accepted. Its dialog text shows the credited +5.0, and its
        // positive button leads back to ProfileFragment.
        promo.findViewById<EditText>(R.id.promoEditText).setText("welcome5")
        tap(promo.findViewById(R.id.send))
        // The cast to the framework AlertDialog is needed for getButton.
        val done = dialogWith("Promo title: +5.0") as android.app.AlertDialog
        done.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the profile again") { topFragment(main) is ProfileFragment }
        // 5.0 is exactly representable as a Double, so comparing with == is reliable here.
        waitFor("the credit") { TempDataStorage.user?.qferCredit == 5.0 }
    }

    @Test
    fun theSupportTabOpensTheChatForTheSignedInUser() {
        val main = main("chat@profile.test")
        val chat = tab(main, R.id.dialogItem, ChatFragment::class.java)
        val button = chat.findViewById<View>(R.id.buttonContainer)
        // The click waits for an enabled button and a loaded user, because the registration
        // asserted below is read from that user.
        waitFor("the chat enabled") { button.isEnabled && TempDataStorage.user != null }
        button.performClick()
        assertTrue(Intercom.client().isMessengerVisible)
        assertEquals("chat@profile.test", Intercom.client().registration.email)
        // The saved last-show time must be later than now, so the click stores a future time and
        // not the moment of the click.
        assertTrue(Util.loadLastShowChat(main)!! > System.currentTimeMillis())

        // a user without an email chats under the id alone
        TempDataStorage.user!!.email = null
        // idle runs the work pending on the main looper before the second click.
        AppTestSupport.idle()
        button.performClick()
        assertEquals(TempDataStorage.user!!.id, Intercom.client().registration.userId)

        // a failed status request leaves the spinner for the button
        AppTestSupport.server.refused.add("GET user/intercom/status")
        AppTestSupport.idle()
        // The chat tab is left for the map and opened again, so that ChatFragment is built anew
        // and sends the status request that now fails.
        tab(main, R.id.mapItem, sylatro.ua.qfer.fragment.MapFragment::class.java)
        AppTestSupport.idle()
        val again = tab(main, R.id.dialogItem, ChatFragment::class.java)
        // Even with the request failing, the progress bar must end GONE. The failure is reported
        // in the latest toast.
        waitFor("the spinner gone") { again.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        assertEquals("Service unavailable", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun helpWritesToSupportAndOpensTheTerms() {
        val main = main("help@profile.test")
        openRow(main, "Profile help", sylatro.ua.qfer.fragment.HelpFragment::class.java)
        // The shadow application records started activities. Clearing it first makes
        // nextStartedActivity the one started by the feedback click.
        val application = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication())
        application.clearNextStartedActivities()
        assertEquals("Feedback", topFragment(main)!!.view!!.findViewById<TextView>(R.id.feedback).text.toString())
        topFragment(main)!!.view!!.findViewById<View>(R.id.feedback).performClick()
        // If the mail intent is wrapped in a chooser, EXTRA_INTENT unwraps it; a direct intent is
        // used as it is.
        val mail = application.nextStartedActivity.let { it.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT) ?: it }
        // single() also requires exactly one recipient address.
        assertEquals("support@qfer.example", mail.getStringArrayExtra(android.content.Intent.EXTRA_EMAIL)!!.single())

        AppTestSupport.idle()
        topFragment(main)!!.view!!.findViewById<View>(R.id.terms).performClick()
        waitFor("the terms") { topFragment(main) is sylatro.ua.qfer.fragment.WebViewFragment }
        // WebViewFragment gets its page from the "link" argument. The URL is built on the test
        // server's baseUrl, not on a fixed host.
        assertEquals(AppTestSupport.server.baseUrl() + "user/terms?language=en", topFragment(main)!!.arguments!!.getString("link"))
    }

    @Test
    fun theCashbackTabInvitesByTextWithTheReferralCode() {
        val main = main("invite@profile.test")
        val invite = tab(main, R.id.giftItem, sylatro.ua.qfer.fragment.InviteFriendsFragment::class.java)
        // The referral code can only be matched once the user is loaded, so the wait checks both
        // conditions.
        waitFor("the referral code") { TempDataStorage.user != null && texts(invite).contains(TempDataStorage.user!!.referralCode) }
        val application = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication())
        application.clearNextStartedActivities()
        invite.findViewById<View>(R.id.smsShare).performClick()
        val sent = application.nextStartedActivity.let { it.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT) ?: it }
        // The text upper-cases the stored referral code: a code abc12 would be sent as ABC12.
        assertEquals("Use my code " + TempDataStorage.user!!.referralCode!!.toUpperCase() + " and get 5 €: https://applink.example",
                sent.getStringExtra(android.content.Intent.EXTRA_TEXT))
    }

    @Test
    fun theProfileShowsTheUserAndItsRows() {
        val main = main("rows@profile.test")
        val profile = tab(main, R.id.personItem, ProfileFragment::class.java)
        // The header joins the first name and surname into one text and also shows the account's
        // email.
        waitFor("the user") { texts(profile).containsAll(listOf("Anna Berzina", "rows@profile.test")) }
        val rows = profile.findViewById<android.support.v7.widget.RecyclerView>(R.id.listView)
        waitFor("the rows") { texts(rows).containsAll(listOf("Profile history", "Profile promo code", "Profile help")) }
        // Scrolling by 5000 pixels brings the last rows into layout. texts only sees rows that are
        // currently children of the RecyclerView.
        rows.scrollBy(0, 5000)
        waitFor("the last row") { texts(rows).contains("Profile add business") }
        // no saved card, no row to remove it
        assertTrue(texts(rows).none { it == "Profile remove card" })
    }

    @Test
    fun settingsSaveTheChangesAndTheProfileFollows() {
        val main = main("settings@profile.test")
        tap(tab(main, R.id.personItem, ProfileFragment::class.java).findViewById(R.id.settings))
        val form = shows(main, sylatro.ua.qfer.fragment.ProfileSettingFragment::class.java)
        val name = form.findViewById<EditText>(R.id.nameEditText)
        // The form is filled from the user after it appears, so the test waits for the first name.
        waitFor("the user's data") { name.text.toString() == "Anna" }
        val save = form.findViewById<View>(R.id.buttonContainer)
        // Save stays disabled until a field differs from the loaded data. Typing Anete enables it.
        assertTrue(!save.isEnabled)
        name.setText("Anete")
        assertTrue(save.isEnabled)
        AppTestSupport.idle()
        form.findViewById<View>(R.id.birthdayEditText).performClick()
        // The birthday field opens a DatePickerDialog. ShadowDialog returns the dialog shown most
        // recently.
        val picker = org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.DatePickerDialog
        // DatePicker months count from zero, so (1990, 4, 7) is 7 May 1990. It shows as
        // 07.05.1990, in day.month.year order.
        picker.updateDate(1990, 4, 7)
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        AppTestSupport.idle()
        assertEquals("07.05.1990", form.findViewById<EditText>(R.id.birthdayEditText).text.toString())
        AppTestSupport.idle()
        save.performClick()
        waitFor("the saved name") { TempDataStorage.user?.name == "Anete" }
        // Popping the back stack returns to the profile. The profile must show the new full name
        // and the birthday in the same format.
        main.supportFragmentManager.popBackStack()
        waitFor("the profile with it") { texts(shows(main, ProfileFragment::class.java)).containsAll(listOf("Anete Berzina", "07.05.1990")) }

        // a birthday kept in another form shows as it is and is left out of a later save
        TempDataStorage.user!!.birthday = "1990-05-07"
        AppTestSupport.idle()
        tap(shows(main, ProfileFragment::class.java).findViewById(R.id.settings))
        val again = shows(main, sylatro.ua.qfer.fragment.ProfileSettingFragment::class.java)
        assertEquals("1990-05-07", again.findViewById<EditText>(R.id.birthdayEditText).text.toString())
        again.findViewById<EditText>(R.id.nameEditText).setText("Anna")
        AppTestSupport.idle()
        again.findViewById<View>(R.id.buttonContainer).performClick()
        waitFor("the name saved again") { TempDataStorage.user?.name == "Anna" }
    }

    @Test
    fun anotherLanguageReloadsEveryText() {
        val main = main("language@profile.test")
        tap(tab(main, R.id.personItem, ProfileFragment::class.java).findViewById(R.id.settings))
        shows(main, sylatro.ua.qfer.fragment.ProfileSettingFragment::class.java).findViewById<View>(R.id.language_container).performClick()
        val chooser = shows(main, sylatro.ua.qfer.fragment.ChooseLanguageFragment::class.java)
        val list = chooser.findViewById<android.widget.ListView>(R.id.langList)
        // The elvis operator binds tighter than >=, so an adapter not yet set counts as 0 items
        // and the wait goes on.
        waitFor("the languages") { list.adapter?.count ?: 0 >= 2 }
        // The position is found by the Language item's code rather than by a fixed index, so the
        // order of the list does not matter.
        val latvian = (0 until list.adapter.count).first { (list.adapter.getItem(it) as sylatro.ua.qfer.response.Language).code == "lv" }
        list.performItemClick(null, latvian, 0)
        // Latvian texts here begin with "LV ", so any such text on the window shows that the
        // screen was reloaded.
        waitFor("the texts in Latvian") { texts(main.window.decorView).any { it.startsWith("LV ") } }
        assertEquals("lv", Util.loadLanguage(main))
    }

    @Test
    fun historyShowsPurchasesAndEarnings() {
        val main = main("history@profile.test")
        // WELCOME5 is redeemed directly through the server API before history opens, so that there
        // is an earning to list.
        AppTestSupport.call("POST", "user/promo", "promo_code=WELCOME5")
        val history = openRow(main, "Profile history", sylatro.ua.qfer.fragment.HistoryFragment::class.java)
        val tabs = history.findViewById<android.support.design.widget.TabLayout>(R.id.tabLayout)
        assertEquals(2, tabs.tabCount)
        // Page index 1 is the second of the two tabs, the one expected to show the earned credit.
        history.findViewById<android.support.v4.view.ViewPager>(R.id.viewPager).currentItem = 1
        // The amount may be formatted with one or two decimals, so either "5.0" or "5.00" passes.
        waitFor("the earned credit") { texts(history).any { it.contains("5.0") || it.contains("5.00") } }
        // the welcome block ends the list with the day the user registered
        waitFor("the registration date") { texts(history).any { it.matches(Regex("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d")) } }
    }

    @Test
    fun theCashbackTabOpensEarnSpendAndHistory() {
        val main = main("earn@profile.test")
        tab(main, R.id.giftItem, sylatro.ua.qfer.fragment.InviteFriendsFragment::class.java)
        // Each of earn, spend and history must open its own screen. After each, the back stack is
        // popped and InviteFriendsFragment is looked up again with shows.
        for ((id, screen) in listOf(R.id.earn to sylatro.ua.qfer.fragment.EarnMoneyFragment::class.java,
                R.id.spend to sylatro.ua.qfer.fragment.SpendQferMoneyFragment::class.java,
                R.id.history to sylatro.ua.qfer.fragment.HistoryFragment::class.java)) {
            AppTestSupport.idle()
            shows(main, sylatro.ua.qfer.fragment.InviteFriendsFragment::class.java).findViewById<View>(id).performClick()
            shows(main, screen)
            main.supportFragmentManager.popBackStack()
        }
        AppTestSupport.idle()
        val application = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication())
        application.clearNextStartedActivities()
        shows(main, sylatro.ua.qfer.fragment.InviteFriendsFragment::class.java).findViewById<View>(R.id.emailShare).performClick()
        val mail = application.nextStartedActivity.let { it.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT) ?: it }
        assertEquals("Get 5 €", mail.getStringExtra(android.content.Intent.EXTRA_SUBJECT))
        AppTestSupport.idle()
        // checkActivities(true) makes startActivity throw for intents that no activity resolves.
        // Only the store URL registered below can open.
        application.checkActivities(true)
        val store = "https://play.google.com/store/apps/details?id=com.facebook.orca"
        // A made-up browser entry is registered for the ACTION_VIEW intent of the store URL, so
        // that this fallback resolves.
        val browser = android.content.pm.ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().packageManager)
                .addResolveInfoForIntent(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(store)), browser)
        shows(main, sylatro.ua.qfer.fragment.InviteFriendsFragment::class.java).findViewById<View>(R.id.messengerShare).performClick()
        // without Messenger, its store page
        assertEquals(store, application.nextStartedActivity.dataString)
    }
}
