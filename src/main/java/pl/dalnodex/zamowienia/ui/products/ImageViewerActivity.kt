/*
 * Shows one image full screen from a URL passed in the launching intent. Glide fetches it with an
 * Authorization header, and a tap on the image or on the surrounding layout closes the screen.
 */
package pl.dalnodex.zamowienia.ui.products

import android.os.Bundle
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import okhttp3.Credentials
import androidx.appcompat.app.AppCompatActivity
import pl.dalnodex.zamowienia.api.PrestaShopApi
import pl.dalnodex.zamowienia.databinding.ActivityImageViewerBinding

class ImageViewerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityImageViewerBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityImageViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra closes the activity at once, and the return stops the code below from
        // running without a URL.
        val imageUrl = intent.getStringExtra("image_url") ?: run { finish(); return }

        // The image host expects basic auth with the API key as user name and an empty password
        val glideUrl = GlideUrl(
            imageUrl,
            LazyHeaders.Builder()
                .addHeader("Authorization", Credentials.basic(PrestaShopApi.API_KEY, ""))
                .build()
        )

        Glide.with(this)
            .load(glideUrl)
            .into(binding.ivFull)

        // Both the image and the root get the listener, so a tap outside the image's bounds also
        // dismisses the viewer.
        binding.ivFull.setOnClickListener { finish() }
        binding.root.setOnClickListener { finish() }
    }
}
