// Stand-in for the shop: PrestaShop's web service (products, images, orders) and the four PHP scripts
// beside it (login.php, get_address.php, get_prices.php, create_order.php), on the JDK's HTTP server.
// Written from what the app's PrestaShopApi calls, and no more; it answers from the customers, products,
// group prices and orders that it holds.
package shopstub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import javax.imageio.ImageIO
import org.json.JSONObject

class ShopStub(url: String, private val apiKey: String) {
    data class Customer(val id: Int, val email: String, val password: String, val firstname: String,
                        val lastname: String, val group: Int, val addressId: Int?)
    data class Product(val id: Int, val category: Int, val name: String, val price: Double,
                       val description: String = "", val reference: String = "", val stock: Int = 0,
                       val imageId: Int = 0, val active: Boolean = true)
    data class Row(val productId: Int, val name: String, val quantity: Int, val unitPrice: Double)
    data class Order(val id: Int, val customerId: Int, val reference: String, val state: Int,
                     val date: String, val rows: List<Row>) {
        val totalPaid get() = rows.sumOf { it.quantity * it.unitPrice }
    }

    val customers = mutableListOf<Customer>()
    val products = mutableListOf<Product>()
    /** id_group -> id_product -> price */
    val groupPrices = mutableMapOf<Int, MutableMap<Int, Double>>()
    val orders = mutableListOf<Order>()

    private val server = URI(url).let { HttpServer.create(InetSocketAddress(it.host, it.port), 0) }

    init {
        server.createContext("/") { ex -> synchronized(this) { handle(ex) } }
        server.start()
    }

