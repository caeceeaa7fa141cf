/*
 * Holds an order summary: id, reference, paid total, numeric state, date string.
 */
package pl.dalnodex.zamowienia.model

data class Order(
    val id: Int,
    val reference: String,
    val totalPaid: Double,
    val state: Int,
    val dateAdd: String
)
