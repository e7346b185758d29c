/*
 * Runs each connection on its own daemon thread, which opens a Jedis client, authenticates when a
 * password is stored, loads the four lists and then stays blocked in subscribe until the socket
 * closes or fails. The shared jedis field links that thread to disconnect(), which clears it and
 * drops the socket, so subscribe returns and the finally block closes the client. JSON parsing
 * happens on the worker thread. Every write to AppManager, BranchRepository or a Symbol's quote,
 * and every notification, is posted to the main looper, so observers may touch views directly.
 */
package com.lanredor.moneyoceanfx.data

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.lanredor.moneyoceanfx.ATraderApp
import com.lanredor.moneyoceanfx.data.global.Constants
import com.lanredor.moneyoceanfx.data.model.Branch
import com.lanredor.moneyoceanfx.data.model.Position
import com.lanredor.moneyoceanfx.data.model.SoukItem
import com.lanredor.moneyoceanfx.data.model.Symbol
import com.lanredor.moneyoceanfx.data.repository.BranchRepository
import org.json.JSONObject
import redis.clients.jedis.HostAndPort
import redis.clients.jedis.Jedis
import redis.clients.jedis.JedisPubSub
import java.util.Observable
import kotlin.concurrent.thread

/**
 * The broker's Redis. connect() reads the lists symbols, branches, souk_items and positions into
 * AppManager and BranchRepository, notifies with Constants.GETSOUKITEMS_NOTIFICATION, then follows
 * the channel quotes ("symbolId|bid|ask"), notifying after each quote. Observers are always
 * notified on the main thread.
 */
object JedisClient : Observable() {

    private const val TAG = "JedisClient"

    /**
     * The worker thread writes this and disconnect() clears it from another thread; volatile makes
     * each side see the other's write.
     */
    @Volatile
    private var jedis: Jedis? = null

    fun connect() {
        // Both values are read once per connect(), on the caller's thread, so a change to the
        // stored server only applies at the next connect().
        val address = ATraderApp.prefs.pull(Constants.SELECTED_SERVER_REDIS_HOST, "")
        val password = ATraderApp.prefs.pull(Constants.SELECTED_SERVER_REDIS_PW, "")
        thread(name = TAG, isDaemon = true) {
            var client: Jedis? = null
            try {
                // The client is published before AUTH and the load, so disconnect() can already
                // cut a connection that is still authenticating or loading.
                client = Jedis(HostAndPort.from(address))
                jedis = client
                if (password.isNotEmpty()) client.auth(password)
                load(client)
                // Blocks this thread for as long as the subscription lasts; onMessage runs on this
                // same thread, one quote at a time.
                client.subscribe(object : JedisPubSub() {
                    override fun onMessage(channel: String, message: String) = onQuote(message)
                }, "quotes")
            } catch (e: Exception) {
                // A client that disconnect() closed ends here too, and is no fault.
                if (jedis === client) Log.e(TAG, "Redis at $address: $e")
            } finally {
                // Runs whether the thread ended by an error or by disconnect(), so each connect()
                // closes the one client it opened.
                client?.close()
            }
        }
    }

    fun disconnect() {
        // The field is cleared before disconnecting, so the worker's catch sees jedis !== client
        // and logs nothing for this intended close.
        jedis?.let {
            jedis = null
            it.disconnect()
        }
    }

    private fun load(client: Jedis) {
        // A list entry without one of the read keys throws JSONException, which ends the thread in
        // the catch before anything is posted, so the lists already shown stay as they were.
        val symbols = client.lrange("symbols", 0, -1).map(::JSONObject).map {
            Symbol(it.getInt("id"), it.getString("name"), it.getInt("digits"), it.getDouble("bid"), it.getDouble("ask"))
        }
        val branches = client.lrange("branches", 0, -1).map(::JSONObject).map { Branch(it.getInt("id"), it.getString("name")) }
        // Each item's currency comes from first(), which throws when currencyId matches no symbol
        // of this load, ending the load the same way.
        val items = client.lrange("souk_items", 0, -1).map(::JSONObject).map { json ->
            val branchIds = json.getJSONArray("branches")
            val currencyId = json.getInt("currencyId")
            SoukItem(
                itemCode = json.getString("code"),
                itemName = json.getString("name"),
                itemDescription = json.getString("description"),
                currencyId = currencyId,
                currency = symbols.first { it.id == currencyId },
                itemWeight = json.getDouble("weight"),
                itemPremium = json.getDouble("premium"),
                itemMakingCharges = json.getDouble("making"),
                itemVAT = json.getDouble("vat"),
                itemDeliveryCharges = json.getDouble("delivery"),
                itemImageURL = json.getString("image"),
                availableBranchesId = ArrayList((0 until branchIds.length()).map(branchIds::getInt))
            )
        }
        val positions = client.lrange("positions", 0, -1).map(::JSONObject).map {
            Position(it.getInt("symbolId"), it.getBoolean("buy"), it.getDouble("amount"), it.getDouble("price"))
        }
        // All four lists are swapped in within one posted task, so each item's currency is the
        // very Symbol object that onQuote later updates.
        onMainThread {
            AppManager.sharedInstance().symbols = symbols
            AppManager.sharedInstance().soukItems = items
            AppManager.sharedInstance().positions = positions
            BranchRepository.branches = branches
            notifyChanged(Constants.GETSOUKITEMS_NOTIFICATION)
        }
    }

    private fun onQuote(message: String) {
        // The message "1|99|101" gives symbolId 1, bid 99.0 and ask 101.0; a message that does not
        // parse throws out of subscribe and ends the connection.
        val (symbolId, bid, ask) = message.split(Constants.STRING_SEPARATOR)
            .let { Triple(it[0].toInt(), it[1].toDouble(), it[2].toDouble()) }
        onMainThread {
            // The Symbol is changed in place, and every SoukItem priced in it holds that same
            // object, so those rows read the new ask; an unknown id changes nothing and notifies
            // nobody.
            AppManager.sharedInstance().symbols.firstOrNull { it.id == symbolId }?.let {
                it.bid = bid
                it.ask = ask
                notifyChanged()
            }
        }
    }

    /**
     * Posted tasks run on the main looper in the order they were posted, so a load always lands
     * before the quotes that follow it.
     */
    private fun onMainThread(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    /**
     * Observable.notifyObservers does nothing unless setChanged() came first, and it clears the
     * flag again after notifying.
     */
    private fun notifyChanged(arg: Any? = null) {
        setChanged()
        notifyObservers(arg)
    }
}
