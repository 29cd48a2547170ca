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
import sylatro.ua.qfer.AppTestSupport.signedIn
import sylatro.ua.qfer.AppTestSupport.texts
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

    private fun main(email: String): MainActivity {
        signedIn(email)
        Util.seveTutorial(RuntimeEnvironment.getApplication(), 1)
        val main = launch(MainActivity::class.java)
        waitFor("the dashboard") { topFragment(main) is sylatro.ua.qfer.fragment.DashboardFragment }
        return main
    }

    private fun tab(main: MainActivity, id: Int, type: Class<*>): View {
        main.findViewById<TextView>(id).performClick()
        waitFor(type.simpleName) { type.isInstance(topFragment(main)) && topFragment(main)!!.view != null }
        return topFragment(main)!!.view!!
    }

    /** Taps the profile row with the given label and waits for the screen it opens. */
    private fun openRow(main: MainActivity, label: String, type: Class<*>): View {
        val rows = tab(main, R.id.personItem, ProfileFragment::class.java).findViewById<android.support.v7.widget.RecyclerView>(R.id.listView)
        waitFor("the rows") { texts(rows).contains(label) }
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { texts(it).contains(label) }.performClick()
        waitFor(type.simpleName) { type.isInstance(topFragment(main)) && topFragment(main)!!.view != null }
        return topFragment(main)!!.view!!
    }

    @Test
    fun aKnownPromoCodeCreditsTheBalanceAndAnUnknownOneIsRefused() {
        val main = main("promo@profile.test")
        val promo = openRow(main, "Profile promo code", PromoCodeFragment::class.java)
        promo.findViewById<EditText>(R.id.promoEditText).setText("nothing")
        promo.findViewById<View>(R.id.buttonContainer).performClick()
        dialogWith("Unknown promo code").dismiss()

        promo.findViewById<EditText>(R.id.promoEditText).setText("welcome5")
        promo.findViewById<View>(R.id.buttonContainer).performClick()
        val done = dialogWith("Promo title: +5.0") as android.app.AlertDialog
        done.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the profile again") { topFragment(main) is ProfileFragment }
        waitFor("the credit") { TempDataStorage.user?.qferCredit == 5.0 }
    }

    @Test
    fun theSupportTabOpensTheChatForTheSignedInUser() {
        val main = main("chat@profile.test")
        val chat = tab(main, R.id.dialogItem, ChatFragment::class.java)
        val button = chat.findViewById<View>(R.id.buttonContainer)
        waitFor("the chat enabled") { button.isEnabled && TempDataStorage.user != null }
        button.performClick()
        assertTrue(Intercom.client().isMessengerVisible)
        assertEquals("chat@profile.test", Intercom.client().registration.email)
        assertTrue(Util.loadLastShowChat(main)!! > System.currentTimeMillis())
    }

    @Test
    fun helpWritesToSupportAndOpensTheTerms() {
        val main = main("help@profile.test")
        openRow(main, "Profile help", sylatro.ua.qfer.fragment.HelpFragment::class.java)
        val application = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication())
        application.clearNextStartedActivities()
        topFragment(main)!!.view!!.findViewById<View>(R.id.feedback).performClick()
        val mail = application.nextStartedActivity.let { it.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT) ?: it }
        assertEquals("support@qfer.example", mail.getStringArrayExtra(android.content.Intent.EXTRA_EMAIL)!!.single())

        AppTestSupport.idle()
        topFragment(main)!!.view!!.findViewById<View>(R.id.terms).performClick()
        waitFor("the terms") { topFragment(main) is sylatro.ua.qfer.fragment.WebViewFragment }
        assertEquals(AppTestSupport.server.baseUrl() + "user/terms?language=en", topFragment(main)!!.arguments!!.getString("link"))
    }

    @Test
    fun theCashbackTabInvitesByTextWithTheReferralCode() {
        val main = main("invite@profile.test")
        val invite = tab(main, R.id.giftItem, sylatro.ua.qfer.fragment.InviteFriendsFragment::class.java)
        waitFor("the referral code") { TempDataStorage.user != null && texts(invite).contains(TempDataStorage.user!!.referralCode) }
        val application = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication())
        application.clearNextStartedActivities()
        invite.findViewById<View>(R.id.smsShare).performClick()
        val sent = application.nextStartedActivity.let { it.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT) ?: it }
        assertEquals("Use my code " + TempDataStorage.user!!.referralCode!!.toUpperCase() + " and get 5 €: https://applink.example",
                sent.getStringExtra(android.content.Intent.EXTRA_TEXT))
    }
}
