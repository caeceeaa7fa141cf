/*
 * Signs a customer in against the shop and stores them in SessionManager before moving to
 * ProductListActivity. If a customer is already stored, onCreate skips the layout and forwards at
 * once, so binding stays unset on that path and login is never reached. Both paths go through
 * openProducts, which finishes this screen so Back does not return to it.
 */
package pl.dalnodex.zamowienia.ui.login

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import pl.dalnodex.zamowienia.api.PrestaShopApi
import pl.dalnodex.zamowienia.databinding.ActivityLoginBinding
import pl.dalnodex.zamowienia.ui.products.ProductListActivity
import pl.dalnodex.zamowienia.util.SessionManager

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A customer already stored goes straight to the order form.
        if (SessionManager.isLoggedIn()) { openProducts(); return }

        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnLogin.setOnClickListener { login() }
    }

    private fun login() {
        // The email is trimmed but the password is sent as typed, so spaces in a password count.
        val email = binding.etEmail.text.toString().trim()
        val password = binding.etPassword.text.toString()
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Wpisz e-mail i hasło", Toast.LENGTH_SHORT).show()
            return
        }
        // Disabled while the sign-in request runs so repeated taps cannot start parallel requests;
        // it is re-enabled before the result is checked.
        binding.btnLogin.isEnabled = false
        lifecycleScope.launch {
            val customer = PrestaShopApi.loginCustomer(email, password)
            binding.btnLogin.isEnabled = true
            if (customer == null) {
                Toast.makeText(this@LoginActivity, "Nieprawidłowy e-mail lub hasło", Toast.LENGTH_SHORT).show()
                return@launch
            }
            SessionManager.saveCustomer(customer.id, customer.firstname, customer.lastname, customer.email, customer.idGroup)
            openProducts()
        }
    }

    private fun openProducts() {
        startActivity(Intent(this, ProductListActivity::class.java))
        finish()
    }
}
