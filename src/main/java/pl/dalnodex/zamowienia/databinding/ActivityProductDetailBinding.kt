/*
 * Inflates the product page layout with no parent and casts its root to ScrollView. It then
 * resolves the progress bar, the image, the name, price, description, reference and stock texts,
 * and the add-to-cart button once.
 */
package pl.dalnodex.zamowienia.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import pl.dalnodex.zamowienia.R

/** Written by hand as view binding would generate it for layout/activity_product_detail.xml. */
class ActivityProductDetailBinding private constructor(val root: ScrollView) {
    /**
     * Each property is resolved by findViewById against root during construction, so every view is
     * ready as soon as inflate returns.
     */
    val progressBar: ProgressBar = root.findViewById(R.id.progress_bar)
    val ivProduct: ImageView = root.findViewById(R.id.iv_product)
    val tvName: TextView = root.findViewById(R.id.tv_name)
    val tvPrice: TextView = root.findViewById(R.id.tv_price)
    val tvDescription: TextView = root.findViewById(R.id.tv_description)
    val tvReference: TextView = root.findViewById(R.id.tv_reference)
    val tvStock: TextView = root.findViewById(R.id.tv_stock)
    val btnAddToCart: Button = root.findViewById(R.id.btn_add_to_cart)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityProductDetailBinding(inflater.inflate(R.layout.activity_product_detail, null) as ScrollView)
    }
}
