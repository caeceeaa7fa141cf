/*
 * Binds a fixed product list to RecyclerView rows that show the name, the price in Polish złoty
 * and a Glide thumbnail. The list comes only from the constructor and is never replaced here, so
 * getItemCount and onBindViewHolder index the same data. A row click hands its product to the
 * caller's callback.
 */
package pl.dalnodex.zamowienia.ui.products

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import pl.dalnodex.zamowienia.R
import pl.dalnodex.zamowienia.databinding.ItemProductBinding
import pl.dalnodex.zamowienia.model.Product
import java.text.NumberFormat
import java.util.Locale

class ProductAdapter(
    private val products: List<Product>,
    private val onClick: (Product) -> Unit
) : RecyclerView.Adapter<ProductAdapter.ViewHolder>() {

    inner class ViewHolder(val binding: ItemProductBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        /**
         * attachToRoot is false because RecyclerView attaches rows itself, but passing parent
         * still applies the item layout's params.
         */
        val binding = ItemProductBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val product = products[position]
        // A new pl-PL currency formatter is built on every bind, so a price of 12.5 shows roughly
        // as "12,50 zł".
        val fmt = NumberFormat.getCurrencyInstance(Locale("pl", "PL"))

        holder.binding.tvName.text = product.name
        holder.binding.tvPrice.text = fmt.format(product.price)

        // Glide loads only a non-empty URL; the placeholder shows while that load runs. Without a
        // URL the row's pending load is cleared and the placeholder replaces a recycled image.
        if (product.imageUrl.isNotEmpty()) {
            Glide.with(holder.binding.ivProduct.context)
                .load(product.imageUrl)
                .placeholder(R.drawable.ic_product_placeholder)
                .into(holder.binding.ivProduct)
        } else {
            Glide.with(holder.binding.ivProduct.context).clear(holder.binding.ivProduct)
            holder.binding.ivProduct.setImageResource(R.drawable.ic_product_placeholder)
        }

        // The listener is set again on every bind, so a recycled row reports its current product
        // and not the one it showed before.
        holder.itemView.setOnClickListener { onClick(product) }
    }

    override fun getItemCount() = products.size
}
