// Stand-in for the kotlinx.android.synthetic views of fragment_resource_overlay: the compiler
// plugin no longer runs, so these look the views up by id.
package kotlinx.android.synthetic.main.fragment_resource_overlay.view

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.melrorel.campusshield.R

val View.headerResourceOverlay: ConstraintLayout get() = findViewById(R.id.headerResourceOverlay)
val View.resourceLabel: TextView get() = findViewById(R.id.resourceLabel)
val View.emergencySlider: FrameLayout get() = findViewById(R.id.emergencySlider)
val View.closeResourceOverlay: TextView get() = findViewById(R.id.closeResourceOverlay)
val View.resourceRecyclerView: RecyclerView get() = findViewById(R.id.resourceRecyclerView)
