package com.jalrolin.tool.android.base_api_net.base_api_bean

/** One hour of the forecast: [data_time] as "yyyy-MM-dd HH:mm:ss", the weather [code] and the temperature. */
data class HourlyFcst(
    var data_time: String? = null,
    var code: String? = null,
    var temp_fc: String? = null
)
