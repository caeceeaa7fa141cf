/*
 * Reads a shop's catalogue, customers and orders over HTTP in two styles: XML web-service calls
 * under BASE_URL go through openConnection and parseXml and are walked as DOM trees, while the PHP
 * endpoints take and return JSON text that is read with regexes rather than a JSON parser. Every
 * public method is a suspend function that moves its work onto Dispatchers.IO. Most catch every
 * exception and return an empty list, null, -1, false or an empty map. getProductDetail throws
 * instead, and getProductsByCategory relies on that to skip single products. The customer id and
 * group id that loginCustomer parses are the kinds of values the address, price, order and history
 * calls take.
 */
package pl.dalnodex.zamowienia.api

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import pl.dalnodex.zamowienia.model.CartItem
import pl.dalnodex.zamowienia.model.Customer
import pl.dalnodex.zamowienia.model.Order
import pl.dalnodex.zamowienia.model.OrderRow
import pl.dalnodex.zamowienia.model.Product

object PrestaShopApi {
    // Adres sklepu: właściwość systemowa "shop.url" wskazuje inny serwer (np. sklep zastępczy w testach)
    val SHOP_URL: String = System.getProperty("shop.url") ?: "https://shop.example"

    val BASE_URL = "$SHOP_URL/api"
    /**
     * Sent as the Basic-auth user name by openConnection and as the ws_key query parameter in
     * product image URLs.
     */
    const val API_KEY  = "YOUR_API_KEY"
    const val CATEGORY_ID = 4

    /**
     * The PHP endpoints are opened directly with HttpURLConnection, so they get neither the
     * Authorization nor the Output-Format header.
     */
    val LOGIN_URL  = "$SHOP_URL/login.php"
    val ADDRESS_URL = "$SHOP_URL/get_address.php"
    val PRICES_URL  = "$SHOP_URL/get_prices.php"
    val CREATE_ORDER_URL = "$SHOP_URL/create_order.php"

    /**
     * Used only for BASE_URL requests, which stay GET by default; both connect and read timeouts
     * are 15 seconds, and the Basic credentials are the key with an empty password.
     */
    private fun openConnection(urlString: String): HttpURLConnection {
        val connection = URL(urlString).openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", okhttp3.Credentials.basic(API_KEY, ""))
        connection.setRequestProperty("Output-Format", "XML")
        connection.connectTimeout = 15000
        connection.readTimeout    = 15000
        return connection
    }

    /**
     * Builds a DOM for the whole response; closing the stream is left to the caller's use block.
     */
    private fun parseXml(stream: java.io.InputStream): org.w3c.dom.Document {
        val factory = DocumentBuilderFactory.newInstance()
        // Bez deklaracji DOCTYPE (encje zewnętrzne); nie każdy parser obsługuje tę opcję
        try {
            // If the parser rejects this feature, the exception is swallowed and parsing goes on
            // with the factory's defaults.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        } catch (e: ParserConfigurationException) {
        }
        val builder = factory.newDocumentBuilder()
        return builder.parse(stream)
    }

    /**
     * getAttribute returns an empty string when the attribute is missing, so <product id="7"/>
     * gives 7, while <order><id>7</id></order> falls through to the nested element; null makes
     * callers skip that element.
     */
    private fun getIdFromElement(el: org.w3c.dom.Element): Int? {
        el.getAttribute("id").toIntOrNull()?.let { return it }
        return el.getElementsByTagName("id").item(0)
            ?.textContent?.trim()?.toIntOrNull()
    }

