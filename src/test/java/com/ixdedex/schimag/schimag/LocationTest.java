/*
 * Drives the location flow end to end, from FetchLocationActivity through SetMapLocationActivity
 * to Home. openPicker builds FetchLocationActivity, keeps the intent it starts for request code
 * 101 and builds the picker from that intent. typeAndPick chooses a place from the dropdown, and
 * confirm passes the picker's result back to FetchLocationActivity by hand. The fields fetch and
 * request carry the launching activity and its intent from openPicker to confirm, so openPicker
 * must run first in each test. The tests then check the "location" preferences, Home's extras and
 * label, and toasts.
 */
package com.ixdedex.schimag.schimag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import com.ixdedex.schimag.schimag.activity.FetchLocationActivity;
import com.ixdedex.schimag.schimag.activity.MainActivity;
import com.ixdedex.schimag.schimag.activity.SetMapLocationActivity;
import com.ixdedex.schimag.schimag.view.MyAutocompletetext;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** FetchLocationActivity → SetMapLocationActivity (current location or a typed place) → pincode_id → Home. */
public class LocationTest extends AppCase {
    /**
     * Set by openPicker and read by confirm and the tests; it is null until openPicker runs.
     */
    private FetchLocationActivity fetch;
    private Intent request;

    /**
     * The same start is read twice: once as a plain intent, kept for building the picker and for
     * receiveResult, and once to check that it was started for result with code 101.
     */
    private SetMapLocationActivity openPicker() {
        signedIn(false);
        fetch = Robolectric.buildActivity(FetchLocationActivity.class).setup().get();
        request = shadowOf(fetch).getNextStartedActivity();
        assertEquals(101, shadowOf(fetch).getNextStartedActivityForResult().requestCode);
        return Robolectric.buildActivity(SetMapLocationActivity.class, request).setup().get();
    }

    private static Address place(String line, String pincode, double lat, double lng) {
        Address a = new Address(Locale.ROOT);
        a.setAddressLine(0, line);
        a.setPostalCode(pincode);
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }

    /** Types into the place field and taps the first entry of its dropdown. */
    private static MyAutocompletetext typeAndPick(SetMapLocationActivity map, String typed, Address match) {
        // The geocoder answer is set before any typing, so the lookup the text triggers returns
        // only match.
        shadowOf(map.geocoder).setFromLocation(List.of(match));
        MyAutocompletetext field = map.findViewById(R.id.et_place);
        // Focus comes first, because an AutoCompleteTextView shows its dropdown only while it has
        // focus.
        field.requestFocus();
        field.setText(typed);
        // Filtering finishes later, so the test waits until the popup is up and holds exactly the
        // one address given above.
        waitFor(() -> field.isPopupShowing() && field.getAdapter().getCount() == 1);
        shadowOf(Looper.getMainLooper()).idle(); // lays out the dropdown
        ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).performItemClick(0);
        return field;
    }

    /** Confirms the pick and hands SetMapLocationActivity's result back to FetchLocationActivity. */
    private void confirm(SetMapLocationActivity map) {
        // The picker must finish when confirm is tapped. Its result code and intent are then
        // delivered against the kept request, because Robolectric does not pass results between
        // activities by itself.
        map.findViewById(R.id.btn_confirm).performClick();
        assertTrue(map.isFinishing());
        shadowOf(fetch).receiveResult(request, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
    }

    /**
     * Mode 0 is private mode; the flow is expected to write id, address and pincode into this
     * file.
     */
    private static SharedPreferences saved() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("location", 0);
    }

    @Test public void currentLocationIsSavedAndShownOnHome() {
        SetMapLocationActivity map = openPicker();
        // Permission is granted after the picker is built but before the button is tapped, so the
        // click's location lookup is allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(13.04);
        here.setLongitude(80.23);
        // The simulated fix at 13.04, 80.23 matches the coordinates of the geocoder answer, so the
        // reverse lookup puts that answer's address line into the field.
        shadowOf(map.getSystemService(LocationManager.class)).simulateLocation(here);
        shadowOf(map.geocoder).setFromLocation(List.of(place("T Nagar, Chennai", "600017", 13.04, 80.23)));
        map.findViewById(R.id.btn_current_location).performClick();
        assertEquals("T Nagar, Chennai", ((TextView) map.findViewById(R.id.et_place)).getText().toString());
        confirm(map);

        // The preferences are checked only once FetchLocationActivity has started something, so
        // they must already be written before Home starts; the served area is expected to come
        // back with id "1".
        waitFor(() -> shadowOf(fetch).peekNextStartedActivity() != null);
        assertEquals("1", saved().getString("id", null));
        assertEquals("T Nagar, Chennai", saved().getString("address", null));
        assertEquals("600017", saved().getString("pincode", null));
        MainActivity main = next(fetch, MainActivity.class);
        // Home gets its coordinates as strings: 13.04 arrives as "13.04", and the longitude is
        // under the key "lan".
        assertEquals("13.04", main.getIntent().getStringExtra("lat"));
        assertEquals("80.23", main.getIntent().getStringExtra("lan"));
        assertEquals("600017", main.getIntent().getStringExtra("pincode"));
        TextView label = main.findViewById(R.id.tv_textview);
        assertEquals("T Nagar, Chennai", label.getText().toString());

        label.performClick(); // Home's address label picks the location again
        assertEquals(FetchLocationActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * For an area the server does not serve, the address still shows on FetchLocationActivity.
     * Nothing is saved, no activity starts, and the pick button stays visible for another try.
     */
    @Test public void typedPlaceNotServedShowsServerMessageAndSavesNothing() {
        SetMapLocationActivity map = openPicker();
        typeAndPick(map, "Connaught", place("Connaught Place, New Delhi", "110001", 28.63, 77.21));
        confirm(map);
        assertEquals("Connaught Place, New Delhi", ((TextView) fetch.findViewById(R.id.tv_address)).getText().toString());

        waitForToast("Sorry, we do not serve this area yet");
        assertFalse(saved().contains("id"));
        assertFalse(saved().contains("pincode"));
        assertNull(shadowOf(fetch).peekNextStartedActivity());
        assertEquals(View.VISIBLE, fetch.findViewById(R.id.btn_pick).getVisibility());
    }

    @Test public void crossClearsThePickAndConfirmAsksForOne() {
        SetMapLocationActivity map = openPicker();
        MyAutocompletetext field = typeAndPick(map, "Adyar", place("Adyar, Chennai", "600020", 13.0, 80.25));
        assertEquals("Adyar, Chennai", field.getText().toString());

        long now = SystemClock.uptimeMillis();
        // An ACTION_UP one pixel inside the field's right edge, at y 1, is where the test expects
        // the clearing cross to be; the tap must empty the text.
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, field.getWidth() - 1, 1, 0));
        assertEquals("", field.getText().toString());

        // With the field empty, confirm only shows a toast and the picker stays open.
        map.findViewById(R.id.btn_confirm).performClick();
        assertEquals("Select Map Location", ShadowToast.getTextOfLatestToast());
        assertFalse(map.isFinishing());
    }
}
