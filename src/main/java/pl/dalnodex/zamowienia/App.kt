package pl.dalnodex.zamowienia

import android.app.Application
import pl.dalnodex.zamowienia.util.SessionManager

/** Sesja jest gotowa, zanim system otworzy którykolwiek ekran. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        SessionManager.init(this)
    }
}
