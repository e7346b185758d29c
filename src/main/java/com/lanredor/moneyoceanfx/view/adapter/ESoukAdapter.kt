/*
 * Drives a marketplace list that mixes catalogue rows, cart rows, section headers, an empty
 * placeholder and a summary row, picking each row's layout from its item's type ordinal. Row
 * prices are the item currency's ask times the item weight. The adapter observes JedisClient and,
 * on each notification, rewrites the price views it keeps in priceViews by row index, then rebinds
 * the last row. setData sizes priceViews to the item list and must run before rows bind. Cart rows
 * write quantities back into their items and rebind the last row, whose summary totals goods
 * value, open-deal cost and charges over the cart items.
 */
package com.lanredor.moneyoceanfx.view.adapter

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.moneyoceanfx.ATraderApp
import com.lanredor.moneyoceanfx.R
import com.lanredor.moneyoceanfx.data.AppManager
import com.lanredor.moneyoceanfx.data.JedisClient
import com.lanredor.moneyoceanfx.data.global.Constants
import com.lanredor.moneyoceanfx.data.global.SoukItemType
import com.lanredor.moneyoceanfx.data.model.Position
import com.lanredor.moneyoceanfx.data.model.SoukItem
import com.lanredor.moneyoceanfx.data.repository.BranchRepository
import com.lanredor.moneyoceanfx.databinding.SoukCartItemBinding
import com.lanredor.moneyoceanfx.databinding.SoukEmptyItemBinding
import com.lanredor.moneyoceanfx.databinding.SoukHeaderItemBinding
import com.lanredor.moneyoceanfx.databinding.SoukItemBinding
import com.lanredor.moneyoceanfx.databinding.SoukSummaryBinding
import com.lanredor.moneyoceanfx.interfaces.SoukCartChangeListener
import com.bumptech.glide.Glide
import java.util.Observable
import java.util.Observer

/**
 * The list passed as items is edited in place by setData. cartChangeListener gets the row position
 * of add and remove clicks, so the caller maps positions back to items.
 */
