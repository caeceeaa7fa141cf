/*
 * Sets up Robolectric tests that talk to one ShopStub HTTP server listening at
 * PrestaShopApi.SHOP_URL. Before each test it empties the stub and fills it with two customers,
 * five products and group 3's prices. After each test it logs out and tears down Glide. Subclasses
 * call logIn, start an activity, and then use waitFor to drive the main looper while the app's
 * requests finish on other threads.
 */
package pl.dalnodex.zamowienia

import android.os.Looper
import com.bumptech.glide.Glide
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.dalnodex.zamowienia.api.PrestaShopApi
import pl.dalnodex.zamowienia.util.SessionManager
import shopstub.ShopStub

/** Tests against the shop stand-in at PrestaShopApi.SHOP_URL, filled anew for each test. */
@RunWith(RobolectricTestRunner::class)
abstract class ShopTest {
    companion object {
        /**
         * The server starts once, on first use, and is shared by every test in the JVM; fillShop
         * resets only its data.
         */
        val shop by lazy { ShopStub(PrestaShopApi.SHOP_URL, PrestaShopApi.API_KEY) }
        val jan = ShopStub.Customer(1, "jan@example.pl", "tajne1", "Jan", "Kowalski", 3, 7)
        /**
         * Group 0 and a null address mean that Anna gets no group prices and that get_address.php
         * answers success false for her.
         */
        val anna = ShopStub.Customer(2, "anna@example.pl", "haslo2", "Anna", "Nowak", 0, null)
    }

    @Before fun fillShop() {
        shop.clear()
        shop.customers += listOf(jan, anna)
        shop.products += listOf(
            ShopStub.Product(10, 4, "Mąka", 5.0, "<p>Typ 500</p>", "MK-1", 20, imageId = 1),
            ShopStub.Product(11, 4, "Cukier", 4.0, "Biały", "CK-1", 0),
            ShopStub.Product(12, 4, " ", 3.0, stock = 5),
            ShopStub.Product(13, 5, "Sól", 2.0, stock = 5),
            ShopStub.Product(14, 4, "Stara kasza", 6.0, stock = 5, active = false))
        // The entry 11 to 0.0 is still returned by get_prices.php, but create_order.php falls back
        // to the base price 4.0 for it.
        shop.groupPrices[3] = mutableMapOf(10 to 4.5, 11 to 0.0)
    }

    @After fun endSession() {
        SessionManager.logout()
        Glide.tearDown()
    }

    /**
     * Stores the customer in SessionManager directly, without going through login.php.
     */
    fun logIn(c: ShopStub.Customer) = SessionManager.saveCustomer(c.id, c.firstname, c.lastname, c.email, c.group)

    /** Runs the main looper until the condition holds, while the app's requests run on other threads. */
    fun waitFor(condition: () -> Boolean) {
        // 200 tries with a 25 ms sleep each give the app roughly five seconds, plus looper time,
        // before the test fails.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        fail("condition not met in time")
    }
}
