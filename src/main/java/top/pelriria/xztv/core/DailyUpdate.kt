/*
 * Limits an update to once per calendar day by storing today's formatted date under KEY_LAST_DATE
 * in Store and comparing it with the current date string.
 */
package top.pelriria.xztv.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Once-a-day update throttle.
 *
 * We persist a single date string (yyyy-MM-dd) in [Store]. A new day ⇒ the
 * update is due again.
 */
object DailyUpdate {

    const val KEY_LAST_DATE = "cfg_daily_update_date"

    /** Today's date string in yyyy-MM-dd form. */
    fun today(now: Long = System.currentTimeMillis()): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(now))

    /** True if the daily update hasn't been marked as done today. */
    fun shouldUpdateToday(store: Store, now: Long = System.currentTimeMillis()): Boolean {
        val last = store.getString(KEY_LAST_DATE)
        // Any stored value other than today's string counts as due, including a missing or empty
        // one. Day boundaries follow the device's default time zone.
        return last.isNullOrEmpty() || last != today(now)
    }

    /** Record that the daily update ran today. */
    fun markUpdatedToday(store: Store, now: Long = System.currentTimeMillis()) {
        store.putString(KEY_LAST_DATE, today(now))
    }

    /** The last recorded daily-update date, or "从未" — for display. */
    fun lastDate(store: Store): String =
        store.getString(KEY_LAST_DATE) ?: "从未"
}
