/*
 * Walks orders from search to receipt. orderScreen and basket bring up a company's order screen
 * and its basket, pay picks a payment method and presses pay, and coffeeByCard fills in the card
 * form. The tests then check the screens, dialogs and TempDataStorage state that follow. Several
 * tests first give the user money through a promo call. Server switches such as pageSize,
 * timeOfDay, clockAhead, cardPaymentsPaid and a price are set around the steps that need them.
 * Timing relies on waitFor, main-looper idling and real-time sleeps, and the countdown test moves
 * server time and looper time separately.
 */
package sylatro.ua.qfer

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import qfer.server.ReplacementServer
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
import sylatro.ua.qfer.fragment.LocationsFragment
import sylatro.ua.qfer.fragment.MenuCategoryFragment
import sylatro.ua.qfer.fragment.MenuListFragment
import sylatro.ua.qfer.fragment.OfferFragment
import sylatro.ua.qfer.fragment.OffersListFragment
import sylatro.ua.qfer.fragment.CreditCardFragment
import sylatro.ua.qfer.fragment.DeliveryMapFragment
import sylatro.ua.qfer.fragment.OrderBucketFragment
import sylatro.ua.qfer.fragment.OrderProgressFragment
import sylatro.ua.qfer.fragment.SearchFragment
import sylatro.ua.qfer.fragment.StampFragment
import sylatro.ua.qfer.fragment.StampTabFragment
import sylatro.ua.qfer.fragment.ThanksForOrderFragment
import sylatro.ua.qfer.fragment.YourOrderFragment
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.utils.Util

/** Ordering: the order screen, the basket, paying, the order's progress and its receipt. */
@RunWith(RobolectricTestRunner::class)
class OrderTest {

    /**
     * Every test starts from freshProcess.
     */
    @Before
    fun setUp() = freshProcess()

    /** The order screen of the company found by the query, for the order type of the row's button. */
    private fun orderScreen(main: MainActivity, query: String, name: String, button: Int): View {
        // Search opens from the dashboard's label; the button tapped in the company's row picks
        // the order type.
        tap(main, R.id.searchLabel)
        shows(main, SearchFragment::class.java).findViewById<SearchView>(R.id.search).setQuery(query, true)
        tapRow(topFragment(main)!!.view!!.findViewById<RecyclerView>(R.id.searchResults), name, button)
        // Some companies open the order screen at once and others ask for a place first, so the
        // wait accepts either screen.
        waitFor("the order screen or the places") { topFragment(main) is YourOrderFragment || topFragment(main) is LocationsFragment }
        if (topFragment(main) is LocationsFragment) {
            val places = shows(main, LocationsFragment::class.java)
            // The list is polled for, since it may appear after the screen; then the place with
            // the given address is tapped.
            waitFor("the list") { places.findViewById<RecyclerView>(R.id.locationsList) != null }
            tapRow(places.findViewById<RecyclerView>(R.id.locationsList), "Brivibas iela 10, Riga")
        }
        return shows(main, YourOrderFragment::class.java)
    }

    private fun basket(main: MainActivity, order: View): View {
        // Called with at least one item added: the wait needs basket rows and an empty placeholder
        // that is gone.
        tap(order.findViewById(R.id.bottomBarTitle))
        val basket = shows(main, OrderBucketFragment::class.java)
        waitFor("the basket's items") { basket.findViewById<RecyclerView>(R.id.basketList).childCount > 0 }
        assertEquals(View.GONE, basket.findViewById<View>(R.id.emptyBasket).visibility)
        return basket
    }

