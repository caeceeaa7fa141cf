/*
 * Displays a fixed list of products, each row showing name, złoty price, an authenticated
 * thumbnail and an editable quantity field. Quantities typed by the user are stored per product id
 * in an adapter-level map rather than in the views, so they survive row recycling and are written
 * back into the field on each bind. The caller is told through onQuantityChanged only when a
 * quantity field loses focus, and can then read the selection through getOrderItems or
 * getOrderSummary. resetQuantities empties the map and rebinds every row.
 */
package pl.dalnodex.zamowienia.ui.products

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import java.text.NumberFormat
import java.util.Locale
import okhttp3.Credentials
import pl.dalnodex.zamowienia.R
import pl.dalnodex.zamowienia.api.PrestaShopApi
import pl.dalnodex.zamowienia.databinding.ItemProductListBinding
import pl.dalnodex.zamowienia.model.CartItem
import pl.dalnodex.zamowienia.model.Product

class ProductListAdapter(
    private val products: List<Product>,
    private val onQuantityChanged: () -> Unit = {}
) : RecyclerView.Adapter<ProductListAdapter.ViewHolder>() {

    // Maps product id to the entered quantity and is the only record of it. An id stays in the map
    // even after its field is cleared, holding 0.
    private val quantities = mutableMapOf<Int, Int>()

    inner class ViewHolder(val binding: ItemProductListBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemProductListBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val product = products[position]
        // Prices render in Polish złoty, e.g. 12.5 becomes "12,50 zł".
        val polishFormat = NumberFormat.getCurrencyInstance(Locale("pl", "PL"))
        holder.binding.tvName.text = product.name
        holder.binding.tvPrice.text = polishFormat.format(product.price)
        if (product.imageUrl.isNotEmpty()) {
            // Each image request carries a Basic Authorization header built from the API key with
            // an empty password.
            val glideUrl = GlideUrl(
                product.imageUrl,
                LazyHeaders.Builder()
                    .addHeader("Authorization", Credentials.basic(PrestaShopApi.API_KEY, ""))
                    .build()
            )
            Glide.with(holder.binding.ivThumb.context)
                .load(glideUrl)
                .placeholder(R.drawable.ic_product_placeholder)
                .centerCrop()
                .into(holder.binding.ivThumb)

            // Only the plain URL is passed to the viewer, without the header used here.
            holder.binding.ivThumb.setOnClickListener {
                val intent = Intent(holder.binding.ivThumb.context, ImageViewerActivity::class.java)
                intent.putExtra("image_url", product.imageUrl)
                holder.binding.ivThumb.context.startActivity(intent)
            }
        } else {
            // A recycled row may still have a pending load and a click listener from its previous
            // product, so both are cleared here.
            Glide.with(holder.binding.ivThumb.context).clear(holder.binding.ivThumb)
            holder.binding.ivThumb.setImageResource(R.drawable.ic_product_placeholder)
            holder.binding.ivThumb.setOnClickListener(null)
        }

        // توقف TextWatcher القديم لو موجود لتجنب التكرار
        val oldWatcher = holder.binding.etQuantity.tag as? TextWatcher
        if (oldWatcher != null) {
            holder.binding.etQuantity.removeTextChangedListener(oldWatcher)
        }

        val currentQty = quantities[product.id] ?: 0
        if (holder.binding.etQuantity.text.toString() != (if (currentQty > 0) "$currentQty" else "")) {
            // This runs after the old watcher is removed and before the new one is added, so a
            // recycled field cannot store the text under the previous product's id. A quantity of
            // 0 shows as an empty field, not "0".
            holder.binding.etQuantity.setText(if (currentQty > 0) "$currentQty" else "")
        }

        val newWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Empty or non-numeric text is stored as 0, so "" and "-" both give 0. Negative
                // numbers are stored but never count, because every reader checks for a value
                // above 0.
                val qty = s?.toString()?.toIntOrNull() ?: 0
                quantities[product.id] = qty
                // منع استدعاء onQuantityChanged هنا، فقط عند وقت معين
            }
        }
        holder.binding.etQuantity.addTextChangedListener(newWatcher)
        holder.binding.etQuantity.tag = newWatcher

        // استدعاء onQuantityChanged فقط عند الخروج من الحقل (عند فقدان التركيز)
        holder.binding.etQuantity.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                onQuantityChanged()
            }
        }
    }

    override fun getItemCount() = products.size

    // Keeps the order of products, for example quantities {3: 2, 5: 0} give a single CartItem for
    // product 3 with quantity 2.
    fun getOrderItems(): List<CartItem> = products
        .filter { (quantities[it.id] ?: 0) > 0 }
        .map { CartItem(it, quantities[it.id] ?: 0) }

    data class OrderSummary(val lines: Int, val totalQty: Int, val totalPrice: Double)

    fun getOrderSummary(): OrderSummary {
        var lines = 0; var totalQty = 0; var totalPrice = 0.0
        for (p in products) {
            val qty = quantities[p.id] ?: 0
            if (qty > 0) { lines++; totalQty += qty; totalPrice += p.price * qty }
        }
        return OrderSummary(lines, totalQty, totalPrice)
    }

    fun resetQuantities() {
        quantities.clear()
        // A full rebind is needed so every visible field is redrawn empty from the cleared map.
        notifyDataSetChanged()
    }
}
