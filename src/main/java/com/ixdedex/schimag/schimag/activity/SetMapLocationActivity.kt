/*
 * Two sources lead to setPlace. The current-location button reverse-geocodes the last known GPS or
 * network location. PlaceAdapter looks up typed text on the filter's worker thread and fills the
 * found list, and a tapped row picks from that list. setPlace records lat, lan, address line and
 * pincode, and writes the line into the field without searching again. Confirm returns these
 * values only while the field's text still equals the recorded address.
 */
package com.ixdedex.schimag.schimag.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Filter
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.ixdedex.schimag.schimag.R
import com.ixdedex.schimag.schimag.view.MyAutocompletetext

import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// Place picker: the device's current location or a place name matched by Geocoder. Returns
// RESULT_OK with string extras lat, lan, address and pincode.
class SetMapLocationActivity : AppCompatActivity() {

    /**
     * Built once in onCreate; it is used for reverse lookup on the main thread and for name
     * searches on the filter thread.
     */
    lateinit var geocoder: Geocoder
    internal var place: MyAutocompletetext? = null

    /**
     * The matches from the last published filter, in dropdown-row order, so a row's position
     * indexes straight into it.
     */
    private val found = ArrayList<Address>()
    /**
     * Null until a place is set; confirm treats null as nothing picked.
     */
    private var lat: String? = null
    private var lan: String? = null
    private var address: String? = null
    /**
     * May stay null, since Address.getPostalCode returns null when the geocoder has no postal
     * code.
     */
    private var pincode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_map_location)
        geocoder = Geocoder(this)

        place = findViewById(R.id.et_place)
        place?.setAdapter(PlaceAdapter())
        // The row position matches found because publishResults fills the rows and found from the
        // same list.
        place?.setOnItemClickListener { _, _, position, _ ->
            val picked = found[position]
            setPlace(picked.latitude, picked.longitude, picked)
        }

        findViewById<Button>(R.id.btn_current_location)?.setOnClickListener {
            // If the permission is already granted the lookup runs now; otherwise it waits for
            // onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                currentLocation()
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
            }
        }

        findViewById<Button>(R.id.btn_confirm)?.setOnClickListener {
            // A pick counts only while the field still shows it (the cross or typing drops it).
            if (lat == null || "${place?.text}" != address) {
                // For example, typing one more character after a pick makes the texts differ, so
                // confirm refuses until a place is picked again.
                toast("Select Map Location")
            } else {
                val data = Intent()
                data.putExtra("lat", lat)
                data.putExtra("lan", lan)
                data.putExtra("address", address)
                data.putExtra("pincode", pincode)
                // These extras are the ones FetchLocationActivity reads back; pincode may be null
                // here.
                setResult(RESULT_OK, data)
                finish()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // firstOrNull treats an empty grantResults, which the platform gives for an interrupted
        // request, as a denial.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            currentLocation()
        } else {
            toast("Location permission denied")
        }
    }

    private fun currentLocation() {
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // A cached GPS location comes first, and the network one is used only when GPS has none;
        // no new location is requested.
        val location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        if (location == null) {
            toast("Location not found")
            return
        }
        try {
            // Asks for at most one address; a null or empty list counts as no address.
            val point = geocoder.getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()
            if (point == null) {
                toast("Address not found")
            } else {
                setPlace(location.latitude, location.longitude, point)
            }
        } catch (e: IOException) {
            // An IOException means the geocoder service failed; its message is shown, or the
            // fallback when it has none.
            toast(e.message ?: "")
        }
    }

    private fun setPlace(latitude: Double, longitude: Double, point: Address) {
        lat = latitude.toString()
        lan = longitude.toString()
        val line = lineOf(point)
        address = line
        pincode = point.postalCode
        // filter=false keeps setText from starting another search, so picking a place does not
        // open a new dropdown.
        place?.setText(line, false)
    }

    /**
     * Tries the first address line, then the feature name, then "", so the field always gets some
     * text.
     */
    private fun lineOf(point: Address): String = point.getAddressLine(0) ?: point.featureName ?: ""

    // Called on the filter's worker thread, so waiting for the geocoder here blocks no view.
    private fun search(name: String): List<Address> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val done = CountDownLatch(1)
            var result: List<Address> = emptyList()
            geocoder.getFromLocationName(name, 5, object : Geocoder.GeocodeListener {
                override fun onGeocode(addresses: MutableList<Address>) {
                    result = addresses
                    done.countDown()
                }

                // An error leaves result empty, and counting down releases the wait at once.
                override fun onError(errorMessage: String?) {
                    done.countDown()
                }
            })
            // Waits at most 15 seconds; if nothing arrives by then, the empty list is returned.
            done.await(15, TimeUnit.SECONDS)
            return result
        }
        return try {
            // The older blocking call may return null, which counts as no match.
            geocoder.getFromLocationName(name, 5) ?: emptyList()
        } catch (e: IOException) {
            emptyList()
        }
    }

    // The dropdown of the place field: the text typed is looked up by name, and its matches
    // (with coordinates) are listed by address line; their order is that of `found`.
    private inner class PlaceAdapter : ArrayAdapter<String>(this@SetMapLocationActivity, android.R.layout.simple_dropdown_item_1line) {
        /**
         * performFiltering runs on the Filter's worker thread and publishResults on the main
         * thread, so found and the rows change only on the main thread.
         */
        private val placeFilter = object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                // Blank text searches nothing. Matches without coordinates are dropped because
                // setPlace needs them; for example, 5 results with 1 lacking a latitude give 4
                // rows.
                val matches: List<Address> = if (constraint.isNullOrBlank()) emptyList()
                else search(constraint.toString()).filter { it.hasLatitude() && it.hasLongitude() }
                val results = FilterResults()
                results.values = matches
                results.count = matches.size
                return results
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // found is refilled before the rows, so row i always describes found[i]; a null or
                // unexpected values object leaves both empty.
                found.clear()
                (results?.values as? List<*>)?.filterIsInstance<Address>()?.let { found.addAll(it) }
                this@PlaceAdapter.clear()
                this@PlaceAdapter.addAll(found.map { lineOf(it) })
                // AutoCompleteTextView shows its dropdown itself only in a visible window (not so
                // under Robolectric): show it here too.
                if (found.isNotEmpty() && place?.hasFocus() == true) place?.showDropDown()
            }
        }

        /**
         * AutoCompleteTextView filters through getFilter, so this geocoder search replaces
         * ArrayAdapter's own prefix matching over its items.
         */
        override fun getFilter(): Filter = placeFilter
    }

    private fun toast(mes: String) {
        val text = if (mes.isEmpty()) "No Data found" else mes
        Toast.makeText(applicationContext, text, Toast.LENGTH_SHORT).show()
    }
}
