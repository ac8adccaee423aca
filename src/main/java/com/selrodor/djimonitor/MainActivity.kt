package com.selrodor.djimonitor

import android.app.Activity

class MainActivity : Activity()
