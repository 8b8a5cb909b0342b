// Stand-in for the synthetic view properties of layout view_city_selector (kotlin-android-extensions).
package kotlinx.android.synthetic.main.view_city_selector.view

import android.view.View
import android.widget.ProgressBar
import android.widget.Spinner
import com.selneria.app.R

/**
 * Unlike the plugin's platform-typed properties, which give null for a missing id, the non-null
 * type here makes such an access throw at once.
 */
val View.spinnerCountries: Spinner get() = findViewById(R.id.spinnerCountries)
val View.spinnerStates: Spinner get() = findViewById(R.id.spinnerStates)
val View.spinnerCities: Spinner get() = findViewById(R.id.spinnerCities)
val View.progressBarCountries: ProgressBar get() = findViewById(R.id.progressBarCountries)
val View.progressBarStates: ProgressBar get() = findViewById(R.id.progressBarStates)
val View.progressBarCities: ProgressBar get() = findViewById(R.id.progressBarCities)