    @Test
    fun payingWithQferMoneyPlacesTheOrderAndShowsItsProgressAndReceipt() {
        val main = dashboard("money@order.test")
        // This promo call gives the money that pays; without it, the money is 0.0 and paying is
        // refused.
        AppTestSupport.call("POST", "user/promo", "promo_code=WELCOME5")
        val order = orderScreen(main, "coffee", "Kafija Centrs", R.id.takeaway)
        tapRow(order.findViewById<RecyclerView>(R.id.offerList), "Morning coffee", R.id.button)
        // A single coffee makes the bar total €2.00.
        waitFor("the total") { order.findViewById<TextView>(R.id.bottomBarMoney).text.toString() == "€2.00" }

        val basket = basket(main, order)
        // Idling around the clicks runs pending main-looper work before the pay press.
        AppTestSupport.idle()
        basket.findViewById<RadioButton>(R.id.paymentQfer).performClick()
        basket.findViewById<EditText>(R.id.yourPhone).setText("+37120000000")
        AppTestSupport.idle()
        basket.findViewById<View>(R.id.payButton).performClick()
        val progress = shows(main, OrderProgressFragment::class.java)
        waitFor("the badge") { main.findViewById<View>(R.id.badge).visibility == View.VISIBLE }
        // The pickup code is any shown text of three or more capitals or digits, e.g. "K7Q2".
        waitFor("the pickup code") { texts(progress).any { it.matches(Regex("[A-Z0-9]{3,}")) } }
        main.onBackPressed()
        // Back does not leave the progress screen while the order is on.
        AppTestSupport.idle()
        assertTrue(topFragment(main) is OrderProgressFragment)

        // the Facebook share dialog opens; once shared, the server is told and the button greys
        // (after the progress screen's own status answers, which set the button's look again)
        Thread.sleep(500)
        AppTestSupport.idle()
        progress.findViewById<View>(R.id.share).performClick()
        // Share starts the Facebook activity for a result; receiveResult returns RESULT_OK to it,
        // which counts as shared.
        val dialog = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals("com.facebook.FacebookActivity", dialog.component!!.className)
        shadowOf(main).receiveResult(dialog, android.app.Activity.RESULT_OK, android.content.Intent())
        // Compared by the drawable's resource id as recorded by its shadow.
        waitFor("the greyed button") { shadowOf(progress.findViewById<View>(R.id.share).background).createdFromResId == R.drawable.ic_share_to_facebook_inactive_background }

        AppTestSupport.idle()
        progress.findViewById<View>(R.id.myOrder).performClick()
        val receipt = shows(main, CheckoutFragment::class.java)
        // The receipt must show the company, its address, the phone typed in, the item and its
        // price.
        waitFor("the receipt") { texts(receipt).containsAll(listOf("Kafija Centrs", "Terbatas iela 5, Riga", "+37120000000", "Morning coffee", "2.00")) }
        // The code read from the progress screen must be the same one the receipt shows.
        val code = texts(progress).first { it.matches(Regex("[A-Z0-9]{3,}")) }
        assertTrue(texts(receipt).contains(code))
        // Date and time as two-digit day and month, four-digit year, then hours and minutes.
        assertTrue(texts(receipt).any { it.matches(Regex("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d")) })

        // leaving the progress screen starts the main screen again
        main.onBackPressed()
        // After back, cancel finishes this MainActivity, and a new MainActivity is started.
        tap(main, R.id.cancel)
        assertTrue(main.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun aDeliveryOrdersCountdownMovesToDeliveringAndThenReady() {
        val main = dashboard("countdown@order.test")
        AppTestSupport.call("POST", "user/promo", "promo_code=WELCOME5")
        tap(main, R.id.searchLabel)
        shows(main, SearchFragment::class.java).findViewById<SearchView>(R.id.search).setQuery("pizza", true)
        tapRow(topFragment(main)!!.view!!.findViewById<RecyclerView>(R.id.searchResults), "Pizza Nord", R.id.delivery)
        val address = shows(main, DeliveryMapFragment::class.java)
        waitFor("the current address") { address.findViewById<EditText>(R.id.address).text.toString() == "Brivibas iela 10, Riga" }
        // A second of real time, then idling, lets the address screen finish its pending work
        // before saving.
        Thread.sleep(1000)
        AppTestSupport.idle()
        address.findViewById<View>(R.id.save).performClick()
        val order = shows(main, YourOrderFragment::class.java)
        tapRow(order.findViewById<RecyclerView>(R.id.offerList), "Lunch slice", R.id.button)
        val basket = basket(main, order)
        // Wall-clock time of paying, used below to set the server's clock relative to it.
        val placed = System.currentTimeMillis()
        pay(main, basket, byCard = false)
        val progress = shows(main, OrderProgressFragment::class.java)
        val title = progress.findViewById<TextView>(R.id.title)
        // Joins the four digit views, e.g. 19:42 reads "1942".
        val clock = { listOf(R.id.firstMinute, R.id.secondMinute, R.id.firstSecond, R.id.secondSecond).joinToString("") { progress.findViewById<TextView>(it).text } }
        // A twenty-minute order reads 19 and some seconds once the first second has passed.
        waitFor("accepted, twenty minutes left") { title.text.toString() == "Order accepted title" && clock().startsWith("19") }
        // Placing the order stored a feedback entry for the pizza company.
        assertTrue(Util.loadFeedbacks(main).any { it.companyName == "Pizza Nord" })

        // at the status check after five minutes, the server has it six minutes on and out for
        // delivery; idling no further, its answer can't come in the middle of the idled time
        val looper = shadowOf(android.os.Looper.getMainLooper())
        AppTestSupport.server.clockAhead = 6 * 60_000L
        // With the server six minutes ahead, 14 of the 20 minutes remain by its clock, less the
        // real seconds since paying, so the clock reads 13 and some seconds.
        looper.idleFor(java.time.Duration.ofMinutes(5))
        waitFor("delivering") { title.text.toString() == "Order delivering title" && clock().startsWith("13") }
        assertEquals(R.drawable.ic_delivery_status, shadowOf(progress.findViewById<ImageView>(R.id.statusIcon).drawable).createdFromResId)

        // at the status check after ten minutes, the server has it a few seconds from ready
        AppTestSupport.server.clockAhead = 20 * 60_000L - 8000 - (System.currentTimeMillis() - placed)
        // The offset puts the server 20 minutes less 8 seconds after paying, so the next check
        // leaves about 8 seconds and the clock starts with "000".
        looper.idleFor(java.time.Duration.ofMinutes(5))
        waitFor("the last seconds") { clock().startsWith("000") }
        // The last digit is the seconds left, e.g. "0007" gives 7.
        val left = clock().last().digitToInt()
        // Sleeps that many seconds plus half a second of real time and idles one second more of
        // looper time, so both clocks pass the end before the title is read.
        Thread.sleep(left * 1000L + 500)
        looper.idleFor(java.time.Duration.ofSeconds(left + 1L))
        assertEquals("Order success title", title.text.toString())
        assertEquals(R.drawable.ic_ready_status_icon, shadowOf(progress.findViewById<ImageView>(R.id.statusIcon).drawable).createdFromResId)
    }

    @Test
    fun aPriceChangedBeforePayingEmptiesTheBasketAndReloadsTheOrderScreen() {
        val main = dashboard("resync@order.test")
        AppTestSupport.call("POST", "user/promo", "promo_code=WELCOME5")
        val order = orderScreen(main, "coffee", "Kafija Centrs", R.id.takeaway)
        val offers = order.findViewById<RecyclerView>(R.id.offerList)
        tapRow(offers, "Morning coffee", R.id.button)
        val basket = basket(main, order)
        AppTestSupport.idle()
        basket.findViewById<RadioButton>(R.id.paymentQfer).performClick()
        AppTestSupport.idle()
        // the place changes its price while the basket is open
        AppTestSupport.server.changePrice(203, 2.5)
        try {
            basket.findViewById<View>(R.id.payButton).performClick()
            // Paying at the changed price shows the changed-data dialog, empties
            // TempDataStorage.basket and reloads the order screen, whose list then shows 2.50.
            AppTestSupport.dialogWith("Checkout order data changed").dismiss()
            waitFor("the emptied basket") { TempDataStorage.basket.offers.isEmpty() }
            waitFor("the new price") { texts(offers).contains("2.50") }
        } finally {
            // The finally puts 2.0 back even when a step above fails.
            AppTestSupport.server.changePrice(203, 2.0)
        }
    }

    /**
     * Idles, picks card or money, idles again and presses pay; it does not wait for what follows.
     */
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
        tapRow(order.findViewById<RecyclerView>(R.id.offerList), "Morning coffee", R.id.button)
        val basket = basket(main, order)
        pay(main, basket, byCard = false)
        // With no promo the user has 0.0 money, which the dialog text carries.
        AppTestSupport.dialogWith("Checkout qfer money: 0.0").dismiss()
        // The static isNextView must be false after the refused payment.
        assertTrue(!OrderBucketFragment.isNextView)
        // with money the same button pays
        AppTestSupport.call("POST", "user/promo", "promo_code=WELCOME5")
        // The same basket view pays once the promo has given money.
        pay(main, basket, byCard = false)
        shows(main, OrderProgressFragment::class.java)
    }

    /** A coffee to take away, paid by card: the card form, filled in and not yet sent. */
    private fun coffeeByCard(main: MainActivity): View {
        // Search for coffee and take away, one coffee in the basket, paid by card, which opens the
        // card form.
        val order = orderScreen(main, "coffee", "Kafija Centrs", R.id.takeaway)
        tapRow(order.findViewById<RecyclerView>(R.id.offerList), "Morning coffee", R.id.button)
        pay(main, basket(main, order), byCard = true)
        val form = shows(main, CreditCardFragment::class.java)
        form.findViewById<EditText>(R.id.userNameSurname).setText("Anna Berzina")
        // typed a digit at a time
        "4111111111111111".forEach { form.findViewById<EditText>(R.id.cardNumber).append(it.toString()) }
        "1230".forEach { form.findViewById<EditText>(R.id.validDate).append(it.toString()) }
        form.findViewById<EditText>(R.id.CVC).setText("737")
        return form
    }

    @Test
    fun aCardPaymentGoesThroughTheCardFormAndIsNotPaidHere() {
        val main = dashboard("card@order.test")
        val form = coffeeByCard(main)
        // Typing a digit at a time lets the form insert a space after every four digits and a
        // slash after the month, so "1230" reads "12/30".
        assertEquals("4111 1111 1111 1111", form.findViewById<EditText>(R.id.cardNumber).text.toString())
        assertEquals("12/30", form.findViewById<EditText>(R.id.validDate).text.toString())
        tap(form.findViewById(R.id.acceptLabel))
        // the billing stand-in never pays
        AppTestSupport.dialogWith("Payment was declined").dismiss()
        // The decline leaves the card form on top.
        assertTrue(topFragment(main) is CreditCardFragment)

        // the history's row of the declined order gives the reason
        main.findViewById<TextView>(R.id.personItem).performClick()
        // The history row in the profile list opens the purchases; the declined order's row opens
        // the unsuccessful-payment screen with the reason.
        val rows = shows(main, sylatro.ua.qfer.fragment.ProfileFragment::class.java).findViewById<RecyclerView>(R.id.listView)
        tapRow(rows, "Profile history")
        val history = shows(main, sylatro.ua.qfer.fragment.HistoryFragment::class.java)
        waitFor("the purchases") { history.findViewById<RecyclerView>(R.id.recyclerView) != null }
        tapRow(history.findViewById<RecyclerView>(R.id.recyclerView), "Kafija Centrs")
        waitFor("the reason") { texts(shows(main, sylatro.ua.qfer.fragment.PaymentUnsuccessfullFragment::class.java)).contains("Payment was declined") }
    }

    @Test
    fun anOldStyleDineInOrderIsPlacedWithTheCashiersCode() {
        val main = dashboard("cashier@order.test")
        val order = orderScreen(main, "burger", "Burger Osta", R.id.dineIn)
        tapRow(order.findViewById<RecyclerView>(R.id.offerList), "Burger menu", R.id.button)
        // a menu item goes with the offer to the cashier's list
        tapRow(order.findViewById<RecyclerView>(R.id.menuList), "Burgers")
        // The category opens its menu items; after an item is added, popping back returns to the
        // order screen with both in the basket.
        val items = shows(main, MenuListFragment::class.java)
        tapRow(items.findViewById<RecyclerView>(R.id.recyclerView), "Classic burger", R.id.button)
        main.supportFragmentManager.popBackStack()
        val basket = basket(main, shows(main, YourOrderFragment::class.java))
        // Once the basket holds its items, the pay button's text starts with "Use €".
        waitFor("the pay button") { basket.findViewById<TextView>(R.id.payButton).text.startsWith("Use €") }
        pay(main, basket, byCard = false)
        val screen = shows(main, CodeFragment::class.java)
        waitFor("the offer") { texts(screen).contains("Burger Osta: Burger menu") }
        // The code screen's list scrolls sideways; scrolling far right brings the menu item's card
        // and its 9.00 into view.
        screen.findViewById<RecyclerView>(R.id.recyclerView).scrollBy(100000, 0)
        waitFor("the menu item") { texts(screen).containsAll(listOf("Burger Osta: Classic burger", "9.00")) }
        val code = screen.findViewById<EditText>(R.id.code)
        // A rejected code shows a dialog that repeats it and clears the field; the code typed next
        // moves on to the thanks screen.
        code.setText("999")
        AppTestSupport.dialogWith("Enter code title: 999").dismiss()
        assertEquals("", code.text.toString())
        code.setText("331")
        val thanks = shows(main, ThanksForOrderFragment::class.java)
        // the labelled share button opens the Facebook share dialog
        shadowOf(main).clearNextStartedActivities()
        AppTestSupport.idle()
        tap(thanks.findViewById(R.id.button))
        assertEquals("com.facebook.FacebookActivity", shadowOf(main).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun theOrderScreensListsOpenTheirFullListsAndTheMenu() {
        val main = dashboard("lists@order.test")
        // a paid stamp starts the "Free drink" card
        AppTestSupport.call("POST", "user/promo", "promo_code=WELCOME5")
        // The order body is JSON, URL-encoded into the form field; buying it before any screen
        // opens gives the started-cards tab something to list.
        AppTestSupport.call("POST", "user/company/basket/buy", "location_id=11&order_type=TAKEAWAY&payment_method=QFER_MONEY&order=" +
                java.net.URLEncoder.encode("""{"stamps":[{"id":303,"price":2.0,"quantity":1}]}""", "UTF-8"))
        // "see all" shows only where a list has more than its first page
        ReplacementServer.pageSize = 1
        val order = orderScreen(main, "pizza", "Pizza Nord", R.id.takeaway)
        waitFor("the lists") { texts(order).containsAll(listOf("Pizza Nord: Two pizzas", "Pizza Nord: Tenth pizza free", "Pizzas", "Drinks")) }
        // Back to 10 so the full lists load in one page: 2 offers and 2 stamp cards.
        ReplacementServer.pageSize = 10
        tap(order.findViewById(R.id.seeAllLabel))
        val all = shows(main, OffersListFragment::class.java).findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("every offer") { all.adapter?.itemCount == 2 }
        main.supportFragmentManager.popBackStack()

        AppTestSupport.idle()
        tap(shows(main, YourOrderFragment::class.java).findViewById(R.id.seeAllLabel2))
        val stamps = shows(main, StampTabFragment::class.java)
        val tabs = stamps.findViewById<android.support.design.widget.TabLayout>(R.id.tabLayout)
        // Two tabs: the first lists every stamp card, the second only the started one, so the
        // pizza card must be missing there.
        assertEquals(2, tabs.tabCount)
        waitFor("the stamp card") { texts(stamps).any { it.contains("Tenth pizza free") } }
        val pages = stamps.findViewById<android.support.v4.view.ViewPager>(R.id.viewPager)
        waitFor("every stamp card") { pages.getChildAt(0).findViewById<RecyclerView>(R.id.recyclerView).adapter?.itemCount == 2 }
        waitFor("the started card") { texts(pages.getChildAt(1)).any { it.contains("Free drink") } }
        assertTrue(texts(pages.getChildAt(1)).none { it.contains("Tenth pizza free") })
        main.supportFragmentManager.popBackStack()

        // The menu opens a category list, then that category's items.
        tapRow(shows(main, YourOrderFragment::class.java).findViewById<RecyclerView>(R.id.menuList), "Drinks")
        val drinks = shows(main, MenuCategoryFragment::class.java)
        tapRow(drinks.findViewById<RecyclerView>(R.id.categoryListView), "Soft drinks")
        val items = shows(main, MenuListFragment::class.java)
        waitFor("the items") { texts(items).any { it.contains("Lemonade") } }
    }

    @Test
    fun addingFromAnyScreenChangesTheOneBasketAndItsTotal() {
        val main = dashboard("add@order.test")
        val order = orderScreen(main, "pizza", "Pizza Nord", R.id.takeaway)
        val offers = order.findViewById<RecyclerView>(R.id.offerList)
        tapRow(offers, "Two pizzas", R.id.button)
        tapRow(offers, "Two pizzas", R.id.plus)
        val total = order.findViewById<TextView>(R.id.bottomBarMoney)
        // Adding and then plus gives two at €12.00, €24.00 in all; minus brings the total back to
        // €12.00.
        waitFor("two of them") { total.text.toString() == "€24.00" }
        tapRow(offers, "Two pizzas", R.id.minus)
        waitFor("one of them") { total.text.toString() == "€12.00" }

        // the offer's own screen adds to the same basket
        tapRow(offers, "Lunch slice", R.id.view)
        val offer = shows(main, OfferFragment::class.java)
        waitFor("the offer") { texts(offer).containsAll(listOf("Lunch slice", "€5.00")) }
        tap(offer.findViewById(R.id.button))
        // Adding the slice on its own screen moves the shared total from €12.00 to €15.50.
        waitFor("the slice counted") { offer.findViewById<TextView>(R.id.bottomBarMoney).text.toString() == "€15.50" }
        main.supportFragmentManager.popBackStack()

        // in the basket, the swipe menu's delete takes items out
        val basket = basket(main, shows(main, YourOrderFragment::class.java))
        val rows = basket.findViewById<RecyclerView>(R.id.basketList)
        waitFor("both items") { texts(rows).any { it.contains("Lunch slice") } && texts(rows).any { it.contains("Two pizzas") } }
        // Idling before each removal lets the swipe rows settle; the first removal leaves one
        // offer, and the second empties the basket.
        AppTestSupport.idle()
        tapRow(rows, "Lunch slice", R.id.remove)
        waitFor("one item left") { TempDataStorage.basket.offers.size == 1 }
        AppTestSupport.idle()
        tapRow(rows, "Two pizzas", R.id.remove)
        waitFor("the empty basket") { texts(shows(main, OrderBucketFragment::class.java)).any { it.contains("Checkout empty basket") } }
    }

    @Test
    fun aCardThatPaidIsSavedAndTheProfileCanRemoveIt() {
        val main = dashboard("savedcard@order.test")
        // billing answers paid here only, by the tests' own switch
        AppTestSupport.server.cardPaymentsPaid = true
        tap(coffeeByCard(main).findViewById(R.id.acceptLabel))
        shows(main, OrderProgressFragment::class.java)
        // Switched back right after this order, so later card payments are declined again.
        AppTestSupport.server.cardPaymentsPaid = false

        main.findViewById<TextView>(R.id.personItem).performClick()
        val rows = shows(main, sylatro.ua.qfer.fragment.ProfileFragment::class.java).findViewById<RecyclerView>(R.id.listView)
        // Scrolling brings the lower rows, such as remove card, among the laid-out children that
        // tapRow searches.
        rows.scrollBy(0, 5000)
        tapRow(rows, "Profile remove card")
        // Cast to the framework AlertDialog, not the support one used elsewhere.
        val confirm = AppTestSupport.dialogWith("Profile remove card alert message") as android.app.AlertDialog
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the card removed") { TempDataStorage.user?.isCardSaved == false }
        // the profile is built again, without the row
        waitFor("no row for it") {
            // shows is called inside the poll, so each try reads the newest list; add business, a
            // lower row, must be reached while remove card is gone.
            val again = shows(main, sylatro.ua.qfer.fragment.ProfileFragment::class.java).findViewById<RecyclerView>(R.id.listView)
            again.scrollBy(0, 5000)
            texts(again).contains("Profile add business") && texts(again).none { it == "Profile remove card" }
        }
    }

    @Test
    fun theOfferAndStampScreensShowTheirItemAndShareIt() {
        val main = dashboard("screens@order.test")
        val order = orderScreen(main, "pizza", "Pizza Nord", R.id.takeaway)
        tapRow(order.findViewById<RecyclerView>(R.id.offerList), "Two pizzas", R.id.view)
        val offer = shows(main, OfferFragment::class.java)
        // The offer screen shows its title, price, description and expiry line.
        waitFor("the offer") { texts(offer).containsAll(listOf("Two pizzas", "€16.00", "Any two pizzas", "Taken expire 31/03/2027")) }
        val favourite = offer.findViewById<android.widget.ImageView>(R.id.favoriteButton)
        favourite.performClick()
        // The favourite click switches the icon to its active resource.
        waitFor("a favourite") { shadowOf(favourite.drawable).createdFromResId == R.drawable.ic_favorite_active }
        AppTestSupport.idle()
        val application = shadowOf(RuntimeEnvironment.getApplication())
        application.clearNextStartedActivities()
        offer.findViewById<View>(R.id.inviteFriends).performClick()
        waitFor("the share") { application.peekNextStartedActivity() != null }
        // The chooser wraps the share intent; its text starts with the share text and the
        // company's name.
        val text = application.nextStartedActivity.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!.getStringExtra(android.content.Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith("Share offer plain text Pizza Nord "))
        main.supportFragmentManager.popBackStack()

        tapRow(shows(main, YourOrderFragment::class.java).findViewById<RecyclerView>(R.id.stampList), "Tenth pizza free", R.id.view)
        val stamp = shows(main, StampFragment::class.java)
        waitFor("the stamp card") { texts(stamp).containsAll(listOf("Pizza Nord", "Tenth pizza free")) && texts(stamp).any { it.contains("30/06/2027") } }
        waitFor("the loading dialog closed") { org.robolectric.shadows.ShadowDialog.getShownDialogs().none { it is android.app.ProgressDialog && it.isShowing } }
        // the card's own page and its image, one bullet each
        assertEquals(2, stamp.findViewById<android.support.v4.view.ViewPager>(R.id.imageGallery).adapter!!.count)
        assertEquals(2, stamp.findViewById<android.widget.LinearLayout>(R.id.indicators).childCount)
        application.clearNextStartedActivities()
        tap(stamp.findViewById(R.id.inviteFriends))
        waitFor("the stamp share") { application.peekNextStartedActivity() != null }
        val stampText = application.nextStartedActivity.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!.getStringExtra(android.content.Intent.EXTRA_TEXT)!!
        // The stamp share also carries the card's id as stampID=301.
        assertTrue(stampText, stampText.startsWith("Share offer plain text Pizza Nord ") && stampText.contains("stampID=301"))
        tap(stamp.findViewById(R.id.button))
        // The stamp screen's button adds the card to basket.stamps.
        waitFor("added") { TempDataStorage.basket.stamps.size == 1 }
    }

    @Test
    fun whenThePlaceIsClosedTheBottomBarShowsTheClosedAlert() {
        // at night the places are closed
        qfer.server.ReplacementServer.timeOfDay = "02:00"
        // Set before any screen loads, so every opening-hours check sees night.
        val main = dashboard("night@order.test")
        val order = orderScreen(main, "coffee", "Kafija Centrs", R.id.dineIn)
        tapRow(order.findViewById<RecyclerView>(R.id.offerList), "Morning coffee", R.id.button)
        AppTestSupport.idle()
        tap(order.findViewById(R.id.bottomBarTitle))
        // With an item in the basket, the bottom bar shows the closed popup and the order screen
        // stays instead of the basket opening.
        AppTestSupport.dialogWith("Order bottom bat closed popup")
        assertTrue(topFragment(main) is YourOrderFragment)
    }
}
