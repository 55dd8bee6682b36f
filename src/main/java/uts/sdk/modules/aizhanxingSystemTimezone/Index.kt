/*
 * Reads the JVM default time zone's ID and returns it from a function-valued property and a named
 * wrapper.
 */
package uts.sdk.modules.aizhanxingSystemTimezone

import java.util.TimeZone

/**
 * 获取系统时区
 * @return IANA时区ID，如"Asia/Shanghai"
 */
val getSystemTimezone: () -> String = fun(): String {
    val timezoneId = TimeZone.getDefault().id
    return if (timezoneId.isNotEmpty()) timezoneId else ""
}

/**
 * Invokes the property's lambda, so callers get an ordinary named function.
 */
fun getSystemTimezoneByJs(): String {
    return getSystemTimezone()
}
