/*
 * Fills a Forecast24hAdapter inside a plain activity with three hourly rows. It then checks what
 * each bound row shows: the hour text, the temperature text as given, and the icon looked up by
 * using the code as a drawable name.
 */
package com.jalrolin.tool.android.weather.adapter

import android.app.Activity
import android.os.Looper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalrolin.tool.android.base_api_net.base_api_bean.HourlyFcst
import com.jalrolin.tool.android.common.R
import com.jalrolin.tool.android.common.databinding.ItemForecase24hBinding
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Forecast24hAdapterTest {
    @Test
    fun rowsShowHourIconAndTemperature() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val recycler = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        val adapter = Forecast24hAdapter(activity).also { recycler.adapter = it }
        activity.setContentView(recycler)
        // NamedImageView resolves the code as a drawable name. open_flash and auto_flash give
        // those drawables, while no_such_icon gives id 0 and no image.
        adapter.setHourlyForecasts(listOf(
            HourlyFcst("2026-12-16 13:00:00", "open_flash", "5"),
            HourlyFcst("2026-12-16 14:00:00", "auto_flash", "6"),
            HourlyFcst("2026-12-16 15:00:00", "no_such_icon", "-1")
        ))
        // Idling lets the RecyclerView lay out and bind its rows before they are read.
        shadowOf(Looper.getMainLooper()).idle()

        // Child index matches adapter position here only because all three rows fit unscrolled.
        val rows = (0 until 3).map { ItemForecase24hBinding.bind(recycler.getChildAt(it)) }
        // the hidden "now" label and hour suffix are empty at run time
        assertEquals(listOf("", "14", "15"), rows.map { it.tvHour.text.toString() })
        // The temperature text is shown as given, including the minus sign of -1.
        assertEquals(listOf("5", "6", "-1"), rows.map { it.tvTemp.text.toString() })
        // A row whose code matches no drawable has no drawable at all, hence null.
        assertEquals(listOf(R.drawable.open_flash, R.drawable.auto_flash, null),
            rows.map { it.ivHourStatus.drawable?.let { icon -> shadowOf(icon).createdFromResId } })
    }
}
