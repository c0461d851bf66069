// Stand-in for FancyToast, which no registry here serves: only the members the app calls, giving a
// plain android.widget.Toast with the message and duration.
package com.shashank.sony.fancytoastlib

import android.content.Context
import android.widget.Toast

object FancyToast {

    const val LENGTH_LONG = Toast.LENGTH_LONG
    const val ERROR = 3

    fun makeText(context: Context, message: String, duration: Int, type: Int, androidIcon: Boolean): Toast = Toast.makeText(context, message, duration)
}
