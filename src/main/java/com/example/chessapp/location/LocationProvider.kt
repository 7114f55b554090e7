/*
 * Reads the newest location fix the system already holds, and measures and formats distances
 * between coordinates. Nothing here asks for a fresh fix, so the result can be old or missing.
 */
package com.example.chessapp.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** Последнее известное положение и расстояния между точками. */
object LocationProvider {
    /**
     * Mean Earth radius; every distance scales directly with it.
     */
    private const val EARTH_RADIUS_M = 6_371_000.0

    /** Самая свежая из известных системе точек; null без разрешения или без данных. */
    fun lastKnown(context: Context): Location? {
        // Either fine or coarse permission is enough to continue.
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) return null
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        return try {
            // Only enabled providers are asked. The fix with the latest timestamp wins, and the
            // result is null when no provider has one.
            lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            // Permission can still be refused at call time; that case is treated like having no
            // fix.
            null
        }
    }

    /** Расстояние по поверхности Земли (гаверсинус), в метрах. */
    fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).let { it * it }
        // Haversine result: one degree of latitude gives dLat ≈ 0.017453 and a ≈ 7.6e-5, so 2 ×
        // 6371000 × asin(0.0087266) ≈ 111195 m.
        return 2 * EARTH_RADIUS_M * asin(sqrt(a))
    }

    /** «850 м», «1,2 км». */
    fun formatDistance(meters: Double): String =
        if (meters < 1000) "${meters.roundToInt()} м"
        else String.format(Locale.forLanguageTag("ru"), "%.1f км", meters / 1000)
}
