package com.bravitia.medical.modules.dfu

import android.app.Activity

import com.bravitia.medical.MainActivity

import no.nordicsemi.android.dfu.DfuBaseService

/**
 * The Nordic DFU service that BandDfuModule starts; the transfer runs in the library. Tapping its
 * notification opens MainActivity.
 */
class BandDfuService : DfuBaseService() {
    override fun getNotificationTarget(): Class<out Activity> = MainActivity::class.java
}
