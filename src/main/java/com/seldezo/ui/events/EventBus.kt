package com.seldezo.ui.events

import app.ptt.bus.PttBus

/**
 * @see PttBus
 */
object EventBus : PttBus by PttBusImpl
