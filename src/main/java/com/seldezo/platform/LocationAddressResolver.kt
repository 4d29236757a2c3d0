/*
 * Reverse-geocodes one location fix into a single-line address on whatever thread runs it. It then
 * posts the coordinates, the accuracy and the address, which may be null, to the request's
 * listener on the UI runner.
 */
package com.seldezo.platform

import android.location.Geocoder
import app.location.LocationFix
import com.seldezo.platform.StringUtils.isEmpty

internal class LocationAddressResolver(private val location: LocationFix,
                                       private val request: LocationProvider) : Runnable {
    override fun run() {
        val strings = App.getStrings()
        // Captured before geocoding, so the posted values are those of this fix.
        val lat = location.latitude
        val lon = location.longitude
        val accuracy = location.accuracy
        var address: String? = null
        if (Geocoder.isPresent()) {
            val geocoder = Geocoder(App.appContext)
            try {
                val addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1)
                if (addresses != null && addresses.isNotEmpty()) {
                    val adr = addresses[0]
                    val subThoroughFare = adr.subThoroughfare
                    val thoroughFare = adr.thoroughfare
                    val locality = adr.locality
                    val adr0 = adr.getAddressLine(0)
                    // Without a street or a locality, the first address line is used if there is
                    // one. Otherwise the address is built as optional house number, space, street,
                    // the localized delimiter, then locality: "12", "Main St" and "Springfield"
                    // join into "12 Main St", the delimiter and "Springfield".
                    if (isEmpty(thoroughFare) || isEmpty(locality)) {
                        if (!isEmpty(adr0)) address = adr0
                    } else {
                        val sb = StringBuilder("")
                        if (!isEmpty(subThoroughFare)) sb.append(subThoroughFare).append(" ")
                        sb.append(thoroughFare)
                        sb.append(strings.getString("send_location_address_delimiter"))
                        sb.append(locality)
                        address = sb.toString()
                    }
                }
            } catch (ignored: Throwable) {
            }
        }
        // If events.get() yields null, nothing is reported.
        App.getUiRunner().submit(Runnable { request.events.get()?.onLocationResolved(request.contact, lat, lon, address, accuracy) })
    }
}
