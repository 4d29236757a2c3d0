/*
 * Passes screen broadcasts on to the client. The client is told true only for ACTION_SCREEN_OFF,
 * and false for any other action or a null intent. Nothing happens when no client exists.
 */
package com.seldezo.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.seldezo.platform.AppGlobals

class ScreenReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // 获取客户端实例
        val client = AppGlobals.getClient()
        // 安全调用：确保 client 不为空才执行后续逻辑
        client?.setScreenOff(intent?.action.equals(Intent.ACTION_SCREEN_OFF, ignoreCase = false))
    }
}
