package com.selrodor.djimonitor

import android.app.Application
import com.selrodor.djimonitor.core.AppLog

/** Starts the file log with the process, so every component's lines reach it. */
class DjiMonitorApp : Application() {

    override fun onCreate() {
        super.onCreate()
        AppLog.init(this)
    }
}
