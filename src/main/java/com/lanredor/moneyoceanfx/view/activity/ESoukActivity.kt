/*
 * Keeps the cart as copies of catalogue items and rebuilds the whole row list from AppManager's
 * catalogue and the cart. It rebuilds after each load notification and after each add or remove,
 * handing the list to ESoukAdapter with setData. The adapter reports button presses as indices
 * into the current rows. The payment spinner only redraws the summary, which is always the last
 * row. onDestroy undoes onCreate: it removes the observers, then closes the Redis connection.
 */
package com.lanredor.moneyoceanfx.view.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.moneyoceanfx.R
import com.lanredor.moneyoceanfx.data.AppManager
import com.lanredor.moneyoceanfx.data.JedisClient
import com.lanredor.moneyoceanfx.data.global.Constants
import com.lanredor.moneyoceanfx.data.global.SoukItemType
import com.lanredor.moneyoceanfx.data.model.SoukItem
import com.lanredor.moneyoceanfx.interfaces.SoukCartChangeListener
import com.lanredor.moneyoceanfx.view.adapter.ESoukAdapter
import java.util.Observable
import java.util.Observer

/**
 * The e-Souk screen: the catalogue, the cart and the summary in one list, and how to pay.
 */
class ESoukActivity : Activity(), SoukCartChangeListener, Observer {

    /**
     * Created in onCreate before showRows and the spinner listener use it.
     */
    private lateinit var adapter: ESoukAdapter
    /**
     * Replaced by each showRows, so a position from the adapter refers to the list it was last
     * given.
     */
    private var rows = ArrayList<SoukItem>()
    /**
     * Holds the copies made in onAddItem, never the catalogue objects, so each line keeps its own
     * quantity and branch.
     */
    private val cart = ArrayList<SoukItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_esouk)
        val recyclerView = requireViewById<RecyclerView>(R.id.rvSouk)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = ESoukAdapter(recyclerView = recyclerView, cartChangeListener = this)
        recyclerView.adapter = adapter

        val payment = requireViewById<Spinner>(R.id.spPayment)
        payment.adapter = ArrayAdapter(this, R.layout.spinner_list, resources.getStringArray(R.array.payment_methods))
        payment.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                adapter.indexPayment = position
                // showRows always ends with the summary, so itemCount - 1 is its index.
                adapter.notifyItemChanged(adapter.itemCount - 1)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // Before any load the catalogue is empty, which gives four rows: two headers, the empty
        // row and the summary.
        showRows()
        // Registered so that update() can rebuild the rows once JedisClient posts the loaded
        // catalogue.
        JedisClient.addObserver(this)
        JedisClient.connect()
    }

    override fun onDestroy() {
        JedisClient.deleteObserver(this)
        JedisClient.deleteObserver(adapter)
        // Ends the subscribe thread; observers are removed first, so no quote notifies this dying
        // screen.
        JedisClient.disconnect()
        super.onDestroy()
    }

    override fun update(o: Observable?, arg: Any?) {
        // Quote notifications carry a null argument and are left to the adapter; only a full load
        // rebuilds the rows.
        if (arg == Constants.GETSOUKITEMS_NOTIFICATION) showRows()
    }

    override fun onAddItem(position: Int) {
        val item = rows[position]
        // The copy keeps selectedBranch, so the branch chosen in the catalogue carries over, and
        // it shares the currency Symbol, so quotes reach the line; the branch-id list is copied so
        // the line owns it.
        cart.add(item.copy(itemType = SoukItemType.TYPE_CART, itemCount = 0, availableBranchesId = ArrayList(item.availableBranchesId)))
        showRows()
    }

    override fun onRemoveItem(position: Int) {
        // Compared by identity, because two lines added from one item are equal as data classes
        // and == would remove both.
        cart.removeAll { it === rows[position] }
        showRows()
    }

    /** Catalogue header, catalogue, cart header, the cart lines or the empty row, summary. */
    private fun showRows() {
        // With three catalogue items and an empty cart, header, 3 items, header, empty row and
        // summary make 7 rows; one cart line replaces the empty row, so the count stays at 7.
        rows = ArrayList<SoukItem>().apply {
            add(SoukItem(itemType = SoukItemType.TYPE_HEADER))
            addAll(AppManager.sharedInstance().soukItems)
            add(SoukItem(itemType = SoukItemType.TYPE_HEADER))
            if (cart.isEmpty()) add(SoukItem(itemType = SoukItemType.TYPE_EMPTY_ITEM)) else addAll(cart)
            add(SoukItem(itemType = SoukItemType.TYPE_SUMMARY))
        }
        adapter.setData(rows)
    }
}
