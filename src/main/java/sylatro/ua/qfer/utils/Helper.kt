/*
 * Works out whether a place is open now from its weekly schedule and formats its hours or a
 * localized closed label; it also formats distances, builds rounded drawables and checks installed
 * packages and location providers. checkTodayWorkTime picks today's open and close strings and
 * passes them to checkWorkingStatus. That method tests today's span first, then falls back to
 * yesterday's overnight span, which it reads through dayOpenClose. Shared state is only what
 * TempDataStorage holds, the localization table and the country code, and the clock is read again
 * on every call.
 */
package sylatro.ua.qfer.utils

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import android.support.v4.graphics.drawable.RoundedBitmapDrawable
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Formatter
import java.util.Locale
import sylatro.ua.qfer.response.WorkTime

object Helper {


    /**
     * Maps a 0-based index (0 = Sunday ... 6 = Saturday) to that day's open and close strings. Any
     * other index gives null. A null field throws through `!!` instead of yielding null.
     */
    private fun dayOpenClose(workTime: WorkTime, i: Int): Pair<String, String>? {
        return when (i) {
            0 -> Pair(workTime.sunOpen!!, workTime.sunClose!!)
            1 -> Pair(workTime.monOpen!!, workTime.monClose!!)
            2 -> Pair(workTime.tueOpen!!, workTime.tueClose!!)
            3 -> Pair(workTime.wedOpen!!, workTime.wedClose!!)
            4 -> Pair(workTime.thuOpen!!, workTime.thuClose!!)
            5 -> Pair(workTime.friOpen!!, workTime.friClose!!)
            6 -> Pair(workTime.satOpen!!, workTime.satClose!!)
            else -> null
        }
    }

    /**
     * Gives the localized text for "pay.location.closed.now". If the localization table or the key
     * is missing, it gives an empty string.
     */
    private fun closedNowText(): String {
        return TempDataStorage.localization?.localization?.getOrElse(
            "pay.location.closed.now",
            { "" }) ?: ""
    }

