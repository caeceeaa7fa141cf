/*
 * Robolectric tests of the order form in ProductListActivity, where a customer types a quantity
 * per product and sends them all as one order; they also cover the image viewer and logout.
 * openForm logs a customer in and waits for the order button to be enabled, which the tests take
 * as products loaded. rows lays out the list so every row has a view holder. order presses the
 * order button, confirms the summary dialog and returns whichever dialog comes next, success or
 * error. Results are checked in the form's toolbar title and in the stub shop's stored orders.
 */
package pl.dalnodex.zamowienia

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pl.dalnodex.zamowienia.api.PrestaShopApi
import pl.dalnodex.zamowienia.ui.login.LoginActivity
import pl.dalnodex.zamowienia.ui.orders.OrdersActivity
import pl.dalnodex.zamowienia.ui.products.ImageViewerActivity
import pl.dalnodex.zamowienia.ui.products.ProductListActivity
import pl.dalnodex.zamowienia.util.SessionManager
import shopstub.ShopStub

class OrderFormTest : ShopTest() {

    private fun openForm(customer: ShopStub.Customer): ProductListActivity {
        logIn(customer)
        val activity = Robolectric.buildActivity(ProductListActivity::class.java).setup().get()
        waitFor { activity.findViewById<Button>(R.id.btn_order).isEnabled }
        return activity
    }

    private fun rows(activity: ProductListActivity): List<RecyclerView.ViewHolder> {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // A measure and layout pass is needed before findViewHolderForAdapterPosition returns
        // holders; a height of 2000 px fits every listed row.
        list.measure(0, 0); list.layout(0, 0, 480, 2000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!! }
    }

    /** Types a quantity into a row, as a customer does: the field gets focus, then loses it. */
    private fun type(row: RecyclerView.ViewHolder, quantity: String) {
        val field = row.itemView.findViewById<EditText>(R.id.et_quantity)
        field.requestFocus()
        field.setText(quantity)
        field.clearFocus()
    }

