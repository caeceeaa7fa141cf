/*
 * Lists the stored customer's orders from the shop and, when one is tapped, shows a dialog with
 * that order's product rows. The orders are fetched once in onCreate. The progress bar is hidden
 * whatever comes back, and the empty text is shown only for an empty list. Each tap on an order
 * starts a separate request for its rows.
 */
package pl.dalnodex.zamowienia.ui.orders

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.launch
import pl.dalnodex.zamowienia.api.PrestaShopApi
import pl.dalnodex.zamowienia.databinding.ActivityOrdersBinding
import pl.dalnodex.zamowienia.model.Order
import pl.dalnodex.zamowienia.util.SessionManager

class OrdersActivity : AppCompatActivity() {

    private lateinit var binding: ActivityOrdersBinding
    private val fmt = NumberFormat.getCurrencyInstance(Locale("pl", "PL"))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOrdersBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        lifecycleScope.launch {
            val orders = PrestaShopApi.getOrdersForCustomer(SessionManager.getCustomerId())
            binding.progressBar.visibility = View.GONE
            if (orders.isEmpty()) binding.tvEmpty.visibility = View.VISIBLE
            binding.listOrders.adapter = ArrayAdapter(
                this@OrdersActivity, android.R.layout.simple_list_item_1,
                orders.map { "${it.reference} · ${it.dateAdd}\n${fmt.format(it.totalPaid)} · status ${it.state}" }
            )
            // The listener captures the same orders list the adapter was built from, so the
            // position picks the tapped order.
            binding.listOrders.setOnItemClickListener { _, _, position, _ -> showRows(orders[position]) }
        }
    }

    private fun showRows(order: Order) {
        lifecycleScope.launch {
            val rows = PrestaShopApi.getOrderRows(order.id)
            // The message has one line per row, giving the name, the quantity and the tax-included
            // unit price; an order with no rows gives an empty message.
            AlertDialog.Builder(this@OrdersActivity)
                .setTitle("Zamówienie ${order.reference}")
                .setMessage(rows.joinToString("\n") {
                    "${it.productName}: ${it.quantity} szt. × ${fmt.format(it.unitPriceTaxIncl)}"
                })
                .setPositiveButton("OK", null)
                .show()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }
}
