package com.midazo.juruscasino

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs the main looper on, a step of fake and of real time at a go, until [done] holds: the stand-in answers on its own threads. */
fun waitUntil(done: () -> Boolean) {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
        if (done()) return
        Thread.sleep(25)
    }
    throw AssertionError("timed out")
}

fun nextStarted(activity: Activity): Intent {
    waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
    return shadowOf(activity).nextStartedActivity
}

/** The message of the dialog shown last. */
fun dialogMessage(): String? = ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tvContent)?.text?.toString()
