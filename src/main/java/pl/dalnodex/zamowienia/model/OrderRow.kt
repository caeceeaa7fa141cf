package pl.dalnodex.zamowienia.model

/** Pozycja zamówienia */
data class OrderRow(
    val productId: Int,
    val productName: String,
    val quantity: Int,
    val unitPriceTaxIncl: Double
)
