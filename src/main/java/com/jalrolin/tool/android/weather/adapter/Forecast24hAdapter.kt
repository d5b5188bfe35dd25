/*
 * Shows hourly forecasts in a RecyclerView. setHourlyForecasts replaces the held list and redraws
 * everything, getItemCount reports that list's size, and onBindViewHolder fills each row's hour,
 * icon and temperature from the entry at its position.
 */
package com.jalrolin.tool.android.weather.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalrolin.tool.android.base_api_net.base_api_bean.HourlyFcst
import com.jalrolin.tool.android.common.StringDecoder
import com.jalrolin.tool.android.common.databinding.ItemForecase24hBinding

class Forecast24hAdapter(val context: Context) :
    RecyclerView.Adapter<Forecast24hAdapter.ForecastViewHolder>() {
    private val hourlyForecasts: MutableList<HourlyFcst> = mutableListOf()
    /**
     * data_time must be a String of at least 13 characters, or the cast or substring throws;
     * indices 11 and 12 become the hour.
     */
    override fun onBindViewHolder(holder: ForecastViewHolder, position: Int) {
        // Hour part of the timestamp
        val time = (hourlyForecasts[position].data_time as String).substring(11, 13)
        // Row 0 gets a decoded label without the hour; later rows append a decoded suffix to the
        // hour.
        if (position == 0) {
            holder.binding.tvHour.setText(StringDecoder.decode("", ""))
        } else {
            holder.binding.tvHour.setText(
                time + StringDecoder.decode(
                    "",
                    ""
                )
            )
        }
        holder.binding.ivHourStatus.setImageResourceName(hourlyForecasts[position].code)
        holder.binding.tvTemp.text = hourlyForecasts[position].temp_fc
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ForecastViewHolder {
        return ForecastViewHolder(
            ItemForecase24hBinding.inflate(
                LayoutInflater.from(context),
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return hourlyForecasts.size
    }

    fun setHourlyForecasts(forecasts: List<HourlyFcst>) {
        // Copies the entries, so later edits to the caller's list stay hidden until the next call.
        hourlyForecasts.clear()
        hourlyForecasts.addAll(forecasts)
        notifyDataSetChanged()
    }

    class ForecastViewHolder(val binding: ItemForecase24hBinding) :
        RecyclerView.ViewHolder(binding.root)
}
