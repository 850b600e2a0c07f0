/*
 * One place for reading wall-clock milliseconds since the epoch.
 */
package com.ralledor.core

object ClockUtil {
    fun currentTimeMillis(): Long = System.currentTimeMillis()
}