class ESoukAdapter(private var items: ArrayList<SoukItem> = ArrayList(), var recyclerView: RecyclerView, private val cartChangeListener: SoukCartChangeListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Observer {

    /**
     * Price views indexed by row, parallel to items. Rows that are not bound, and rows with no
     * price, hold detached placeholder TextViews, so update() can write any index without checking
     * the row type.
     */
    var priceViews = mutableListOf<TextView>()

    /**
     * Scratch lot count shared by the summary bind and getOpenDealAmount. It is set per cart item
     * to count times weight, then lowered by the lots that open buy positions cover, so what
     * remains is priced at the current ask.
     */
    var itemLots = 0.0
    /**
     * Payment mode: only the value 1 makes the summary match cart lots against open buy positions;
     * any other value leaves open deals at zero.
     */
    var indexPayment = 0

    init {
        priceViews.clear()
        // Price notifications from JedisClient arrive in update().
        JedisClient.addObserver(this)
    }

    /**
     * Rewrites each row's price from the current ask; for example, ask 60.5 and weight 10 show
     * formatPrice(605.0). Indices past the end of priceViews are skipped. It then rebinds the last
     * row, so a summary placed there picks up the new prices.
     */
    override fun update(observable: Observable?, arg: Any?) {
        items.forEachIndexed { index, item ->
            if (index < priceViews.size) {
                priceViews[index].text = item.currency.formatPrice(item.currency.ask * item.itemWeight)
            }
        }
        notifyItemChanged(itemCount - 1)
    }

    /**
     * Shows the names of branches whose ids are in the item's availableBranchesId, in the order
     * BranchRepository returns them, and keeps the chosen index in item.selectedBranch. The sort
     * changes the item's own list. selectedBranch is an index into this filtered list, not a
     * branch id.
     */
    fun setupSpinner(spinner: Spinner, item: SoukItem) {
        item.availableBranchesId.sort()
        val display = BranchRepository.getBranchList().filter { item.availableBranchesId.contains(it.id) }.map { it.name }
        var dataAdapter = ArrayAdapter(ATraderApp.appContext, R.layout.spinner_list, display)
        dataAdapter.setDropDownViewResource(R.layout.spinner_list)
        // Night mode swaps in an adapter that uses the dark layout for both the closed view and
        // the drop-down.
        if (ATraderApp.prefs.pull(Constants.IS_Night_Mode, false)) {
            dataAdapter = ArrayAdapter(ATraderApp.appContext, R.layout.spinner_list_dark, display)
            dataAdapter.setDropDownViewResource(R.layout.spinner_list_dark)
        }
        spinner.adapter = dataAdapter
        // Restores the stored index without animation before the listener is attached.
        spinner.setSelection(item.selectedBranch, false)

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                item.selectedBranch = position
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
    }

    /**
     * viewType is the SoukItemType ordinal returned by getItemViewType; an ordinal outside the
     * five handled types throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            SoukItemType.TYPE_HEADER.ordinal -> SoukHeaderItemHolder(SoukHeaderItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            SoukItemType.TYPE_CATALOGUE.ordinal -> SoukItemHolder(SoukItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            SoukItemType.TYPE_CART.ordinal -> SoukCartItemHolder(SoukCartItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            SoukItemType.TYPE_SUMMARY.ordinal -> SoukSummaryItemHolder(SoukSummaryBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            SoukItemType.TYPE_EMPTY_ITEM.ordinal -> SoukEmptyItemHolder(SoukEmptyItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            else -> throw IllegalArgumentException("Invalid view type")
        }
    }

    /**
     * Rows are routed by holder class, and empty rows need no binding. The click lambdas capture
     * the position at bind time, so they report the row index as it was when the row was bound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is SoukHeaderItemHolder -> holder.bind(position != 0)
            is SoukItemHolder -> {
                holder.bind(items[position], position)
                holder.itemBinding.btnAdd.setOnClickListener {
                    cartChangeListener.onAddItem(position)
                }
                priceViews[position] = holder.itemBinding.tvPrice
            }
            is SoukCartItemHolder -> {
                holder.bind(items[position], position)
                holder.itemBinding.btnRemove.setOnClickListener {
                    cartChangeListener.onRemoveItem(position)
                }
                priceViews[position] = holder.itemBinding.tvPrice
            }
            is SoukSummaryItemHolder -> holder.bind()
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].itemType.ordinal
    }

    /**
     * Refills the adapter's own list, then rebuilds priceViews with one detached placeholder per
     * item. That way every index that bind and update() touch exists before any row is bound;
     * after that the whole list redraws.
     */
    fun setData(list: List<SoukItem>) {
        items.clear()
        items.addAll(list)
        priceViews.clear()
        priceViews = MutableList(items.size) { TextView(ATraderApp.appContext) }
        notifyDataSetChanged()
    }

    // SoukItem ViewHolder
    inner class SoukItemHolder(val itemBinding: SoukItemBinding) : RecyclerView.ViewHolder(itemBinding.root) {
        /**
         * Fills a catalogue row; the price is ask times weight, formatted by the item's currency.
         */
        fun bind(item: SoukItem, position: Int) {
            itemBinding.tvName.text = item.itemName
            itemBinding.tvCode.text = item.itemCode
            itemBinding.tvDesc.text = item.itemDescription
            itemBinding.tvMaking.text = item.itemMakingCharges.toString()
            itemBinding.tvPremium.text = item.itemPremium.toString()
            itemBinding.tvWeight.text = item.itemWeight.toString()
            itemBinding.tvVat.text = item.itemVAT.toString()
            itemBinding.tvDelivery.text = item.itemDeliveryCharges.toString()
            itemBinding.tvScript.text = item.currency.name
            itemBinding.tvPrice.text = item.currency.formatPrice(price = item.currency.ask * item.itemWeight)
            // Glide loads the thumbnail asynchronously into the image view.
            Glide.with(itemBinding.imgThumb.context).load(item.itemImageURL).into(itemBinding.imgThumb)
            setupSpinner(itemBinding.spBranch, item)
            // A recycled holder's entry at the row it showed before gets a placeholder, so update()
            // writes only this row's price to it.
            priceViews.indexOf(itemBinding.tvPrice).let { if (it >= 0) priceViews[it] = TextView(ATraderApp.appContext) }
            priceViews[position] = itemBinding.tvPrice
        }
    }

    // SoukCartItem ViewHolder
    inner class SoukCartItemHolder(val itemBinding: SoukCartItemBinding) : RecyclerView.ViewHolder(itemBinding.root) {
        /**
         * Fills a cart row like a catalogue row, plus an editable quantity field whose edits set
         * item.itemCount and refresh the summary.
         */
        fun bind(item: SoukItem, position: Int) {
            itemBinding.tvName.text = item.itemName
            itemBinding.tvCode.text = item.itemCode
            itemBinding.tvDesc.text = item.itemDescription
            itemBinding.tvMaking.text = item.itemMakingCharges.toString()
            itemBinding.tvPremium.text = item.itemPremium.toString()
            itemBinding.tvWeight.text = item.itemWeight.toString()
            itemBinding.tvVat.text = item.itemVAT.toString()
            itemBinding.tvDelivery.text = item.itemDeliveryCharges.toString()
            itemBinding.tvScript.text = item.currency.name
            itemBinding.tvPrice.text = item.currency.formatPrice(price = item.currency.ask * item.itemWeight)
            Glide.with(itemBinding.imgThumb.context).load(item.itemImageURL).into(itemBinding.imgThumb)
            // A recycled holder drops the watcher of the line it showed before and shows this
            // line's own quantity, so no other line's watcher reacts to it.
            (itemBinding.etAmount.tag as? TextWatcher)?.let { itemBinding.etAmount.removeTextChangedListener(it) }
            // This runs after the old watcher is removed and before the new one is added, so
            // filling the field triggers no watcher; a count of zero shows an empty field.
            itemBinding.etAmount.setText(if (item.itemCount == 0) "" else item.itemCount.toString())
            itemBinding.etAmount.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // An empty field, or a number too large for a count, counts as zero items.
                    if (s.toString().isEmpty()) item.itemCount = 0 else item.itemCount = s.toString().toIntOrNull() ?: 0
                    // itemCount here is the adapter's row count, not the item's count, so this
                    // rebinds the last row to recompute the totals.
                    notifyItemChanged(itemCount - 1)
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            }.also { itemBinding.etAmount.tag = it })
            setupSpinner(itemBinding.spBranch, item)
            // A recycled holder's entry at the row it showed before gets a placeholder, so update()
            // writes only this row's price to it.
            priceViews.indexOf(itemBinding.tvPrice).let { if (it >= 0) priceViews[it] = TextView(ATraderApp.appContext) }
            priceViews[position] = itemBinding.tvPrice
        }
    }

    // SoukHeaderItem ViewHolder
    inner class SoukHeaderItemHolder(val itemBinding: SoukHeaderItemBinding) : RecyclerView.ViewHolder(itemBinding.root) {
        /**
         * A header at position 0 gets the catalogue title; a header at any other position is
         * labelled as the cart.
         */
        fun bind(isCartHeader: Boolean) {
            if (isCartHeader) {
                itemBinding.tvHeader.text = ATraderApp.appContext.getString(R.string.cart)
            } else {
                itemBinding.tvHeader.text = ATraderApp.appContext.getString(R.string.catalogue)
            }
        }
    }

    // SoukSummaryItem ViewHolder
    inner class SoukSummaryItemHolder(val itemBinding: SoukSummaryBinding) : RecyclerView.ViewHolder(itemBinding.root) {
        /** The open buy positions that earlier cart items of this bind left, per symbol id. */
        private val openBuysLeft = HashMap<Int, MutableList<Position>>()

        /**
         * Recomputes every total from zero over the cart items only. For each item, lots are count
         * times weight; when indexPayment is 1, part of those lots is priced at open positions and
         * the rest at ask. Example: count 2 and weight 5 give 10 lots; positions of 4 at 100 and 8
         * at 110 give an open deal of 400 + 6×110 = 1060 and leave 0 lots, so fm is 0.
         */
        fun bind() {
            // Clearing makes each bind start again from the deals' full position lists.
            openBuysLeft.clear()
            var freeMargin = 0.0
            var openDeals = 0.0
            var total = 0.0
            var totalGoodsValue = 0.0
            var totalCharges = 0.0
            var premium = 0.0
            var makingCharges = 0.0
            var vat = 0.0
            var delivery = 0.0

            for (item in items) {
                if (item.itemType != SoukItemType.TYPE_CART) {
                    continue
                }
                itemLots = item.itemCount * item.itemWeight
                val openDeal = if (indexPayment == 1) {
                    getOpenDealAmount(item)
                } else 0.0

                // itemLots now holds only what getOpenDealAmount left uncovered, so fm values just
                // those lots at ask.
                val fm = itemLots * item.currency.ask
                // Summary
                freeMargin += fm
                openDeals += openDeal
                totalGoodsValue = totalGoodsValue + fm + openDeal
                premium += item.itemPremium
                makingCharges += item.itemMakingCharges
                delivery += item.itemDeliveryCharges
                // Charges are counted once per cart line, not multiplied by the count, and VAT is
                // a percentage of them. Example: premium 10, making 20 and delivery 5 give 35; VAT
                // 5 adds 1.75, so 36.75 goes into totalCharges.
                val itemCharges = item.itemPremium + item.itemMakingCharges + item.itemDeliveryCharges
                val itemVat = item.itemVAT * itemCharges / 100
                vat += itemVat
                totalCharges += itemCharges + itemVat
            }
            // The total is the goods value (free margin plus open deals) plus the charges with
            // VAT.
            total = totalGoodsValue + totalCharges
            itemBinding.tvTotal.text = AppManager.sharedInstance().formatPrice(total)
            itemBinding.tvFreeMargin.text = AppManager.sharedInstance().formatPrice(freeMargin)
            itemBinding.tvOpenDeals.text = AppManager.sharedInstance().formatPrice(openDeals)
            itemBinding.tvTotalGoods.text = AppManager.sharedInstance().formatPrice(totalGoodsValue)
            itemBinding.tvPremium.text = AppManager.sharedInstance().formatPrice(premium)
            itemBinding.tvMaking.text = AppManager.sharedInstance().formatPrice(makingCharges)
            itemBinding.tvDelivery.text = AppManager.sharedInstance().formatPrice(delivery)
            itemBinding.tvVat.text = AppManager.sharedInstance().formatPrice(vat)
            itemBinding.tvTotalCharges.text = AppManager.sharedInstance().formatPrice(totalCharges)
        }

        /**
         * Uses the first buy net deal whose symbol id matches the item's currencyId; if there is
         * none, it returns 0 and leaves itemLots unchanged. Otherwise it returns the
         * position-price cost of the lots it covers and lowers itemLots by those lots.
         */
        fun getOpenDealAmount(item: SoukItem): Double {
            val buyNetDeal = AppManager.sharedInstance().getBuyNetDeals()
                .firstOrNull { it.symbol?.id == item.currencyId }
            var openDeal = 0.0

            // Consumes the open buy positions in order until the item's lots are covered
            buyNetDeal?.let {
                // Works on one copy per symbol and bind, which the cart items share, so no position
                // is counted twice and the deal's own sourcePositions list is left intact across
                // rebinds.
                val remainingPositions = openBuysLeft.getOrPut(item.currencyId) { it.sourcePositions.toMutableList() }
                // Takes positions in list order until the lots are covered. Only part of the last
                // position may be used; its rest stays first for the next cart item. Any lots left
                // over stay in itemLots for the caller.
                while (remainingPositions.size > 0 && itemLots > 0) {
                    val itemDeal = remainingPositions[0]
                    remainingPositions.removeAt(0)
                    if (itemDeal.amount > itemLots) {
                        // Example: with 6 lots still needed from a position of 8 at 110, this adds
                        // 660 and puts back a position of 2 at 110.
                        remainingPositions.add(0, Position(itemDeal.symbolId, itemDeal.buy, itemDeal.amount - itemLots, itemDeal.posPrice))
                        openDeal += itemDeal.posPrice * itemLots
                        itemLots = 0.0
                    } else {
                        // The whole position is used up, and its amount comes off the lots still
                        // needed.
                        openDeal += itemDeal.posPrice * itemDeal.amount
                        itemLots -= itemDeal.amount
                    }
                }
            }

            return openDeal
        }
    }

    // SoukEmptyItem ViewHolder
    inner class SoukEmptyItemHolder(val itemBinding: SoukEmptyItemBinding) : RecyclerView.ViewHolder(itemBinding.root)

}
