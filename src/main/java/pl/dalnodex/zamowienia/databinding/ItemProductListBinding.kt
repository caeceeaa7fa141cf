/*
 * Inflates one product row with a thumbnail, name, price and an editable quantity field,
 * optionally under a parent, and exposes those views as typed properties found once.
 */
package pl.dalnodex.zamowienia.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import pl.dalnodex.zamowienia.R

/** Written by hand as view binding would generate it for layout/item_product_list.xml. */
class ItemProductListBinding private constructor(val root: LinearLayout) {
    val ivThumb: ImageView = root.findViewById(R.id.iv_thumb)
    val tvName: TextView = root.findViewById(R.id.tv_name)
    val tvPrice: TextView = root.findViewById(R.id.tv_price)
    val etQuantity: EditText = root.findViewById(R.id.et_quantity)

    companion object {
        // With a parent and attachToParent false, the parent supplies layout params but the row is
        // not added to it; the root must be a LinearLayout.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemProductListBinding(inflater.inflate(R.layout.item_product_list, parent, attachToParent) as LinearLayout)
    }
}
