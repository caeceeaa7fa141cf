/*
 * Shows the products of one shop category as a list where quantities are entered, keeps a running
 * order summary in the toolbar title, and sends the order after a confirmation dialog. The
 * products list is handed to ProductListAdapter at construction, and loadProducts clears and
 * refills that same instance before calling notifyDataSetChanged. Network calls run in
 * lifecycleScope coroutines, and the order button stays disabled while loading or sending.
 */
package pl.dalnodex.zamowienia.ui.products

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.launch
import pl.dalnodex.zamowienia.R
import pl.dalnodex.zamowienia.api.PrestaShopApi
import pl.dalnodex.zamowienia.databinding.ActivityProductListBinding
import pl.dalnodex.zamowienia.model.CartItem
import pl.dalnodex.zamowienia.model.Product
import pl.dalnodex.zamowienia.ui.login.LoginActivity
import pl.dalnodex.zamowienia.ui.orders.OrdersActivity
import pl.dalnodex.zamowienia.util.SessionManager

class ProductListActivity : AppCompatActivity() {

    private lateinit var binding: ActivityProductListBinding
    /**
     * Filled only in loadProducts, with blank-named products left out and group prices applied.
     */
    private val products = mutableListOf<Product>()
    private lateinit var adapter: ProductListAdapter

    companion object {
        /**
         * Used both for fetching the product list and for fetching the group prices, so the two
         * always refer to the same category.
         */
        private const val CAT_ID = PrestaShopApi.CATEGORY_ID
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProductListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        // The callback recomputes the title from the adapter's summary. The adapter is lateinit,
        // so it must be assigned before the updateToolbarTitle call below.
        adapter = ProductListAdapter(products) { updateToolbarTitle() }
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter

        updateToolbarTitle()
        binding.btnOrder.setOnClickListener { submitOrder() }
        loadProducts()
    }

    /**
     * Builds the title from the adapter's line count, piece count and total value. Zero lines
     * gives an empty title; otherwise 3 lines and 7 pieces give "3 poz. / 7 szt. / " followed by
     * the formatted amount.
     */
    private fun updateToolbarTitle() {
        val (lines, totalQty, totalPrice) = adapter.getOrderSummary()
        val title = if (lines == 0) ""
        else {
            // Polish locale formats 1234.5 as "1 234,50 zł".
            val fmt = NumberFormat.getCurrencyInstance(Locale("pl", "PL"))
            "$lines poz. / $totalQty szt. / ${fmt.format(totalPrice)}"
        }
        supportActionBar?.title = title
    }

    /**
     * Shows the loading overlay and disables ordering. A coroutine then fetches the category's
     * products, reporting progress such as "12/40" in the loading text, fetches the group prices
     * if there are any, and fills the list.
     */
    private fun loadProducts() {
        binding.layoutLoading.visibility = View.VISIBLE
        binding.tvLoading.text = "Ładowanie towarów..."
        binding.btnOrder.isEnabled = false

        lifecycleScope.launch {
            val idGroup = SessionManager.getCustomerIdGroup()

            Log.d("PRICES", "=== idGroup z sesji: $idGroup ===")

            // Pobierz produkty
            val fetched = PrestaShopApi.getProductsByCategory(CAT_ID) { current, total ->
                binding.tvLoading.text = "Ładowanie towarów... $current/$total"
            }
            Log.d("PRICES", "=== Produktów: ${fetched.size} ===")

            // Pobierz ceny dla grupy (jeśli grupa dodatnia)
            val groupPrices: Map<Int, Double> = if (idGroup > 0) {
                Log.d("PRICES", "=== Pobieram ceny dla grupy $idGroup ===")
                PrestaShopApi.getPricesForGroup(idGroup, CAT_ID)
            } else {
                Log.d("PRICES", "=== idGroup = 0, pomijam ceny ===")
                emptyMap()
            }
            Log.d("PRICES", "=== Cen w mapie: ${groupPrices.size} ===")

            binding.layoutLoading.visibility = View.GONE
            products.clear()

            // A group price replaces the fetched one only if it is present and above zero, so a
            // map entry of 0.0 leaves the fetched price. copy keeps all other fields.
            fetched.filter { it.name.isNotBlank() }.forEach { product ->
                val price = groupPrices[product.id]
                products.add(
                    if (price != null && price > 0.0) product.copy(price = price)
                    else product
                )
            }
            adapter.notifyDataSetChanged()
            // Ordering is possible only when at least one product was loaded.
            binding.btnOrder.isEnabled = products.isNotEmpty()
            if (products.isEmpty()) binding.tvEmpty.visibility = View.VISIBLE
        }
    }

