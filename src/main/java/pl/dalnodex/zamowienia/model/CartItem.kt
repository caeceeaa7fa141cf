/*
 * Pairs a Product with a quantity that stays mutable, changed in place.
 */
package pl.dalnodex.zamowienia.model

data class CartItem(val product: Product, var quantity: Int)