    /**
     * Returns true if the current time, shifted by delay minutes, falls inside today's span
     * (timeOpen to timeClose). Failing that, it returns true if the time is still inside
     * yesterday's span when that span runs past midnight. Empty or null today strings skip
     * straight to the yesterday check.
     */
    private fun checkWorkingStatus(
        delay: Int,
        timeOpen: String?,
        timeClose: String?,
        workTime: WorkTime
    ): Boolean {
        var result = false

        if (!timeOpen.isNullOrEmpty() && !timeClose.isNullOrEmpty()) {
            val nowDate = Calendar.getInstance(Locale.getDefault())
            val format = SimpleDateFormat("HH:mm", Locale.getDefault())
            // The hours and minutes come from the deprecated Date getters in the local time zone.
            // Text that does not match HH:mm throws ParseException, which reaches the caller.
            val openTimeHour: Int = format.parse(timeOpen).hours
            val openTimeMin: Int = format.parse(timeOpen).minutes
            var closeTimeHour: Int = format.parse(timeClose).hours
            var closeTimeMin: Int = format.parse(timeClose).minutes

            // Both 00:00–00:00 and 00:00–24:00 count as open around the clock.
            if (openTimeHour == 0 && openTimeMin == 0 && closeTimeHour == 0 && closeTimeMin == 0) {
                return true
            } else if (openTimeHour == 0 && openTimeMin == 0 && closeTimeHour == 24 && closeTimeMin == 0) {
                return true
            } else {
                // Only the hour and minute are set, so open and close sit on today's date and keep
                // the current second and millisecond.
                val open = Calendar.getInstance()
                val set1 = if (openTimeHour == 24 && openTimeMin == 0) 0 else openTimeHour
                open.set(Calendar.HOUR_OF_DAY, set1)
                open.set(Calendar.MINUTE, openTimeMin)

                val close = Calendar.getInstance()
                if (closeTimeHour == 24 && closeTimeMin == 0) {
                    closeTimeHour = 23
                    closeTimeMin = 59
                }
                close.set(Calendar.HOUR_OF_DAY, closeTimeHour)
                close.set(Calendar.MINUTE, closeTimeMin)

                // This handles an overnight span. Example with 22:00–02:00 and the clock at 23:00:
                // open (22:00 today) is at or after close (02:00 today). Since 23:00 is later than
                // 02:00, close moves to 02:00 tomorrow, and 23:00 then lies within the span.
                if (open.timeInMillis >= close.timeInMillis) {
                    if (nowDate.timeInMillis > close.timeInMillis) {
                        close.add(Calendar.DAY_OF_WEEK, 1)
                    } else {
                        close.add(Calendar.DAY_OF_WEEK, -1)
                    }
                }

                // The delay is added only after the overnight branch, so that branch compares the
                // unshifted clock. Every caller in this object passes 0.
                nowDate.add(Calendar.MINUTE, delay)
                if (nowDate.timeInMillis >= open.timeInMillis && nowDate.timeInMillis <= close.timeInMillis) {
                    return true
                }
            }
        }

        // DAY_OF_WEEK minus 1 gives 0 = Sunday ... 6 = Saturday. This step then takes the day
        // before: Sunday 0 becomes 6 (Saturday), Monday 1 becomes 0 (Sunday), and the other days
        // drop by one.
        val cd: Int = (Calendar.getInstance(Locale.getDefault())[Calendar.DAY_OF_WEEK] - 1).let {
            when (it) {
                0 -> 6
                else -> it - 1
            }
        }

        // A null field for yesterday throws here, and nothing in this method catches it.
        // checkTodayWorkTime does.
        val times = dayOpenClose(workTime, cd)
        val workDayStart = times?.first ?: ""
        val workDayEnd = times?.second ?: ""

        if (!workDayStart.isEmpty() && !workDayEnd.isEmpty()) {
            val nowDate = Calendar.getInstance(Locale.getDefault())
            val format = SimpleDateFormat("HH:mm", Locale.getDefault())
            val openTimeHour: Int = format.parse(workDayStart).hours
            val openTimeMin: Int = format.parse(workDayStart).minutes
            var closeTimeHour: Int = format.parse(workDayEnd).hours
            var closeTimeMin: Int = format.parse(workDayEnd).minutes

            // A round-the-clock yesterday does not spill into today, so it gives false.
            if (openTimeHour == 0 && openTimeMin == 0 && closeTimeHour == 0 && closeTimeMin == 0) {
                return false
            } else if (openTimeHour == 0 && openTimeMin == 0 && closeTimeHour == 24 && closeTimeMin == 0) {
                return false
            } else {
                val start = Calendar.getInstance()
                val set1 = if (openTimeHour == 24 && openTimeMin == 0) 0 else openTimeHour
                start.set(Calendar.HOUR_OF_DAY, set1)
                start.set(Calendar.MINUTE, openTimeMin)

                val end = Calendar.getInstance()
                if (closeTimeHour == 24 && closeTimeMin == 0) {
                    closeTimeHour = 23
                    closeTimeMin = 59
                }
                end.set(Calendar.HOUR_OF_DAY, closeTimeHour)
                end.set(Calendar.MINUTE, closeTimeMin)

                nowDate.add(Calendar.MINUTE, delay)
                // Only an overnight span from yesterday counts, and only the end is tested.
                // Example: yesterday 20:00–03:00 with the clock at 01:30 gives start 20:00 at or
                // after end 03:00, and 01:30 is before 03:00, so the result is true.
                if (start.timeInMillis >= end.timeInMillis) {
                    if (nowDate.timeInMillis < end.timeInMillis) {
                        result = true
                    }
                }
            }
        }

        return result
    }

