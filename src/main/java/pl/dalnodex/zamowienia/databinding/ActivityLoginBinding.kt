/*
 * Inflates the login layout with no parent and exposes the email and password fields and the login
 * button as typed properties, found once at construction.
 */
package pl.dalnodex.zamowienia.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import pl.dalnodex.zamowienia.R

/** Written by hand as view binding would generate it for layout/activity_login.xml. */
class ActivityLoginBinding private constructor(val root: LinearLayout) {
    val etEmail: EditText = root.findViewById(R.id.et_email)
    val etPassword: EditText = root.findViewById(R.id.et_password)
    val btnLogin: Button = root.findViewById(R.id.btn_login)

    companion object {
        // The root must be a LinearLayout, or the cast throws.
        fun inflate(inflater: LayoutInflater) =
            ActivityLoginBinding(inflater.inflate(R.layout.activity_login, null) as LinearLayout)
    }
}
