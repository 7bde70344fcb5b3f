/*
 * Searches the platform geocoder for places matching a text query inside a box of about 150 km
 * around a given point, and turns each usable result into a map with name, area, coordinates, an
 * id string and a kind label. The query and coordinates are checked first, then the box is
 * computed, then the lookup runs on a shared IO scope with a 12-second limit. Results without
 * coordinates or a name are dropped. Every failure reaches the caller as a CodedException with
 * code invalid_search, maps_search or maps_timeout.
 */
package ca.velnerix.workout

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build

import expo.modules.kotlin.exception.CodedException

import java.util.Locale

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

internal object DestinationSearch {
    /**
     * SupervisorJob keeps one failed lookup from cancelling the scope, so later searches can still
     * start on it.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    suspend fun search(
        context: Context,
        query: String,
        latitude: Double,
        longitude: Double,
    ): List<Map<String, Any?>> {
        // Queries must be 3 to 120 characters long, and the coordinates must be finite and within
        // ±90 latitude and ±180 longitude.
        if (query.length !in 3..120 || !latitude.isFinite() || !longitude.isFinite() || abs(latitude) > 90 || abs(longitude) > 180) {
            throw CodedException("invalid_search", "Enter a destination name.", null)
        }
        if (!Geocoder.isPresent()) throw CodedException("maps_search", "Place search is unavailable on this phone. Enter the endpoint yourself.", null)
        // Half-width of the search box in degrees of latitude (about 150 km).
        val latDelta = 150_000.0 / 111_320.0
        // A degree of longitude shrinks by cos(latitude), so the same distance needs more degrees
        // further from the equator. The floor of 0.01 keeps the division bounded near the poles.
        // At 60° the cosine is 0.5, so about 1.3475 degrees becomes about 2.695.
        val longDelta = (latDelta / kotlin.math.cos(latitude * Math.PI / 180).coerceAtLeast(0.01)).coerceAtMost(180.0)
        // Edges are clamped rather than wrapped, so near the poles or the ±180 meridian the box is
        // cut short on that side.
        val lower = (latitude - latDelta).coerceAtLeast(-90.0)
        val upper = (latitude + latDelta).coerceAtMost(90.0)
        val left = (longitude - longDelta).coerceAtLeast(-180.0)
        val right = (longitude + longDelta).coerceAtMost(180.0)
        val geocoder = Geocoder(context, Locale.getDefault())
        val lookup = scope.async {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33 and later the listener form is used. The isActive checks skip resuming
                // a continuation that was already resumed or cancelled by the timeout.
                suspendCancellableCoroutine { continuation ->
                    geocoder.getFromLocationName(query, 20, lower, left, upper, right, object : Geocoder.GeocodeListener {
                        override fun onGeocode(addresses: MutableList<Address>) {
                            if (continuation.isActive) continuation.resume(addresses.toList())
                        }
                        override fun onError(errorMessage: String?) {
                            if (continuation.isActive) continuation.resumeWithException(
                                CodedException("maps_search", errorMessage ?: "Place search failed. Try again, or enter the endpoint yourself.", null),
                            )
                        }
                    })
                }
            } else {
                // The older call blocks, which the IO dispatcher absorbs. It may return null,
                // which becomes an empty list.
                @Suppress("DEPRECATION")
                geocoder.getFromLocationName(query, 20, lower, left, upper, right).orEmpty()
            }
        }
        // A CodedException from the listener is rethrown unchanged. Any other exception, such as
        // an I/O error from the older call, is wrapped as maps_search.
        val addresses = try {
            withTimeoutOrNull(12_000) { lookup.await() }
        } catch (error: CodedException) {
            throw error
        } catch (error: Exception) {
            throw CodedException("maps_search", "Place search is unavailable. Check your connection, or enter the endpoint yourself.", error)
        }
        // A null result means the 12 seconds ran out, so the pending lookup is cancelled before
        // reporting the timeout.
        if (addresses == null) {
            lookup.cancel()
            throw CodedException("maps_timeout", "Place search took too long. Try again, or enter the endpoint yourself.", null)
        }
        return addresses.mapNotNull(::place)
    }

    private fun place(address: Address): Map<String, Any?>? {
        if (!address.hasLatitude() || !address.hasLongitude()) return null
        val latitude = address.latitude
        val longitude = address.longitude
        // The feature name is used unless it is blank or all digits, such as a bare house number
        // "221". In those cases the first address line is used instead.
        val name = (address.featureName?.takeIf { it.isNotBlank() && !it.all(Char::isDigit) }
            ?: address.getAddressLine(0))?.trim()
        if (name.isNullOrEmpty()) return null
        // Blank and repeated parts are dropped, so locality "Ottawa", admin area "Ontario" and
        // country "Canada" give "Ottawa, Ontario, Canada".
        val area = listOfNotNull(address.locality, address.adminArea, address.countryName)
            .filter(String::isNotBlank)
            .distinct()
            .joinToString(", ")
        // Locale.US makes the coordinates use a dot separator, giving an id such as
        // "45.421500,-75.697200:Lake", capped at 300 characters.
        return mapOf(
            "name" to name.take(120),
            "area" to area.take(240),
            "latitude" to latitude,
            "longitude" to longitude,
            "appleId" to "%.6f,%.6f:%s".format(Locale.US, latitude, longitude, name).take(300),
            "kind" to "Map search",
        )
    }
}
