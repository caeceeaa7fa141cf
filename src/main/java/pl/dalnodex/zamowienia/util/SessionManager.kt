/*
 * Keeps the logged-in customer in private SharedPreferences and the cart in an in-memory list,
 * both shared across the whole process. init must run before any customer method, because prefs is
 * lateinit and throws if it is read before assignment. The cart is not persisted, so it is lost
 * when the process ends. logout clears both.
 */
package pl.dalnodex.zamowienia.util

import android.content.Context
import android.content.SharedPreferences
import pl.dalnodex.zamowienia.model.CartItem

object SessionManager {
    private const val PREF_NAME = "OrderSession"
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    fun saveCustomer(id: Int, firstname: String, lastname: String, email: String, idGroup: Int) {
        prefs.edit()
            .putInt("customer_id", id)
            .putString("customer_firstname", firstname)
            .putString("customer_lastname", lastname)
            .putString("customer_email", email)
            .putInt("customer_id_group", idGroup)
            .apply()
    }

    /**
     * A customer_id of -1 means no one is logged in, and getCustomerId returns that same -1.
     */
    fun isLoggedIn(): Boolean = prefs.getInt("customer_id", -1) != -1

    fun getCustomerId(): Int = prefs.getInt("customer_id", -1)

    fun getCustomerIdGroup(): Int = prefs.getInt("customer_id_group", 0)

    /**
     * If both names are missing the result is a single space.
     */
    fun getCustomerName(): String = "${prefs.getString("customer_firstname", "")} ${prefs.getString("customer_lastname", "")}"

    fun getCustomerEmail(): String = prefs.getString("customer_email", "") ?: ""

    fun logout() {
        prefs.edit().clear().apply()
        cartItems.clear()
    }

    // Cart
    private val cartItems = mutableListOf<CartItem>()

    /**
     * Returns the backing mutable list itself, so it reflects every later change.
     */
    fun getCart(): List<CartItem> = cartItems

    /**
     * Items are matched by product id, for example adding 2 and then 3 of the same product leaves
     * one entry with quantity 5, and the second CartItem object is dropped.
     */
    fun addToCart(item: CartItem) {
        val existing = cartItems.find { it.product.id == item.product.id }
        if (existing != null) {
            existing.quantity += item.quantity
        } else {
            cartItems.add(item)
        }
    }

    fun removeFromCart(productId: Int): Boolean {
        // Returns true if at least one item was removed.
        return cartItems.removeAll { it.product.id == productId }
    }

    fun getCartTotal(): Double = cartItems.sumOf { it.product.price * it.quantity }

    fun getCartCount(): Int = cartItems.sumOf { it.quantity }

    fun clearCart() { cartItems.clear() }
}
