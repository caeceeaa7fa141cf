/*
 * Inflates the cart layout with no parent and exposes its list, summary text and order button as
 * typed properties that are looked up once.
 */
package pl.dalnodex.zamowienia.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import pl.dalnodex.zamowienia.R

/** Written by hand as view binding would generate it for layout/activity_cart.xml. */
class ActivityCartBinding private constructor(val root: LinearLayout) {
    val listCart: ListView = root.findViewById(R.id.list_cart)
    val tvSummary: TextView = root.findViewById(R.id.tv_summary)
    val btnOrder: Button = root.findViewById(R.id.btn_order)

    companion object {
        // The as cast throws ClassCastException if the inflated root is not a LinearLayout.
        fun inflate(inflater: LayoutInflater) =
            ActivityCartBinding(inflater.inflate(R.layout.activity_cart, null) as LinearLayout)
    }
}