    /**
     * Returns a Boolean when isBoolean is set and a String otherwise, so callers must cast the
     * result to match the flag they passed.
     */
    fun checkTodayWorkTime(workTime: WorkTime, isBoolean: Boolean): Any {
        var nowTotalDays = Calendar.getInstance(Locale.getDefault())[Calendar.DAY_OF_WEEK] - 1
        var workDayStart = ""
        var workDayEnd = ""

        try {
            when (nowTotalDays) {
                0 -> {
                    workDayStart = workTime.sunOpen!!
                    workDayEnd = workTime.sunClose!!
                }
                1 -> {
                    workDayStart = workTime.monOpen!!
                    workDayEnd = workTime.monClose!!
                }
                2 -> {
                    workDayStart = workTime.tueOpen!!
                    workDayEnd = workTime.tueClose!!
                }
                3 -> {
                    workDayStart = workTime.wedOpen!!
                    workDayEnd = workTime.wedClose!!
                }
                4 -> {
                    workDayStart = workTime.thuOpen!!
                    workDayEnd = workTime.thuClose!!
                }
                5 -> {
                    workDayStart = workTime.friOpen!!
                    workDayEnd = workTime.friClose!!
                }
                6 -> {
                    workDayStart = workTime.satOpen!!
                    workDayEnd = workTime.satClose!!
                }
            }

            if (isBoolean) {
                return checkWorkingStatus(0, workDayStart, workDayEnd, workTime)
            }
            if (!checkWorkingStatus(0, workDayStart, workDayEnd, workTime)) {
                return closedNowText()
            }
            // Reaching this point means the status was true. If today's strings are empty, that
            // true came from yesterday's overnight span, so control falls through to show
            // yesterday's hours.
            if (!workDayStart.isEmpty() && !workDayEnd.isEmpty()) {
                val hours = Formatter(StringBuilder(), Locale.getDefault())
                // Both strings are shown as stored, for example "09:00 - 18:00".
                return hours.format("%s - %s", workDayStart, workDayEnd).toString()
            }

            // Look up the shifted day index (1 = Monday ... 7 = Sunday)
            nowTotalDays = when (nowTotalDays) {
                0 -> 6
                1 -> 7
                else -> nowTotalDays - 1
            }
            // Only 1 to 7 match. Sunday becomes 6 (Saturday), Monday becomes 7 (Sunday) and
            // Tuesday to Saturday the day before.
            when (nowTotalDays) {
                1 -> {
                    workDayStart = workTime.monOpen!!
                    workDayEnd = workTime.monClose!!
                }
                2 -> {
                    workDayStart = workTime.tueOpen!!
                    workDayEnd = workTime.tueClose!!
                }
                3 -> {
                    workDayStart = workTime.wedOpen!!
                    workDayEnd = workTime.wedClose!!
                }
                4 -> {
                    workDayStart = workTime.thuOpen!!
                    workDayEnd = workTime.thuClose!!
                }
                5 -> {
                    workDayStart = workTime.friOpen!!
                    workDayEnd = workTime.friClose!!
                }
                6 -> {
                    workDayStart = workTime.satOpen!!
                    workDayEnd = workTime.satClose!!
                }
                7 -> {
                    workDayStart = workTime.sunOpen!!
                    workDayEnd = workTime.sunClose!!
                }
            }

            // If yesterday's strings are empty as well, the closed label is returned.
            return if (!workDayStart.isEmpty() && !workDayEnd.isEmpty()) {
                val hours = Formatter(StringBuilder(), Locale.getDefault())
                hours.format("%s - %s", workDayStart, workDayEnd).toString()
            } else {
                closedNowText()
            }
        } catch (e: Exception) {
            // Reached on a null day field (!! throws) or an unparsable time. The day before today
            // is taken from the clock, so an earlier remap does not shift it again.
            nowTotalDays = (Calendar.getInstance(Locale.getDefault())[Calendar.DAY_OF_WEEK] - 1).let {
                when (it) {
                    0 -> 6
                    1 -> 7
                    else -> it - 1
                }
            }
            // Any failure in this second attempt lands in the inner catch, so exceptions from the
            // work-time data never leave the method.
            return try {
                when (nowTotalDays) {
                    1 -> {
                        workDayStart = workTime.monOpen!!
                        workDayEnd = workTime.monClose!!
                    }
                    2 -> {
                        workDayStart = workTime.tueOpen!!
                        workDayEnd = workTime.tueClose!!
                    }
                    3 -> {
                        workDayStart = workTime.wedOpen!!
                        workDayEnd = workTime.wedClose!!
                    }
                    4 -> {
                        workDayStart = workTime.thuOpen!!
                        workDayEnd = workTime.thuClose!!
                    }
                    5 -> {
                        workDayStart = workTime.friOpen!!
                        workDayEnd = workTime.friClose!!
                    }
                    6 -> {
                        workDayStart = workTime.satOpen!!
                        workDayEnd = workTime.satClose!!
                    }
                    7 -> {
                        workDayStart = workTime.sunOpen!!
                        workDayEnd = workTime.sunClose!!
                    }
                }

                // Here Boolean mode checks only the previous day's overnight shift against the clock.
                if (isBoolean) {
                    checkWorkingStatus(0, "", "", workTime)
                } else if (!workDayStart.isEmpty() && !workDayEnd.isEmpty()) {
                    val hours = Formatter(StringBuilder(), Locale.getDefault())
                    hours.format("%s - %s", workDayStart, workDayEnd).toString()
                } else {
                    closedNowText()
                }
            } catch (e: Exception) {
                // If the retry fails too, Boolean mode gives false and string mode gives the
                // closed label.
                if (isBoolean) false else closedNowText()
            }
        }
    }