    /**
     * With no entered items, the method shows a hint and stops. Otherwise it shows the same
     * summary as the title for confirmation. Only the positive button passes the captured items on
     * to doSubmitOrder.
     */
    private fun submitOrder() {
        val items = adapter.getOrderItems()
        if (items.isEmpty()) {
            Toast.makeText(this, "Wpisz ilość przy przynajmniej jednym produkcie", Toast.LENGTH_SHORT).show()
            return
        }
        val (lines, totalQty, totalPrice) = adapter.getOrderSummary()
        val fmt = NumberFormat.getCurrencyInstance(Locale("pl", "PL"))
        AlertDialog.Builder(this)
            .setTitle("Potwierdź zamówienie")
            .setMessage("$lines pozycji, $totalQty szt.\n" +
                    "Wartość: ${fmt.format(totalPrice)}\nPłatność przy odbiorze.")
            .setPositiveButton("Zamów") { _, _ -> doSubmitOrder(items) }
            .setNegativeButton("Anuluj", null)
            .show()
    }

    /**
     * An address id of -1 stops the order with an error dialog. On success the quantities are
     * reset and the title is recomputed, which normally empties it. On failure the entered
     * quantities stay in place for a retry. Every path re-enables the button.
     */
    private fun doSubmitOrder(items: List<CartItem>) {
        binding.btnOrder.isEnabled = false
        binding.btnOrder.text = "Wysyłanie..."
        lifecycleScope.launch {
            val idCustomer = SessionManager.getCustomerId()
            val idAddress = PrestaShopApi.getCustomerAddressId(idCustomer)
            if (idAddress == -1) {
                AlertDialog.Builder(this@ProductListActivity)
                    .setTitle("Błąd")
                    .setMessage("Nie znaleziono adresu dostawy. Sprawdź czy masz dodany adres w sklepie.")
                    .setPositiveButton("OK", null)
                    .show()
                binding.btnOrder.isEnabled = true
                binding.btnOrder.text = "Złóż zamówienie"
                return@launch
            }
            val success = PrestaShopApi.placeOrder(idCustomer, idAddress, items)
            if (success) {
                adapter.resetQuantities()
                updateToolbarTitle()
                AlertDialog.Builder(this@ProductListActivity)
                    .setTitle("Zamówienie złożone")
                    .setMessage("Twoje zamówienie zostało przyjęte.\nPłatność przy odbiorze.")
                    .setPositiveButton("Historia zamówień") { _, _ ->
                        startActivity(Intent(this@ProductListActivity, OrdersActivity::class.java))
                    }
                    .setNegativeButton("OK", null)
                    .show()
            } else {
                AlertDialog.Builder(this@ProductListActivity)
                    .setTitle("Błąd")
                    .setMessage("Nie udało się złożyć zamówienia. Spróbuj ponownie.")
                    .setPositiveButton("OK", null)
                    .show()
            }
            binding.btnOrder.isEnabled = true
            binding.btnOrder.text = "Złóż zamówienie"
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_products, menu)
        return true
    }

    /**
     * Logout starts the login screen with NEW_TASK and CLEAR_TASK, which drops this activity and
     * the rest of the task from the back stack. Close finishes every activity of this affinity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_catalog -> { startActivity(Intent(this, CatalogActivity::class.java)); true }
            R.id.action_orders -> { startActivity(Intent(this, OrdersActivity::class.java)); true }
            R.id.action_logout -> {
                SessionManager.logout()
                startActivity(Intent(this, LoginActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                })
                true
            }
            R.id.action_close -> { finishAffinity(); true }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
