/*
 * Inflates the product list layout with no parent and casts its root to LinearLayout. It then
 * resolves the toolbar, the product RecyclerView, the loading panel and its text, the empty-list
 * text and the order button once.
 */
package pl.dalnodex.zamowienia.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import pl.dalnodex.zamowienia.R

/** Written by hand as view binding would generate it for layout/activity_product_list.xml. */
class ActivityProductListBinding private constructor(val root: LinearLayout) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val recyclerView: RecyclerView = root.findViewById(R.id.recycler_view)
    val layoutLoading: LinearLayout = root.findViewById(R.id.layout_loading)
    val tvLoading: TextView = root.findViewById(R.id.tv_loading)
    val tvEmpty: TextView = root.findViewById(R.id.tv_empty)
    val btnOrder: Button = root.findViewById(R.id.btn_order)

    companion object {
        // The cast throws ClassCastException if the layout root is not a LinearLayout; the Toolbar
        // and RecyclerView are the AndroidX classes, not platform widgets.
        fun inflate(inflater: LayoutInflater) =
            ActivityProductListBinding(inflater.inflate(R.layout.activity_product_list, null) as LinearLayout)
    }
}
