/*
 * Runs ESoukActivity under Robolectric against a real Redis, resetting the app's singletons and
 * rewriting the four lists before each test, then reads and drives rows through the RecyclerView's
 * view holders. JedisClient loads on its own thread and posts to the paused main looper, so each
 * check that waits on Redis goes through waitUntil, which idles the looper and sleeps in turns.
 * The fixture's figures are chosen so totals can be traced by hand: gold at ask 100, a 10 g bar
 * and a 5 g coin, each with charges 10 + 20 + 5 and 5 % VAT.
 */
package com.lanredor.moneyoceanfx.view.activity

import android.graphics.Color
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.moneyoceanfx.ATraderApp
import com.lanredor.moneyoceanfx.R
import com.lanredor.moneyoceanfx.data.AppManager
import com.lanredor.moneyoceanfx.data.global.Constants
import com.lanredor.moneyoceanfx.data.global.SoukItemType
import com.lanredor.moneyoceanfx.data.repository.BranchRepository
import com.lanredor.moneyoceanfx.view.adapter.ESoukAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import redis.clients.jedis.HostAndPort
import redis.clients.jedis.Jedis

/**
 * The e-Souk screen as the launcher starts it, against the redis-server at -Dredis.host, which
 * each test fills with the broker's layout.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h4000dp")
class ESoukActivityTest {

    /**
     * Host and port in one string, as HostAndPort.from takes it.
     */
    private val redisHost = System.getProperty("redis.host", "localhost:6379")
    private lateinit var controller: ActivityController<ESoukActivity>
    private lateinit var recyclerView: RecyclerView

    @Before
    fun fillRedis() {
        // The app's singletons outlive a test in Robolectric's sandbox.
        AppManager.sharedInstance().soukItems = emptyList()
        // Without this reset, a catalogue loaded by an earlier test would already be in place
        // before this test's load.
        BranchRepository.branches = emptyList()
        Jedis(HostAndPort.from(redisHost)).use {
            // Deleting first keeps rpush from appending to lists an earlier run left behind.
            it.del("symbols", "branches", "souk_items", "positions")
            // Gold has digits 2 and silver digits 3, which sets the decimals each priced row
            // shows.
            it.rpush("symbols", """{"id":1,"name":"GOLD","digits":2,"bid":99.5,"ask":100.0}""",
                """{"id":2,"name":"SILVER","digits":3,"bid":1.2,"ask":1.25}""")
            // Stored as Uptown, Downtown, Harbour; the bar's ids [3,1] still come out as Uptown,
            // Harbour, in that order.
            it.rpush("branches", """{"id":1,"name":"Uptown"}""", """{"id":2,"name":"Downtown"}""", """{"id":3,"name":"Harbour"}""")
            it.rpush("souk_items",
                """{"code":"B10","name":"Bar 10 g","description":"999.9","currencyId":1,"weight":10,"premium":10,"making":20,"vat":5,"delivery":5,"image":"","branches":[3,1]}""",
                """{"code":"C5","name":"Coin 5 g","description":"916","currencyId":1,"weight":5,"premium":10,"making":20,"vat":5,"delivery":5,"image":"","branches":[2]}""",
                """{"code":"S1","name":"Silver 1 g","description":"999","currencyId":2,"weight":1,"premium":0,"making":0,"vat":0,"delivery":0,"image":"","branches":[1]}""")
            // Three gold positions, one of them a sell, and one silver buy; only the gold buys 4 @
            // 100 and 3 @ 110 can pay for gold goods.
            it.rpush("positions", """{"symbolId":1,"buy":true,"amount":4,"price":100}""",
                """{"symbolId":1,"buy":false,"amount":9,"price":90}""", """{"symbolId":2,"buy":true,"amount":5,"price":1}""",
                """{"symbolId":1,"buy":true,"amount":3,"price":110}""")
        }
    }

    @After
    fun close() {
        // A test that never started the Activity leaves controller unset.
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    private fun start(host: String = redisHost, nightMode: Boolean = false) {
        // Committed before the Activity is built, since connect() reads the host during onCreate.
        @Suppress("DEPRECATION")
        PreferenceManager.getDefaultSharedPreferences(ATraderApp.appContext).edit()
            .putString(Constants.SELECTED_SERVER_REDIS_HOST, host).putBoolean(Constants.IS_Night_Mode, nightMode).commit()
        controller = Robolectric.buildActivity(ESoukActivity::class.java).setup()
        recyclerView = controller.get().requireViewById(R.id.rvSouk)
    }

    private fun waitUntil(condition: () -> Boolean) {
        // Up to 200 rounds of idling plus 25 ms, about five seconds, before failing.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        fail("timed out")
    }

    /**
     * Throws when the row has no view holder, as happens for a row that is not laid out.
     */
    private fun row(position: Int): View = recyclerView.findViewHolderForAdapterPosition(position)!!.itemView

    private fun text(position: Int, id: Int) = row(position).requireViewById<TextView>(id).text.toString()

    private fun rowCount() = recyclerView.adapter!!.itemCount

    private fun total() = text(rowCount() - 1, R.id.tvTotal)

    private fun startWithCatalogue(nightMode: Boolean = false) {
        start(nightMode = nightMode)
        // Seven rows (header, three items, header, empty row, summary) only appear once the Redis
        // load has been shown.
        waitUntil { rowCount() == 7 }
    }

    private fun click(position: Int, id: Int) {
        row(position).requireViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun type(position: Int, quantity: String) {
        row(position).requireViewById<EditText>(R.id.etAmount).setText(quantity)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun opensWithTheCatalogueFromRedisAndPricesIt() {
        startWithCatalogue()
        assertEquals("Catalogue", text(0, R.id.tvHeader))
        // The price 1000.00 is weight 10 times gold's ask 100.0 in gold's two digits; the charge
        // fields show as plain Double text.
        assertEquals(listOf("Bar 10 g", "B10", "999.9", "20.0", "10.0", "10.0", "5.0", "5.0", "GOLD", "1000.00"),
            listOf(R.id.tvName, R.id.tvCode, R.id.tvDesc, R.id.tvMaking, R.id.tvPremium, R.id.tvWeight, R.id.tvVat,
                R.id.tvDelivery, R.id.tvScript, R.id.tvPrice).map { text(1, it) })
        // Silver: weight 1 times ask 1.25, shown in three digits.
        assertEquals("1.250", text(3, R.id.tvPrice))
        assertEquals("Cart", text(4, R.id.tvHeader))
        assertEquals("Your cart is empty", (row(5) as TextView).text.toString())
        assertEquals("0.00", total())
    }

    @Test
    fun branchSpinnerListsOnlyTheItemsBranchesInRepositoryOrderAndKeepsTheChoice() {
        startWithCatalogue()
        val spinner = row(1).requireViewById<Spinner>(R.id.spBranch)
        // Uptown comes before Harbour although the item lists [3,1], because the spinner follows
        // BranchRepository's order.
        assertEquals(listOf("Uptown", "Harbour"), (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) })
        assertEquals(Color.BLACK, (spinner.selectedView as TextView).currentTextColor)
        spinner.setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        // selectedBranch holds the spinner index 1, not the branch id 3.
        assertEquals(1, AppManager.sharedInstance().soukItems[0].selectedBranch)
        click(1, R.id.btnAdd)
        // Row 5 is the new cart line, whose copy kept index 1.
        assertEquals("Harbour", (row(5).requireViewById<Spinner>(R.id.spBranch).selectedItem))
    }

    @Test
    fun nightModeUsesTheDarkList() {
        startWithCatalogue(nightMode = true)
        val spinner = row(1).requireViewById<Spinner>(R.id.spBranch)
        assertEquals(Color.WHITE, (spinner.selectedView as TextView).currentTextColor)
    }

    @Test
    fun addsToTheCartAndRemovesBackToTheEmptyRow() {
        startWithCatalogue()
        // Row 2 is the coin; the new cart line takes the empty row's place, so the count stays at
        // 7.
        click(2, R.id.btnAdd)
        assertEquals(7, rowCount())
        assertEquals("C5", text(5, R.id.tvCode))
        // A new line has itemCount 0 and shows an empty field.
        assertEquals("", text(5, R.id.etAmount))
        click(5, R.id.btnRemove)
        assertEquals("Your cart is empty", (row(5) as TextView).text.toString())
    }

    @Test
    fun quantityDrivesTheSummaryAndAnEmptyFieldCountsAsZero() {
        startWithCatalogue()
        click(1, R.id.btnAdd)
        type(5, "2")
        // 2 x 10 g at 100, charges 10 + 20 + 5 with 5 % VAT
        assertEquals("2036.75", total())
        // An empty field counts as 0, which leaves only the line's charges of 36.75.
        type(5, "")
        assertEquals("36.75", total())
        // The number is beyond Int range, so it also counts as 0.
        type(5, "99999999999")
        assertEquals("36.75", total())
    }

    @Test
    fun removingTheFirstOfTwoLinesKeepsTheOthersQuantity() {
        startWithCatalogue()
        click(1, R.id.btnAdd)
        click(2, R.id.btnAdd)
        // The bar ×3 is on row 5 and the coin ×1 on row 6.
        type(5, "3")
        type(6, "1")
        click(5, R.id.btnRemove)
        assertEquals("C5", text(5, R.id.tvCode))
        assertEquals("1", text(5, R.id.etAmount))
        // The coin alone: 5 × 100 = 500, plus its charges of 36.75.
        assertEquals("536.75", total())
        type(5, "2")
        // 2 × 5 × 100 = 1000, plus 36.75.
        assertEquals("1036.75", total())
    }

    @Test
    fun summaryChargesVatAndPaysFromOpenBuyPositionsFirst() {
        startWithCatalogue()
        click(2, R.id.btnAdd)
        type(5, "2")
        val summary = rowCount() - 1
        // Coin ×2 gives goods of 2 × 5 × 100 = 1000. Premium, making and delivery show once per
        // line, not per unit, and VAT is 5 % of 35 = 1.75.
        assertEquals(listOf("1000.00", "0.00", "1000.00", "10.00", "20.00", "5.00", "1.75", "36.75", "1036.75"),
            listOf(R.id.tvFreeMargin, R.id.tvOpenDeals, R.id.tvTotalGoods, R.id.tvPremium, R.id.tvMaking, R.id.tvDelivery,
                R.id.tvVat, R.id.tvTotalCharges, R.id.tvTotal).map { text(summary, it) })
        // Choosing index 1 switches the summary to paying from open buy positions first.
        controller.get().requireViewById<Spinner>(R.id.spPayment).setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        // 10 lots: 4 @ 100 and 3 @ 110 give 730 (the sell is not counted), 3 lots left at the ask.
        assertEquals(listOf("300.00", "730.00", "1030.00", "1066.75"),
            listOf(R.id.tvFreeMargin, R.id.tvOpenDeals, R.id.tvTotalGoods, R.id.tvTotal).map { text(summary, it) })
        // The bar goes in after the coin, so the coin stays on row 5 and the bar is row 6; two
        // lines of charges add 73.50 to goods of 1530.
        click(1, R.id.btnAdd)
        type(5, "1")
        type(6, "1")
        // Both lines are gold: 5 lots take 4 @ 100 and 1 @ 110, then 10 lots take the 2 @ 110 left and 8 at the ask.
        assertEquals(listOf("800.00", "730.00", "1530.00", "1603.50"),
            listOf(R.id.tvFreeMargin, R.id.tvOpenDeals, R.id.tvTotalGoods, R.id.tvTotal).map { text(rowCount() - 1, it) })
    }

    @Test
    fun aPublishedQuoteUpdatesPricesAndTotalWithoutRebuild() {
        startWithCatalogue()
        click(1, R.id.btnAdd)
        type(5, "1")
        val price = row(1).requireViewById<TextView>(R.id.tvPrice)
        // Redis pub/sub does not keep messages, so the quote is published only once the app's
        // subscriber is listening.
        Jedis(HostAndPort.from(redisHost)).use { redis ->
            waitUntil { redis.pubsubNumSub("quotes")["quotes"] == 1L }
            redis.publish("quotes", "1|99|101")
        }
        // 1010.00 is 10 × the new ask of 101.
        waitUntil { price.text.toString() == "1010.00" }
        // The same TextView is still there, so the quote changed the bound row's text without a
        // rebuild.
        assertSame(price, row(1).requireViewById<TextView>(R.id.tvPrice))
        assertEquals("1010.00", text(5, R.id.tvPrice))
        // 1010 plus the bar's charges of 36.75.
        assertEquals("1046.75", total())
        // A holder recycled from the silver row to the coin row shows only the coin's price.
        val adapter = recyclerView.adapter as ESoukAdapter
        // This holder lives outside the RecyclerView. Binding it to row 3 and then row 2 and
        // calling update directly shows that update() draws only the last binding: 5 × 101 =
        // 505.00.
        val holder = adapter.onCreateViewHolder(recyclerView, SoukItemType.TYPE_CATALOGUE.ordinal)
        adapter.onBindViewHolder(holder, 3)
        adapter.onBindViewHolder(holder, 2)
        adapter.update(null, null)
        assertEquals("505.00", holder.itemView.requireViewById<TextView>(R.id.tvPrice).text.toString())
    }

    @Test
    fun anUnreachableServerLeavesTheScreenOpenAndEmpty() {
        // Port 1 on localhost, where the test expects no Redis; the worker's exception ends in its
        // catch.
        start(host = "localhost:1")
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(controller.get().isFinishing)
        // Only the rows showRows builds with no catalogue: two headers, the empty row and the
        // summary.
        assertEquals(4, rowCount())
        assertEquals("Cart", text(1, R.id.tvHeader))
    }
}
