/*
 * Holds a customer's id, names and email; idGroup defaults to 0.
 */
package pl.dalnodex.zamowienia.model

data class Customer(
    val id: Int,
    val firstname: String,
    val lastname: String,
    val email: String,
    val idGroup: Int = 0
)
