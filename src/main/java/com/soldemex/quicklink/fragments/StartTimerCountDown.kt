/*
 * Counts down in one-second ticks for AddTimeFragment, storing the remaining time and refreshing
 * the countdown text on each tick.
 */
package com.soldemex.quicklink.fragments

import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper

class StartTimerCountDown(private val fragment: AddTimeFragment, millisInFuture: Long): CountDownTimer(millisInFuture, 1000) {
    private fun retryPageInit(fragment: AddTimeFragment) {
        if (!fragment.isAdded) return
        val context = fragment.requireContext()
        if (!fragment.isNetworkAvailable(context)) {
            fragment.reloadPageInit = true
            return
        }
        fragment.pageInit()
    }

    override fun onFinish() {
        fragment.countdownText.text = "00:00:00"
        fragment.closeTimer()
        // After 3 s, pageInit is retried only if the fragment is attached and online; when
        // offline, reloadPageInit is set instead.
        Handler(Looper.getMainLooper()).postDelayed({
            retryPageInit(fragment)
        }, 3000)
    }

    override fun onTick(millisUntilFinished: Long) {
        fragment.remainingTime = millisUntilFinished
        fragment.updateCountdownText()
        fragment.times += 1
        // times counts ticks, so checkOrder runs on every tenth tick, about every ten seconds.
        if(fragment.times % 10 == 0) {
            fragment.checkOrder()
        }
    }

}