    // ── PRODUKTY ──────────────────────────────────────────────
    suspend fun getProductsByCategory(
        categoryId: Int = CATEGORY_ID,
        onProgress: (suspend (current: Int, total: Int) -> Unit)? = null
    ): List<Product> = withContext(Dispatchers.IO) {
        // Collects products in list order and returns whatever was gathered, even after an outer
        // failure.
        val products = mutableListOf<Product>()
        try {
            // display=[id] asks only for ids and limit=100 caps the list; each id then costs one
            // further getProductDetail request, made one after another.
            val connection = openConnection(
                "$BASE_URL/products?filter%5Bid_category_default%5D=$categoryId&filter%5Bactive%5D=1&display=%5Bid%5D&limit=100"
            )
            val doc = connection.inputStream.use { parseXml(it) }
            val nodes = doc.getElementsByTagName("product")
            val total = nodes.length
            Log.d("API", "Produktów w kategorii $categoryId: $total")
            for (i in 0 until total) {
                val id = getIdFromElement(nodes.item(i) as org.w3c.dom.Element) ?: continue
                try {
                    val product = getProductDetail(id)
                    products.add(product)
                    // The callback runs on the main dispatcher with a 1-based position: the third
                    // of 40 elements reports (3, 40). Failed or id-less elements report nothing,
                    // so the count can jump.
                    withContext(Dispatchers.Main) { onProgress?.invoke(i + 1, total) }
                } catch (e: Exception) {
                    Log.e("API", "Błąd produktu $id: ${e.message}")
                }
            }
        } catch (e: Exception) {
            Log.e("API", "Błąd pobierania produktów: ${e.message}", e)
        }
        products
    }

    /**
     * Throws on a network or parse error, and also when the response has no product element,
     * because a null item cannot be cast to Element.
     */
    suspend fun getProductDetail(id: Int): Product = withContext(Dispatchers.IO) {
        val connection = openConnection("$BASE_URL/products/$id")
        val doc = connection.inputStream.use { parseXml(it) }
        val el  = doc.getElementsByTagName("product").item(0) as org.w3c.dom.Element

        // Tekst pola; dla pól wielojęzycznych wersja języka o id 1 (albo pierwsza dostępna)
        fun lt(tag: String): String {
            val nodeList = el.getElementsByTagName(tag)
            if (nodeList.length == 0) return ""
            val node = nodeList.item(0)
            val tagEl = node as? org.w3c.dom.Element
                ?: return node?.textContent?.trim() ?: ""
            val langNodes = tagEl
                .getElementsByTagName("language")
            var result: String? = null
            for (i in 0 until langNodes.length) {
                val lang = langNodes.item(i) as org.w3c.dom.Element
                if (lang.getAttribute("id") == "1") {
                    result = lang.textContent?.trim()
                    break
                }
            }
            return result ?: langNodes.item(0)?.textContent?.trim()
                ?: tagEl.textContent?.trim() ?: ""
        }

        val imageId = lt("id_default_image")
        // The image URL stays empty when the product has no default image id or it is "0".
        val imageUrl = if (imageId.isNotEmpty() && imageId != "0")
            "$BASE_URL/images/products/$id/$imageId?ws_key=$API_KEY" else ""

        // Positional Product arguments; unparsable numbers become 0 or 0.0, e.g. a price of "abc"
        // becomes 0.0.
        Product(id, lt("name"), lt("price").toDoubleOrNull()?:0.0,
            lt("description_short"), imageUrl, lt("id_category_default").toIntOrNull()?:0,
            lt("reference"), lt("quantity").toIntOrNull()?:0)
    }

    // ── LOGOWANIE ─────────────────────────────────────────────
    suspend fun loginCustomer(email: String, password: String): Customer? = withContext(Dispatchers.IO) {
        // Returns null on a non-200 status, on a body lacking the exact text "success":true with
        // no space after the colon, on a missing or zero id, or on any exception.
        try {
            val url = URL(LOGIN_URL)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true
            conn.connectTimeout = 15000
            conn.readTimeout    = 15000
            // JSONObject escapes quotes in the email and password, and toByteArray encodes the
            // text as UTF-8.
            val json = JSONObject().put("email", email).put("password", password).toString()
            conn.outputStream.use { it.write(json.toByteArray()) }

            if (conn.responseCode != 200) return@withContext null
            val response = conn.inputStream.bufferedReader().readText()
            Log.d("LOGIN_RAW", "Odpowiedź serwera: $response")

            // Parsowanie odpowiedzi PHP
            if (!response.contains("\"success\":true")) return@withContext null

            val id        = extractInt(response, "id")
            // extractInt yields 0 when "id" is absent or not a bare number, so zero is treated as
            // a failed login.
            if (id == 0) return@withContext null
            val firstname = extractField(response, "firstname")
            val lastname  = extractField(response, "lastname")
            val mail      = extractField(response, "email")
            // Absent text fields come back as "" and an absent id_group as 0, without rejecting
            // the login.
            val idGroup   = extractInt(response, "id_group")

            Customer(id, firstname, lastname, mail, idGroup)
        } catch (e: Exception) {
            Log.e("LOGIN", "Błąd: ${e.message}", e)
            null
        }
    }

