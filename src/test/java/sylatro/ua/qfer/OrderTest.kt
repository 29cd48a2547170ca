package sylatro.ua.qfer

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import sylatro.ua.qfer.AppTestSupport.dashboard
import sylatro.ua.qfer.AppTestSupport.freshProcess
import sylatro.ua.qfer.AppTestSupport.shows
import sylatro.ua.qfer.AppTestSupport.tap
import sylatro.ua.qfer.AppTestSupport.tapRow
import sylatro.ua.qfer.AppTestSupport.texts
import sylatro.ua.qfer.AppTestSupport.topFragment
import sylatro.ua.qfer.AppTestSupport.waitFor
import sylatro.ua.qfer.activity.MainActivity
import sylatro.ua.qfer.fragment.CheckoutFragment
import sylatro.ua.qfer.fragment.CodeFragment
import sylatro.ua.qfer.fragment.CreditCardFragment
import sylatro.ua.qfer.fragment.OrderBucketFragment
import sylatro.ua.qfer.fragment.OrderProgressFragment
import sylatro.ua.qfer.fragment.SearchFragment
import sylatro.ua.qfer.fragment.ThanksForOrderFragment
import sylatro.ua.qfer.fragment.YourOrderFragment

/** Ordering: the order screen, the basket, paying, the order's progress and its receipt. */
@RunWith(RobolectricTestRunner::class)
class OrderTest {

    @Before
    fun setUp() = freshProcess()

    /** The order screen of the company found by the query, for the order type of the row's button. */
    private fun orderScreen(main: MainActivity, query: String, name: String, button: Int): View {
        tap(main, R.id.searchLabel)
        shows(main, SearchFragment::class.java).findViewById<SearchView>(R.id.search).setQuery(query, true)
        tapRow(topFragment(main)!!.view!!.findViewById<RecyclerView>(R.id.searchResults), name, button)
        return shows(main, YourOrderFragment::class.java)
    }

    private fun basket(main: MainActivity, order: View): View {
        order.findViewById<View>(R.id.bottom_bar).performClick()
        val basket = shows(main, OrderBucketFragment::class.java)
        waitFor("the basket's items") { basket.findViewById<RecyclerView>(R.id.basketList).childCount > 0 }
        return basket
    }

    @Test
    fun payingWithQferMoneyPlacesTheOrderAndShowsItsProgressAndReceipt() {
        val main = dashboard("money@order.test")
        AppTestSupport.call("POST", "user/promo", "promo_code=WELCOME5")
        val order = orderScreen(main, "coffee", "Kafija Centrs", R.id.takeaway)
        tapRow(order.findViewById<RecyclerView>(R.id.offerList), "Morning coffee", R.id.buttonsContainer)
        waitFor("the total") { order.findViewById<TextView>(R.id.bottomBarMoney).text.toString() == "€2.00" }

        val basket = basket(main, order)
        AppTestSupport.idle()
        basket.findViewById<RadioButton>(R.id.paymentQfer).performClick()
        basket.findViewById<EditText>(R.id.yourPhone).setText("+37120000000")
        AppTestSupport.idle()
        basket.findViewById<View>(R.id.payButton).performClick()
        val progress = shows(main, OrderProgressFragment::class.java)
        waitFor("the badge") { main.findViewById<View>(R.id.badge).visibility == View.VISIBLE }
        waitFor("the pickup code") { texts(progress).any { it.matches(Regex("[A-Z0-9]{3,}")) } }
        main.onBackPressed()
        AppTestSupport.idle()
        assertTrue(topFragment(main) is OrderProgressFragment)

        progress.findViewById<View>(R.id.myOrder).performClick()
        val receipt = shows(main, CheckoutFragment::class.java)
        waitFor("the receipt") { texts(receipt).containsAll(listOf("Kafija Centrs", "Terbatas iela 5, Riga", "+37120000000", "Morning coffee", "2.00")) }
        val code = texts(progress).first { it.matches(Regex("[A-Z0-9]{3,}")) }
        assertTrue(texts(receipt).contains(code))
    }

    private fun pay(main: MainActivity, basket: View, byCard: Boolean) {
        AppTestSupport.idle()
        basket.findViewById<RadioButton>(if (byCard) R.id.paymentCard else R.id.paymentQfer).performClick()
        AppTestSupport.idle()
        basket.findViewById<View>(R.id.payButton).performClick()
    }

    @Test
    fun withoutEnoughQferMoneyTheServersAnswerShowsAndPayingCanBeTriedAgain() {
        val main = dashboard("poor@order.test")
        val order = orderScreen(main, "coffee", "Kafija Centrs", R.id.takeaway)
        tapRow(order.findViewById<RecyclerView>(R.id.offerList), "Morning coffee", R.id.buttonsContainer)
        val basket = basket(main, order)
        pay(main, basket, byCard = false)
        AppTestSupport.dialogWith("Checkout qfer money: 0.0").dismiss()
        assertTrue(!OrderBucketFragment.isNextView)
        // with money the same button pays
        AppTestSupport.call("POST", "user/promo", "promo_code=WELCOME5")
        pay(main, basket, byCard = false)
        shows(main, OrderProgressFragment::class.java)
    }

    @Test
    fun aCardPaymentGoesThroughTheCardFormAndIsNotPaidHere() {
        val main = dashboard("card@order.test")
        val order = orderScreen(main, "coffee", "Kafija Centrs", R.id.takeaway)
        tapRow(order.findViewById<RecyclerView>(R.id.offerList), "Morning coffee", R.id.buttonsContainer)
        pay(main, basket(main, order), byCard = true)
        val form = shows(main, CreditCardFragment::class.java)
        form.findViewById<EditText>(R.id.userNameSurname).setText("Anna Berzina")
        // typed a digit at a time
        "4111111111111111".forEach { form.findViewById<EditText>(R.id.cardNumber).append(it.toString()) }
        "1230".forEach { form.findViewById<EditText>(R.id.validDate).append(it.toString()) }
        form.findViewById<EditText>(R.id.CVC).setText("737")
        assertEquals("4111 1111 1111 1111", form.findViewById<EditText>(R.id.cardNumber).text.toString())
        assertEquals("12/30", form.findViewById<EditText>(R.id.validDate).text.toString())
        form.findViewById<View>(R.id.accept).performClick()
        // the billing stand-in never pays
        AppTestSupport.dialogWith("Payment was declined")
        assertTrue(topFragment(main) is CreditCardFragment)
    }

    @Test
    fun anOldStyleDineInOrderIsPlacedWithTheCashiersCode() {
        val main = dashboard("cashier@order.test")
        val order = orderScreen(main, "burger", "Burger Osta", R.id.dineIn)
        tapRow(order.findViewById<RecyclerView>(R.id.offerList), "Burger menu", R.id.buttonsContainer)
        pay(main, basket(main, order), byCard = false)
        val screen = shows(main, CodeFragment::class.java)
        waitFor("the items") { texts(screen).any { it.contains("Burger menu") } }
        val code = screen.findViewById<EditText>(R.id.code)
        code.setText("999")
        AppTestSupport.dialogWith("Enter code title: 999").dismiss()
        assertEquals("", code.text.toString())
        code.setText("331")
        shows(main, ThanksForOrderFragment::class.java)
    }
}
