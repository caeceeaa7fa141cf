/*
 * Robolectric tests that drive the catalog, product page and cart screens against the stub shop
 * from ShopTest, checking both what the customer sees and what reaches the shop. Screens are built
 * with Robolectric.buildActivity. Navigation is followed by reading
 * shadowOf(...).nextStartedActivity and building the next screen from that intent. Asynchronous
 * loads are awaited with waitFor on a visible effect, such as filled text or an enabled button.
 */
package pl.dalnodex.zamowienia

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pl.dalnodex.zamowienia.model.CartItem
import pl.dalnodex.zamowienia.model.Product
import pl.dalnodex.zamowienia.ui.cart.CartActivity
import pl.dalnodex.zamowienia.ui.products.CatalogActivity
import pl.dalnodex.zamowienia.ui.products.ProductDetailActivity
import pl.dalnodex.zamowienia.ui.products.ProductListActivity
import pl.dalnodex.zamowienia.util.SessionManager

class CatalogCartTest : ShopTest() {

    private fun page(productId: Int): ProductDetailActivity {
        val intent = Intent().putExtra("product_id", productId)
        val activity = Robolectric.buildActivity(ProductDetailActivity::class.java, intent).setup().get()
        // The stock text is filled only after the product has loaded, so waiting on it means the
        // page is ready.
        waitFor { activity.findViewById<TextView>(R.id.tv_stock).text.isNotEmpty() }
        return activity
    }

    private fun cart(): CartActivity = Robolectric.buildActivity(CartActivity::class.java).setup().get()

    private fun summary(cart: CartActivity) = cart.findViewById<TextView>(R.id.tv_summary).text.toString()

    @Test fun cardToPageToCartToOrder() {
        logIn(jan)
        val form = Robolectric.buildActivity(ProductListActivity::class.java).setup().get()
        shadowOf(form).clickMenuItem(R.id.action_catalog)
        val catalog = Robolectric.buildActivity(CatalogActivity::class.java, shadowOf(form).nextStartedActivity).setup().get()
        // CatalogActivity sets a bare RecyclerView as its content, so it is the only child of the
        // content frame.
        val cards = catalog.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView
        waitFor { (cards.adapter?.itemCount ?: 0) > 0 }
        // RecyclerView creates view holders only after a measure and layout pass; a height of 2000
        // px leaves room for the first rows.
        cards.measure(0, 0); cards.layout(0, 0, 480, 2000)
        cards.findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        val page = Robolectric.buildActivity(ProductDetailActivity::class.java, shadowOf(catalog).nextStartedActivity)
            .setup().get()
        val add = page.findViewById<Button>(R.id.btn_add_to_cart)
        waitFor { add.isEnabled }
        assertEquals("Dostępność: 20 szt.", page.findViewById<TextView>(R.id.tv_stock).text.toString())
        add.performClick()
        // The first add opens the cart screen; the second add on the same page raises that line to
        // 2 instead of adding a new line.
        assertEquals(CartActivity::class.java.name, shadowOf(page).nextStartedActivity.component?.className)
        add.performClick()
        assertEquals(listOf(10 to 2), SessionManager.getCart().map { it.product.id to it.quantity })

        val cart = cart()
        assertEquals(1, cart.findViewById<ListView>(R.id.list_cart).adapter.count)
        // Two units at 5,00 zł each give 10,00 zł; the currency format puts a non-breaking space
        // before zł.
        assertEquals("Sztuk: 2, razem: 10,00\u00A0zł", summary(cart))
        cart.findViewById<Button>(R.id.btn_order).performClick()
        waitFor { SessionManager.getCart().isEmpty() }
        assertEquals(listOf(10 to 2), shop.orders.single().rows.map { it.productId to it.quantity })
        assertEquals("Zamówienie złożone", ShadowToast.getTextOfLatestToast())
    }

    @Test fun recycledCardWithoutImageShowsPlaceholder() {
        val catalog = Robolectric.buildActivity(CatalogActivity::class.java).setup().get()
        val cards = catalog.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView
        waitFor { cards.adapter != null }
        cards.measure(0, 0); cards.layout(0, 0, 480, 2000)
        val holder = cards.findViewHolderForAdapterPosition(0)!!
        val image = holder.itemView.findViewById<ImageView>(R.id.iv_product)
        // Waits until position 0 shows a loaded image, so the later placeholder check proves that
        // the rebind replaced it.
        waitFor { shadowOf(image.drawable).createdFromResId != R.drawable.ic_product_placeholder }
        // Rebinding the same holder to position 1 imitates recycling; position 1 must then show
        // the placeholder, not the previous image.
        cards.adapter!!.bindViewHolder(holder, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.drawable.ic_product_placeholder, shadowOf(image.drawable).createdFromResId)
    }

    @Test fun outOfStockPageHasButtonOff() {
        val page = page(11)
        assertEquals("Brak w magazynie", page.findViewById<TextView>(R.id.tv_stock).text.toString())
        assertFalse(page.findViewById<Button>(R.id.btn_add_to_cart).isEnabled)
    }

    @Test fun pageWithoutProductCloses() {
        assertTrue(Robolectric.buildActivity(ProductDetailActivity::class.java).setup().get().isFinishing)
    }

    @Test fun emptyCartSendsNothing() {
        logIn(jan)
        cart().findViewById<Button>(R.id.btn_order).performClick()
        assertEquals("Koszyk jest pusty", ShadowToast.getTextOfLatestToast())
        assertTrue(shop.orders.isEmpty())
    }

    @Test fun removingALineUpdatesCountAndTotal() {
        SessionManager.addToCart(CartItem(Product(10, "Mąka", 5.0, "", "", 4, "", 20), 2))
        SessionManager.addToCart(CartItem(Product(11, "Cukier", 4.0, "", "", 4, "", 5), 1))
        val cart = cart()
        assertEquals("Sztuk: 3, razem: 14,00\u00A0zł", summary(cart))
        // performItemClick with position 0 runs the list's click listener, which opens the removal
        // dialog confirmed on the next line.
        cart.findViewById<ListView>(R.id.list_cart).performItemClick(null, 0, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { SessionManager.getCart().size == 1 }
        assertEquals("Sztuk: 1, razem: 4,00\u00A0zł", summary(cart))
    }
}
