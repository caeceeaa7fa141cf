/*
 * Robolectric tests of signing in and of the cart rules kept by SessionManager. The login cases
 * reach the screen through the launcher intent the manifest declares, so changing the entry
 * activity fails them. Each case types into the fields, taps the button and waits for the
 * asynchronous result. It then checks whether the screen is finishing, which activity started next
 * and what the session stored.
 */
package pl.dalnodex.zamowienia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pl.dalnodex.zamowienia.model.CartItem
import pl.dalnodex.zamowienia.model.Product
import pl.dalnodex.zamowienia.ui.login.LoginActivity
import pl.dalnodex.zamowienia.ui.products.ProductListActivity
import pl.dalnodex.zamowienia.util.SessionManager

class LoginTest : ShopTest() {

    /** The activity that the launcher starts, as the manifest names it. */
    private fun launcher(): LoginActivity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    }

    private fun typeAndLogIn(activity: LoginActivity, email: String, password: String) {
        activity.findViewById<android.widget.EditText>(R.id.et_email).setText(email)
        activity.findViewById<android.widget.EditText>(R.id.et_password).setText(password)
        activity.findViewById<android.view.View>(R.id.btn_login).performClick()
    }

    @Test fun rightPairStoresCustomerAndOpensOrderForm() {
        val activity = launcher()
        typeAndLogIn(activity, "jan@example.pl", "tajne1")
        waitFor { activity.isFinishing }
        assertEquals(ProductListActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertEquals(1, SessionManager.getCustomerId())
        assertEquals(3, SessionManager.getCustomerIdGroup())
        // The stored name joins the first and last name with a space.
        assertEquals("Jan Kowalski", SessionManager.getCustomerName())
        assertEquals("jan@example.pl", SessionManager.getCustomerEmail())
    }

    @Test fun wrongPairStaysWithMessage() {
        val activity = launcher()
        typeAndLogIn(activity, "jan@example.pl", "zle")
        // Waits for the error toast itself, because the failed request finishes asynchronously.
        waitFor { ShadowToast.getTextOfLatestToast() == "Nieprawidłowy e-mail lub hasło" }
        assertFalse(activity.isFinishing)
        assertFalse(SessionManager.isLoggedIn())
    }

    @Test fun emptyFieldSendsNothing() {
        val activity = launcher()
        typeAndLogIn(activity, "jan@example.pl", "")
        assertEquals("Wpisz e-mail i hasło", ShadowToast.getTextOfLatestToast())
        // The button stays enabled and nothing starts, because empty fields are rejected before
        // any request is made.
        assertTrue(activity.findViewById<android.view.View>(R.id.btn_login).isEnabled)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test fun storedCustomerGoesStraightOn() {
        logIn(jan)
        val activity = launcher()
        // With a customer already stored, the screen finishes in onCreate without showing the
        // form.
        assertTrue(activity.isFinishing)
        assertEquals(ProductListActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test fun cartRules() {
        val flour = Product(10, "Mąka", 4.5, "", "", 4, "MK-1", 20)
        val sugar = Product(11, "Cukier", 4.0, "", "", 4, "CK-1", 5)
        SessionManager.addToCart(CartItem(flour, 1))
        // A copy of the same product merges into the existing line, so flour ends as one line of
        // 3.
        SessionManager.addToCart(CartItem(flour.copy(), 2))
        SessionManager.addToCart(CartItem(sugar, 1))
        assertEquals(2, SessionManager.getCart().size)
        assertEquals(3, SessionManager.getCart()[0].quantity)
        assertEquals(4, SessionManager.getCartCount())
        // 3 × 4,50 + 1 × 4,00 = 17,50; the count is 3 + 1 = 4.
        assertEquals(17.5, SessionManager.getCartTotal(), 0.001)
        assertTrue(SessionManager.removeFromCart(11))
        // removeFromCart reports whether a line was removed, so the second call for 11 returns
        // false.
        assertFalse(SessionManager.removeFromCart(11))
        // Without sugar, the total is 3 × 4,50 = 13,50.
        assertEquals(13.5, SessionManager.getCartTotal(), 0.001)
        logIn(jan)
        // Logging out also empties the cart, not only the customer data.
        SessionManager.logout()
        assertTrue(SessionManager.getCart().isEmpty())
        assertFalse(SessionManager.isLoggedIn())
    }
}
