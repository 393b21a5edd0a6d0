package com.prisafen.frpc

import org.junit.Assert.assertEquals
import org.junit.Test

class MainScreenTest : AppTest() {

    @Test
    fun startCardShowsStoppedTexts() {
        val activity = launchMain().get()
        assertEquals(activity.getString(R.string.btn_token_load), activity.findViewById<android.widget.TextView>(R.id.tvStartMain).text)
        assertEquals(activity.getString(R.string.btn_sub_stopped), activity.findViewById<android.widget.TextView>(R.id.tvStartSub).text)
        assertEquals(activity.getString(R.string.config_token_not_ready), activity.findViewById<android.widget.TextView>(R.id.tvConfigSub).text)
    }
}
