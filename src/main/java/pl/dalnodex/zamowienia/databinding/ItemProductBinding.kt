/*
 * Inflates one product card, optionally under a parent, and exposes its image, name and price
 * views as typed properties found once.
 */
package pl.dalnodex.zamowienia.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import pl.dalnodex.zamowienia.R

/** Written by hand as view binding would generate it for layout/item_product.xml. */
class ItemProductBinding private constructor(val root: LinearLayout) {
    val ivProduct: ImageView = root.findViewById(R.id.iv_product)
    val tvName: TextView = root.findViewById(R.id.tv_name)
    val tvPrice: TextView = root.findViewById(R.id.tv_price)

    companion object {
        // Passing the RecyclerView as parent with attachToParent false lets the card take its
        // layout params from that parent without being added to it.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemProductBinding(inflater.inflate(R.layout.item_product, parent, attachToParent) as LinearLayout)
    }
}
