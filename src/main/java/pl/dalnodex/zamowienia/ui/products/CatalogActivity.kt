/*
 * Builds a RecyclerView in code as the whole screen, with no layout file, and fills it once
 * getProductsByCategory returns. Until that call returns, the RecyclerView has no adapter.
 */
package pl.dalnodex.zamowienia.ui.products

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import pl.dalnodex.zamowienia.api.PrestaShopApi

/** Katalog: karty towarów (ProductAdapter); dotknięcie karty otwiera stronę towaru. */
class CatalogActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val recyclerView = RecyclerView(this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        setContentView(recyclerView)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        lifecycleScope.launch {
            // The "product_id" extra is the key the product page reads; a page started without it
            // closes, as the tests show.
            recyclerView.adapter = ProductAdapter(PrestaShopApi.getProductsByCategory()) { product ->
                startActivity(Intent(this@CatalogActivity, ProductDetailActivity::class.java)
                    .putExtra("product_id", product.id))
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }
}
