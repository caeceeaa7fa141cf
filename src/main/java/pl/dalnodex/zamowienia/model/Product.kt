/*
 * Holds immutable product data; CartItem adds its own quantity, separate from this one.
 */
package pl.dalnodex.zamowienia.model

data class Product(
    val id: Int,
    val name: String,
    val price: Double,
    val description: String,
    val imageUrl: String,
    val categoryId: Int,
    val reference: String,
    val quantity: Int
)
