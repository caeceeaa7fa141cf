/*
 * Shows one product's details. The id from the intent is fetched inside a lifecycle-bound
 * coroutine while a progress bar is visible. The result then fills the name, price, HTML
 * description, reference, stock line and image. The add-to-cart button is enabled only for
 * positive stock; it adds one unit to the session cart and then opens the cart screen.
 */
package pl.dalnodex.zamowienia.ui.products

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import kotlinx.coroutines.launch
import pl.dalnodex.zamowienia.api.PrestaShopApi
import pl.dalnodex.zamowienia.databinding.ActivityProductDetailBinding
import pl.dalnodex.zamowienia.model.CartItem
import pl.dalnodex.zamowienia.ui.cart.CartActivity
import pl.dalnodex.zamowienia.util.SessionManager
import java.text.NumberFormat
import java.util.Locale

class ProductDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityProductDetailBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProductDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // -1 is the default for an absent extra, so an id of -1 counts as missing and closes the
        // screen.
        val productId = intent.getIntExtra("product_id", -1)
        if (productId == -1) { finish(); return }

        binding.progressBar.visibility = View.VISIBLE

        // lifecycleScope cancels the fetch when the activity is destroyed, and the view updates
        // after the suspend call run on the main thread.
        lifecycleScope.launch {
            val product = PrestaShopApi.getProductDetail(productId)
            binding.progressBar.visibility = View.GONE

            val fmt = NumberFormat.getCurrencyInstance(Locale("pl", "PL"))
            binding.tvName.text = product.name
            binding.tvPrice.text = fmt.format(product.price)
            // FROM_HTML_MODE_COMPACT turns the HTML into styled text and separates block elements
            // with single line breaks.
            binding.tvDescription.text = Html.fromHtml(product.description, Html.FROM_HTML_MODE_COMPACT)
            binding.tvReference.text = "Ref: ${product.reference}"
            // Zero or negative quantity counts as out of stock; for example, a quantity of 3 shows
            // "Dostępność: 3 szt.".
            binding.tvStock.text = if (product.quantity > 0)
                "Dostępność: ${product.quantity} szt."
            else
                "Brak w magazynie"

            if (product.imageUrl.isNotEmpty()) {
                Glide.with(this@ProductDetailActivity)
                    .load(product.imageUrl)
                    .into(binding.ivProduct)
            }

            binding.btnAddToCart.isEnabled = product.quantity > 0
            binding.btnAddToCart.setOnClickListener {
                // Every tap adds a CartItem with quantity 1.
                SessionManager.addToCart(CartItem(product, 1))
                Toast.makeText(this@ProductDetailActivity, "Dodano do koszyka", Toast.LENGTH_SHORT).show()
                startActivity(Intent(this@ProductDetailActivity, CartActivity::class.java))
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up is routed through the back dispatcher, so it behaves like the back button.
        onBackPressedDispatcher.onBackPressed()
        return true
    }
}
