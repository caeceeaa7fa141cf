/*
 * Inflates the orders layout with no parent, casts its root to FrameLayout, and looks up the order
 * list, progress bar and empty-list text once at construction.
 */
package pl.dalnodex.zamowienia.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import pl.dalnodex.zamowienia.R

/** Written by hand as view binding would generate it for layout/activity_orders.xml. */
class ActivityOrdersBinding private constructor(val root: FrameLayout) {
    val listOrders: ListView = root.findViewById(R.id.list_orders)
    val progressBar: ProgressBar = root.findViewById(R.id.progress_bar)
    val tvEmpty: TextView = root.findViewById(R.id.tv_empty)

    companion object {
        // A root other than FrameLayout makes the cast throw ClassCastException.
        fun inflate(inflater: LayoutInflater) =
            ActivityOrdersBinding(inflater.inflate(R.layout.activity_orders, null) as FrameLayout)
    }
}
