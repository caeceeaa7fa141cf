package pl.dalnodex.zamowienia.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import pl.dalnodex.zamowienia.R

/** Written by hand as view binding would generate it for layout/activity_image_viewer.xml. */
class ActivityImageViewerBinding private constructor(val root: FrameLayout) {
    val ivFull: ImageView = root.findViewById(R.id.iv_full)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityImageViewerBinding(inflater.inflate(R.layout.activity_image_viewer, null) as FrameLayout)
    }
}