    // ── ADRES ─────────────────────────────────────────────────
    suspend fun getCustomerAddressId(customerId: Int): Int = withContext(Dispatchers.IO) {
        // Returns -1 on a non-200 status, on a body without a bare numeric id_address, or on any
        // exception; {"id_address":12} gives 12, while a quoted "12" does not match.
        try {
            val url  = URL("$ADDRESS_URL?id_customer=$customerId")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout    = 15000

            if (conn.responseCode != 200) return@withContext -1
            val response = conn.inputStream.bufferedReader().readText()
            Log.d("API", "Adres response: $response")

            Regex("\"id_address\":(\\d+)").find(response)
                ?.groupValues?.get(1)?.toIntOrNull() ?: -1
        } catch (e: Exception) {
            Log.e("API", "Błąd adresu: ${e.message}")
            -1
        }
    }

    // ── ZAMÓWIENIE (przez PHP) ────────────────────────────────
    suspend fun placeOrder(
        customerId: Int,
        addressId: Int,
        items: List<CartItem>
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            // Lines with zero or negative quantity are dropped; if none remain, the order is still
            // sent with an empty items array.
            val activeItems = items.filter { it.quantity > 0 }

            // Built by string joining because every value is a number; cart lines (5, 2) and (9,
            // 0) give [{"id_product":5,"quantity":2}].
            val itemsJson = activeItems.joinToString(",") { item ->
                "{\"id_product\":${item.product.id},\"quantity\":${item.quantity}}"
            }
            val body = "{\"id_customer\":$customerId,\"id_address\":$addressId,\"items\":[$itemsJson]}"

            val url = URL(CREATE_ORDER_URL)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true
            // Order creation waits up to 30 seconds for both connect and read, twice the other
            // calls.
            conn.connectTimeout = 30000
            conn.readTimeout    = 30000
            conn.outputStream.use { it.write(body.toByteArray()) }

            // responseCode is read first; inputStream then throws for error statuses, which sends
            // the read to the catch below.
            val code = conn.responseCode
            val response = try {
                conn.inputStream.bufferedReader().readText()
            } catch (e: Exception) {
                // Przy błędzie HTTP treść odpowiedzi jest dostępna tylko w errorStream
                conn.errorStream?.bufferedReader()?.readText() ?: ""
            }
            Log.d("ORDER", "create_order response ($code): $response")
            // Success is status 200 with no exact "success":false in the body, so a 200 with an
            // empty body counts as placed.
            code == 200 && !response.contains("\"success\":false")
        } catch (e: Exception) {
            Log.e("ORDER", "Błąd zamówienia: ${e.message}", e)
            false
        }
    }

    // ── POZYCJE ZAMÓWIENIA ────────────────────────────────────
    suspend fun getOrderRows(orderId: Int): List<OrderRow> = withContext(Dispatchers.IO) {
        val rows = mutableListOf<OrderRow>()
        try {
            // Reads the first order element of the response and every order_row beneath it; on an
            // error the rows parsed so far are returned, possibly none.
            val urlConn = openConnection("$BASE_URL/orders/$orderId")
            val doc = urlConn.inputStream.use { parseXml(it) }
            val orderEl = doc.getElementsByTagName("order").item(0) as org.w3c.dom.Element
            val rowNodes = orderEl.getElementsByTagName("order_row")
            for (i in 0 until rowNodes.length) {
                val r = rowNodes.item(i) as org.w3c.dom.Element
                // Text of the first matching descendant of this row, trimmed, or "" if the tag is
                // absent.
                fun t(tag: String) = r.getElementsByTagName(tag).item(0)?.textContent?.trim() ?: ""
                rows.add(OrderRow(
                    productId       = t("product_id").toIntOrNull() ?: 0,
                    productName     = t("product_name"),
                    quantity        = t("product_quantity").toIntOrNull() ?: 0,
                    unitPriceTaxIncl = t("unit_price_tax_incl").toDoubleOrNull() ?: 0.0
                ))
            }
        } catch (e: Exception) {
            Log.e("API", "Błąd pozycji zamówienia $orderId: ${e.message}")
        }
        rows
    }

    // ── HISTORIA ZAMÓWIEŃ ─────────────────────────────────────
    suspend fun getOrdersForCustomer(customerId: Int): List<Order> = withContext(Dispatchers.IO) {
        val orders = mutableListOf<Order>()
        try {
            // The display list limits each order to the five fields read below; orders without a
            // parseable id are skipped, and an error returns the orders gathered so far.
            val connection = openConnection(
                "$BASE_URL/orders?filter%5Bid_customer%5D=$customerId&display=%5Bid,reference,total_paid,current_state,date_add%5D"
            )
            val doc   = connection.inputStream.use { parseXml(it) }
            val nodes = doc.getElementsByTagName("order")
            for (i in 0 until nodes.length) {
                val el = nodes.item(i) as org.w3c.dom.Element
                val id = getIdFromElement(el) ?: continue
                fun t(tag: String) = el.getElementsByTagName(tag).item(0)?.textContent?.trim() ?: ""
                orders.add(Order(id, t("reference"), t("total_paid").toDoubleOrNull()?:0.0,
                    t("current_state").toIntOrNull()?:0, t("date_add")))
            }
        } catch (e: Exception) { e.printStackTrace() }
        orders
    }

    // ── HELPERY ───────────────────────────────────────────────
    private fun extractField(json: String, field: String): String {
        // The field name goes into the pattern unescaped, so callers pass plain names. Only the
        // compact form matches: {"firstname":"X"} gives X, a space after the colon or an escaped
        // quote in the value does not.
        val regex = Regex("\"$field\":\"([^\"]*)\"")
        return regex.find(json)?.groupValues?.get(1) ?: ""
    }

    private fun extractInt(json: String, field: String): Int {
        // The closing quote keeps "id" from matching "id_group"; a missing, quoted or
        // Int-overflowing value gives 0.
        val regex = Regex("\"$field\":(\\d+)")
        return regex.find(json)?.groupValues?.get(1)?.toIntOrNull() ?: 0
    }

    // ── CENY PRODUKTÓW WG KATEGORII CENOWEJ ──────────────────
    suspend fun getPricesForGroup(idGroup: Int, idCategory: Int = CATEGORY_ID): Map<Int, Double> = withContext(Dispatchers.IO) {
        try {
            val urlStr = "$PRICES_URL?id_group=$idGroup&id_category=$idCategory"
            val conn = URL(urlStr).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout    = 15000

            if (conn.responseCode != 200) return@withContext emptyMap()
            val response = conn.inputStream.bufferedReader().readText()
            if (!response.contains("\"success\":true")) return@withContext emptyMap()

            val result = mutableMapOf<Int, Double>()
            // Regex zawiera \d + znak . — dla cen typu 6.500000
            val regex = Regex("\"(\\d+)\":([\\d.]+)")
            val matches = regex.findAll(response)
            for (match in matches) {
                val idProduct = match.groupValues[1].toIntOrNull() ?: continue
                val price     = match.groupValues[2].toDoubleOrNull() ?: continue
                result[idProduct] = price
            }
            Log.d("PRICES", "Pobrano ${result.size} cen dla grupy $idGroup")
            result
        } catch (e: Exception) {
            Log.e("PRICES", "Błąd pobierania cen: ${e.message}")
            emptyMap()
        }
    }
}