    /**
     * Location.distanceTo gives metres. Only the country codes "US" and "CA" switch the output to
     * miles.
     */
    fun checkDistance(myLocation: Location, location: Location): String {
        val dist = location.distanceTo(myLocation)
        val code: String? = TempDataStorage.country?.code
        val format = Formatter(StringBuilder(), Locale.getDefault())
        return if (code == "US" || code == "CA") {
            // The divisor is 1609 metres per mile. For example, 3218 m gives "2.00 mi", and
            // elsewhere 1500 m gives "1.50 km". The decimal separator follows the default locale.
            format.format("%.2f mi", dist / 1609).toString()
        } else {
            format.format("%.2f km", dist / 1000).toString()
        }
    }


    /**
     * Decodes the drawable resource into a bitmap and wraps it with the given corner radius in
     * pixels. A new drawable is built on every call.
     */
    fun setRoundedImage(
        context: Context,
        resourceId: Int,
        radius: Float
    ): RoundedBitmapDrawable {
        val res = context.resources
        val src = BitmapFactory.decodeResource(res, resourceId)
        val dr =
            RoundedBitmapDrawableFactory.create(res, src)
        dr.cornerRadius = radius
        return dr
    }

    /**
     * The uri argument is used as a package name. getPackageInfo throws NameNotFoundException when
     * no such package is installed, and that becomes false.
     */
    fun appInstalledOrNot(context: Context, uri: String): Boolean {
        val pm: PackageManager = context.packageManager
        return try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun checkLocationServicesEnabled(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Settings.Secure.getInt(
                    context.contentResolver,
                    Settings.Secure.LOCATION_MODE
                )
            } catch (e: Settings.SettingNotFoundException) {
                e.printStackTrace()
            }

            val manager = context.getSystemService(
                Context.LOCATION_SERVICE
            ) as LocationManager

            // The network provider is asked only when GPS is off, so either provider being enabled
            // gives true.
            val gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            return if (gpsEnabled) {
                gpsEnabled
            } else manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }
        // Below KitKat this always returns false, whatever the provider state.
        return false
    }
}
