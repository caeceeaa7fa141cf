/*
 * Shows the cart kept in SessionManager as a text list with a unit count and a total, and lets a
 * line be removed after confirmation. Every change re-reads the cart and rebuilds the adapter in
 * showCart, so a clicked position indexes the same list that was drawn. Sending looks up the
 * stored customer's delivery address, places the order with the current cart, and clears the cart
 * only when that call succeeds.
 */
package pl.dalnodex.zamowienia.ui.cart

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.launch
import pl.dalnodex.zamowienia.api.PrestaShopApi
import pl.dalnodex.zamowienia.databinding.ActivityCartBinding
import pl.dalnodex.zamowienia.util.SessionManager

class CartActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCartBinding
    /**
     * Polish currency format: 10.0 prints as "10,00 zł", with a non-breaking space before the
     * unit.
     */
    private val fmt = NumberFormat.getCurrencyInstance(Locale("pl", "PL"))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCartBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        showCart()
        binding.listCart.setOnItemClickListener { _, _, position, _ ->
            val item = SessionManager.getCart()[position]
            AlertDialog.Builder(this)
                .setMessage("Usunąć ${item.product.name} z koszyka?")
                .setPositiveButton("Usuń") { _, _ -> SessionManager.removeFromCart(item.product.id); showCart() }
                .setNegativeButton("Anuluj", null)
                .show()
        }
        binding.btnOrder.setOnClickListener { submitOrder() }
    }

    private fun showCart() {
        binding.listCart.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
            SessionManager.getCart().map { "${it.product.name}\n${it.quantity} szt. × ${fmt.format(it.product.price)}" })
        binding.tvSummary.text = "Sztuk: ${SessionManager.getCartCount()}, razem: ${fmt.format(SessionManager.getCartTotal())}"
    }

    private fun submitOrder() {
        if (SessionManager.getCart().isEmpty()) {
            Toast.makeText(this, "Koszyk jest pusty", Toast.LENGTH_SHORT).show()
            return
        }
        // Disabled so that a second tap cannot send a duplicate order while the requests run; it
        // is re-enabled on every outcome before any message appears.
        binding.btnOrder.isEnabled = false
        lifecycleScope.launch {
            val idCustomer = SessionManager.getCustomerId()
            val idAddress = PrestaShopApi.getCustomerAddressId(idCustomer)
            val message = when {
                // An address id of -1 means no delivery address was found, so no order is
                // attempted.
                idAddress == -1 -> "Nie znaleziono adresu dostawy. Sprawdź czy masz dodany adres w sklepie."
                PrestaShopApi.placeOrder(idCustomer, idAddress, SessionManager.getCart()) -> null
                else -> "Nie udało się złożyć zamówienia. Spróbuj ponownie."
            }
            binding.btnOrder.isEnabled = true
            if (message != null) {
                AlertDialog.Builder(this@CartActivity)
                    .setTitle("Błąd")
                    .setMessage(message)
                    .setPositiveButton("OK", null)
                    .show()
                return@launch
            }
            // Only a successful order reaches this point; the cart is emptied and showCart redraws
            // the list and summary from it.
            SessionManager.clearCart()
            showCart()
            Toast.makeText(this@CartActivity, "Zamówienie złożone", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }
}