    fun clear() = synchronized(this) { customers.clear(); products.clear(); groupPrices.clear(); orders.clear() }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        try {
            when {
                path == "/login.php" -> login(ex)
                path == "/get_address.php" -> {
                    val address = customers.find { it.id == query["id_customer"]?.toIntOrNull() }?.addressId
                    json(ex, if (address == null) JSONObject().put("success", false)
                             else JSONObject().put("success", true).put("id_address", address))
                }
                path == "/get_prices.php" -> {
                    val prices = JSONObject()
                    val group = groupPrices[query["id_group"]?.toIntOrNull()] ?: emptyMap()
                    products.filter { it.category == query["id_category"]?.toIntOrNull() && it.id in group }
                        .forEach { prices.put(it.id.toString(), group.getValue(it.id)) }
                    json(ex, JSONObject().put("success", true).put("prices", prices))
                }
                path == "/create_order.php" -> createOrder(ex)
                !path.startsWith("/api/") -> send(ex, 404, "text/plain", "Not found".toByteArray())
                !authorized(ex, query) -> send(ex, 401, "text/plain", "Unauthorized".toByteArray())
                else -> webService(ex, path.removePrefix("/api/").split("/"), query)
            }
        } catch (e: Exception) {
            send(ex, 500, "text/plain", e.toString().toByteArray())
        }
    }

    private fun login(ex: HttpExchange) {
        val body = JSONObject(ex.requestBody.readBytes().decodeToString())
        val c = customers.find { it.email == body.optString("email") && it.password == body.optString("password") }
            ?: return json(ex, JSONObject().put("success", false).put("error", "Nieprawidłowy e-mail lub hasło"))
        json(ex, JSONObject().put("success", true).put("customer", JSONObject().put("id", c.id)
            .put("firstname", c.firstname).put("lastname", c.lastname).put("email", c.email).put("id_group", c.group)))
    }

    private fun createOrder(ex: HttpExchange) {
        val body = JSONObject(ex.requestBody.readBytes().decodeToString())
        val customer = customers.find { it.id == body.optInt("id_customer") }
        val items = body.optJSONArray("items")
        val error = when {
            customer == null -> "Nieznany klient"
            customer.addressId == null || customer.addressId != body.optInt("id_address") -> "Nieprawidłowy adres"
            items == null || items.length() == 0 -> "Brak pozycji"
            else -> null
        }
        if (error != null) return json(ex, JSONObject().put("success", false).put("error", error))
        val rows = (0 until items!!.length()).map { i ->
            val item = items.getJSONObject(i)
            val product = products.find { it.id == item.optInt("id_product") }
                ?: return json(ex, JSONObject().put("success", false).put("error", "Nieznany towar"))
            val price = groupPrices[customer!!.group]?.get(product.id)?.takeIf { it > 0 } ?: product.price
            Row(product.id, product.name, item.optInt("quantity"), price)
        }
        val id = orders.size + 1
        orders += Order(id, customer!!.id, "ZAM%06d".format(id), 1,
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date()), rows)
        json(ex, JSONObject().put("success", true).put("id_order", id))
    }

    private fun authorized(ex: HttpExchange, query: Map<String, String>): Boolean {
        val header = ex.requestHeaders.getFirst("Authorization")
            ?: return query["ws_key"] == apiKey
        val user = runCatching { String(Base64.getDecoder().decode(header.removePrefix("Basic ").trim())) }
            .getOrDefault("").substringBefore(":")
        return header.startsWith("Basic ") && user == apiKey
    }

    private fun webService(ex: HttpExchange, parts: List<String>, query: Map<String, String>) {
        val id = parts.getOrNull(1)?.toIntOrNull()
        val xml = when {
            // This stub ignores the display parameter: a product list always carries ids only, and
            // the order list below always carries reference, total, state and date. PrestaShop's
            // web service chooses list fields from display and gives only ids without it.
            parts == listOf("products") -> {
                // PrestaShop's web service also accepts limit as offset,count. This stub reads
                // only a plain count, so such a value parses to null and the whole filtered list
                // is returned.
                val limit = query["limit"]?.toIntOrNull() ?: Int.MAX_VALUE
                products.filter { p ->
                    query["filter[id_category_default]"].let { it == null || it == p.category.toString() } &&
                        query["filter[active]"].let { it == null || it == (if (p.active) "1" else "0") }
                }.take(limit).joinToString("", "<products>", "</products>") { "<product><id>${it.id}</id></product>" }
            }
            parts.size == 2 && parts[0] == "products" -> products.find { it.id == id }?.let { p ->
                "<product><id>${p.id}</id><id_category_default>${p.category}</id_category_default>" +
                    "<id_default_image>${p.imageId}</id_default_image><reference>${esc(p.reference)}</reference>" +
                    "<price>${p.price}</price><quantity>${p.stock}</quantity>" +
                    "<name><language id=\"1\">${esc(p.name)}</language></name>" +
                    "<description_short><language id=\"1\">${esc(p.description)}</language></description_short></product>"
            }
            parts.size == 4 && parts[0] == "images" && parts[1] == "products" -> {
                val product = products.find { it.id == parts[2].toIntOrNull() && it.imageId > 0 && it.imageId == parts[3].toIntOrNull() }
                    ?: return send(ex, 404, "text/plain", "Not found".toByteArray())
                // PrestaShop's web service returns the image stored for the product. This stub
                // instead draws a fresh 64×64 PNG in a single colour derived from the product id.
                val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
                image.createGraphics().apply { color = Color(product.id * 40 % 256, 120, 200); fillRect(0, 0, 64, 64) }
                val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
                return send(ex, 200, "image/png", png)
            }
            parts == listOf("orders") -> orders
                .filter { o -> query["filter[id_customer]"].let { it == null || it == o.customerId.toString() } }
                .joinToString("", "<orders>", "</orders>") { o ->
                    "<order><id>${o.id}</id><reference>${o.reference}</reference><total_paid>${o.totalPaid}</total_paid>" +
                        "<current_state>${o.state}</current_state><date_add>${o.date}</date_add></order>"
                }
            parts.size == 2 && parts[0] == "orders" -> orders.find { it.id == id }?.let { o ->
                o.rows.joinToString("", "<order><id>${o.id}</id><associations><order_rows>", "</order_rows></associations></order>") {
                    "<order_row><product_id>${it.productId}</product_id><product_name>${esc(it.name)}</product_name>" +
                        "<product_quantity>${it.quantity}</product_quantity><unit_price_tax_incl>${it.unitPrice}</unit_price_tax_incl></order_row>"
                }
            }
            else -> null
        } ?: return send(ex, 404, "text/plain", "Not found".toByteArray())
        send(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><prestashop>$xml</prestashop>".toByteArray())
    }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun json(ex: HttpExchange, body: JSONObject) = send(ex, 200, "application/json", body.toString().toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
