/*
 * Checks the orders screen against the stub shop. Orders are placed through the app's own
 * PrestaShopApi, a customer is logged in, and OrdersActivity is started. The tests then wait for
 * its list, its details dialog or its empty state.
 */
package pl.dalnodex.zamowienia

import android.view.View
import android.widget.ListView
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import pl.dalnodex.zamowienia.api.PrestaShopApi
import pl.dalnodex.zamowienia.model.CartItem
import pl.dalnodex.zamowienia.ui.orders.OrdersActivity

class OrdersTest : ShopTest() {

    /**
     * Places a one-line order through the real API client: it fetches product details first, then
     * posts to the stub's create_order.php and asserts that the call succeeded. runBlocking lets
     * these suspend calls run from a plain test method.
     */
    private fun place(customerId: Int, addressId: Int, productId: Int, quantity: Int) = runBlocking {
        assertTrue(PrestaShopApi.placeOrder(customerId, addressId,
            listOf(CartItem(PrestaShopApi.getProductDetail(productId), quantity))))
    }

    @Test fun customersOrdersAndTheirRowsShow() {
        // This third customer copies jan's group 3 and has address 8, so the stub's address check
        // accepts the second order below.
        shop.customers += jan.copy(id = 3, email = "ewa@example.pl", addressId = 8)
        place(1, 7, 10, 3)
        place(3, 8, 10, 1)
        // Group 3's price for product 11 is 0.0, which the stub treats as no group price, so order
        // 3 is 2 × 4.0 = 8.0.
        place(1, 7, 11, 2)
        logIn(jan)
        val activity = Robolectric.buildActivity(OrdersActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.list_orders)
        // Jan owns orders 1 and 3, and order 2 belongs to customer 3, so two rows are expected.
        waitFor { list.adapter?.count == 2 }
        assertEquals("ZAM000001", list.adapter.getItem(0).toString().substringBefore(" "))
        assertTrue(list.adapter.getItem(1).toString().startsWith("ZAM000003"))
        // Order 1 is 3 × the group price 4.5 = 13.5.
        assertTrue(list.adapter.getItem(0).toString().contains("13,50"))

        list.performItemClick(null, 0, 0)
        waitFor { ShadowDialog.getLatestDialog() != null }
        val rows = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        assertEquals("Mąka: 3 szt. × 4,50\u00A0zł", rows)
    }

    @Test fun noOrdersShowsEmptyText() {
        logIn(anna)
        val activity = Robolectric.buildActivity(OrdersActivity::class.java).setup().get()
        // Anna has no orders, because the stub is cleared before each test, so once loading ends
        // only the empty text should show.
        waitFor { activity.findViewById<View>(R.id.progress_bar).visibility == View.GONE }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_empty).visibility)
    }
}