    private fun order(activity: ProductListActivity, value: String? = null): AlertDialog {
        activity.findViewById<Button>(R.id.btn_order).performClick()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        // When a value is given, the confirm dialog must show it after "Wartość: ".
        value?.let { assertTrue(text(confirm).contains("Wartość: $it")) }
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The result dialog appears only after the asynchronous order call, so the wait ends once
        // a different dialog is the latest.
        waitFor { ShadowDialog.getLatestDialog() != confirm }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Reads a dialog's message by default; pass another id, such as the alert title, to read that
     * view instead.
     */
    private fun text(dialog: Dialog, id: Int = android.R.id.message) = dialog.findViewById<TextView>(id).text.toString()

    @Test fun typedQuantitiesBecomeAnOrderAtGroupPrices() {
        val activity = openForm(jan)
        val rows = rows(activity)
        // Blank name dropped; the inactive product and the other category are not listed.
        assertEquals(listOf("Mąka", "Cukier"), rows.map { it.itemView.findViewById<TextView>(R.id.tv_name).text.toString() })
        // The group price replaces the base price; a zero group price keeps the base one.
        assertEquals(listOf("4,50\u00A0zł", "4,00\u00A0zł"), rows.map { it.itemView.findViewById<TextView>(R.id.tv_price).text.toString() })
        type(rows[0], "3")
        type(rows[1], "2")
        // The title gives lines / units / value: 3 × 4,50 + 2 × 4,00 = 21,50 zł over 2 lines and 5
        // units.
        assertEquals("2 poz. / 5 szt. / 21,50\u00A0zł", activity.supportActionBar!!.title.toString())

        val done = order(activity, "21,50\u00A0zł")
        assertEquals("Zamówienie złożone", text(done, androidx.appcompat.R.id.alertTitle))
        val placed = shop.orders.single()
        assertEquals(jan.id, placed.customerId)
        // Each row keeps the group unit price shown in the form, not the base price.
        assertEquals(listOf(ShopStub.Row(10, "Mąka", 3, 4.5), ShopStub.Row(11, "Cukier", 2, 4.0)), placed.rows)
        assertEquals(21.5, placed.totalPaid, 0.001)
        // After a placed order, the summary title is empty.
        assertEquals("", activity.supportActionBar!!.title.toString())

        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets the dialog button's handler run before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(OrdersActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test fun noQuantityIsTold() {
        val activity = openForm(jan)
        activity.findViewById<Button>(R.id.btn_order).performClick()
        // With no quantity typed, the order stops at a toast.
        assertEquals("Wpisz ilość przy przynajmniej jednym produkcie", ShadowToast.getTextOfLatestToast())
    }

    @Test fun noAddressShowsErrorAndSendsNothing() {
        // This customer has no delivery address in the stub shop, so the order fails at the
        // address step.
        val activity = openForm(anna)
        type(rows(activity)[0], "1")
        assertTrue(text(order(activity)).startsWith("Nie znaleziono adresu dostawy"))
        assertTrue(shop.orders.isEmpty())
        assertTrue(activity.findViewById<Button>(R.id.btn_order).isEnabled)
    }

    @Test fun refusedOrderKeepsQuantities() {
        val activity = openForm(jan)
        type(rows(activity)[0], "2")
        // Deleting product 10 from the stub shop after the form has loaded makes the shop refuse
        // the order.
        shop.products.removeAll { it.id == 10 }
        assertEquals("Nie udało się złożyć zamówienia. Spróbuj ponownie.", text(order(activity)))
        // The typed quantity survives: 2 × 4,50 = 9,00 zł on one line.
        assertEquals("1 poz. / 2 szt. / 9,00\u00A0zł", activity.supportActionBar!!.title.toString())
    }

    @Test fun noProductsShowsEmptyText() {
        shop.products.clear()
        logIn(jan)
        val activity = Robolectric.buildActivity(ProductListActivity::class.java).setup().get()
        // isShown needs the view and all its ancestors to be visible, so this waits for the empty
        // text to actually appear.
        waitFor { activity.findViewById<TextView>(R.id.tv_empty).isShown }
        assertFalse(activity.findViewById<Button>(R.id.btn_order).isEnabled)
    }

    @Test fun thumbnailOpensFullImage() {
        val activity = openForm(jan)
        rows(activity)[0].itemView.findViewById<ImageView>(R.id.iv_thumb).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ImageViewerActivity::class.java.name, intent.component?.className)
        // The thumbnail passes, as "image_url", the same full image URL that the detail call
        // returns.
        assertEquals(runBlocking { PrestaShopApi.getProductDetail(10) }.imageUrl, intent.getStringExtra("image_url"))
    }

    /** Without a thumbnail loaded first, as Glide would serve the image from its cache then. */
    @Test fun imageViewerLoadsWithApiKeyAndClosesOnTap() {
        val url = runBlocking { PrestaShopApi.getProductDetail(10) }.imageUrl
        val viewer = Robolectric.buildActivity(ImageViewerActivity::class.java,
            Intent().putExtra("image_url", url)).setup().get()
        val image = viewer.findViewById<ImageView>(R.id.iv_full)
        // A non-null drawable means the image request completed; a tap then closes the viewer.
        waitFor { image.drawable != null }
        image.performClick()
        assertTrue(viewer.isFinishing)

        val empty = Robolectric.buildActivity(ImageViewerActivity::class.java, Intent()).setup().get()
        // Without an "image_url" extra, the viewer finishes at once.
        assertTrue(empty.isFinishing)
    }

    @Test fun logoutClearsSessionAndCart() {
        val activity = openForm(jan)
        SessionManager.addToCart(pl.dalnodex.zamowienia.model.CartItem(
            pl.dalnodex.zamowienia.model.Product(10, "Mąka", 5.0, "", "", 4, "", 1), 1))
        shadowOf(activity).clickMenuItem(R.id.action_logout)
        assertFalse(SessionManager.isLoggedIn())
        assertTrue(SessionManager.getCart().isEmpty())
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component?.className)
        // The flags must equal exactly NEW_TASK and CLEAR_TASK, which start login in a fresh task
        // with the earlier screens removed.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags)
    }
}
