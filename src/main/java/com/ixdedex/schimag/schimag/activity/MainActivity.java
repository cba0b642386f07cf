/*
 * onCreate loads the stored user JSON from DbHelper, gets the location from the extras or the
 * location preferences, and hands over to FetchLocationActivity when there are no coordinates. Tab
 * picks go through showTab, which empties the back stack; profile, newServiceList and serviceList
 * go through openScreen, which pushes onto it. Fragments read the user, location and address back
 * through the public getters. getData refreshes the user from the server and stores it again.
 */
package com.ixdedex.schimag.schimag.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bralevex.user.customview.bottomnav.ListenableBottomNavigationView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixdedex.schimag.schimag.MainApplication;
import com.ixdedex.schimag.schimag.R;
import com.ixdedex.schimag.schimag.fragment.BookingListFragment;
import com.ixdedex.schimag.schimag.fragment.HomeFragment;
import com.ixdedex.schimag.schimag.fragment.MoreFragment;
import com.ixdedex.schimag.schimag.fragment.NewServiceListFragment;
import com.ixdedex.schimag.schimag.fragment.ProfileFragment;
import com.ixdedex.schimag.schimag.fragment.ServiceListFragment;
import com.ixdedex.schimag.schimag.modal.CategoryModel;
import com.ixdedex.schimag.schimag.modal.User;
import com.ixdedex.schimag.schimag.utils.DbHelper;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Home screen: hosts the tabs (Home, Bookings, More) in framlayout above the bottom bar, and the
 * screens the tabs open (profile, service list, new services), which back returns from.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Kept for the activity's lifetime, because getData writes the refreshed user back through it.
     */
    private DbHelper dbHelper;
    /**
     * Null when nothing is stored or the stored string is empty; getData then leaves the user
     * alone.
     */
    private User user;
    private LatLng userLocation;
    private String address;
    /**
     * Sent to ServiceListFragment with each category; it is null when neither source held a
     * pincode.
     */
    private String pincode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHelper = new DbHelper(this);
        String json = dbHelper.getuserData();
        if (json != null && !json.isEmpty()) {
            user = new Gson().fromJson(json, User.class);
        }

        // The location comes from the extras (SplashActivity, CartActivity), else from what
        // GlobalData.saveHomeScreenLocation stored (LoginActivity passes none).
        Intent intent = getIntent();
        String lat = intent.getStringExtra("lat");
        String lan = intent.getStringExtra("lan");
        address = intent.getStringExtra("address");
        pincode = intent.getStringExtra("pincode");
        // Only the lat extra decides the source: when it is missing, all four values come from
        // preferences and replace any other extras.
        if (lat == null) {
            SharedPreferences pref = getSharedPreferences("location", Context.MODE_PRIVATE);
            lat = pref.getString("lat", null);
            lan = pref.getString("lan", null);
            address = pref.getString("address", null);
            pincode = pref.getString("pincode", null);
        }
        // Without coordinates there is nothing to show, so the user is sent to pick a place, and
        // this activity ends before setContentView.
        if (lat == null || lan == null) {
            startActivity(new Intent(this, FetchLocationActivity.class));
            finish();
            return;
        }
        // Each string is parsed as decimal degrees; for example "12.97" becomes 12.97.
        userLocation = new LatLng(Double.parseDouble(lat), Double.parseDouble(lan));

        setContentView(R.layout.activity_main);
        ListenableBottomNavigationView bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.addOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.nav_home) {
                    showTab(new HomeFragment());
                } else if (id == R.id.nav_bookings) {
                    showTab(new BookingListFragment());
                } else if (id == R.id.nav_more) {
                    showTab(new MoreFragment());
                } else {
                    // Items other than the three tabs show nothing and leave the selection where
                    // it was.
                    return false;
                }
                // true marks the tab as selected
                return true;
            }
        });
        // After re-creation the fragment manager restores the fragment and back stack it had, so
        // Home is not added again.
        if (savedInstanceState == null) {
            showTab(new HomeFragment());
        }
    }

    // A tab starts with an empty back stack, so back from a tab leaves the app.
    private void showTab(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        // A null name with INCLUSIVE pops every entry now, before the replace is queued. For
        // example, Home then profile then a service list loses both opened screens before the new
        // tab goes in.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction().replace(R.id.framlayout, fragment).commit();
    }

    /**
     * The replace goes on the back stack, so back brings back the tab or screen that was there
     * before.
     */
    private void openScreen(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.framlayout, fragment)
                .addToBackStack(null)
                .commit();
    }

    public User getSignedInUser() {
        return user;
    }

    public LatLng getUserLocation() {
        return userLocation;
    }

    public String getAddressS() {
        return address;
    }

    public void profile() {
        openScreen(new ProfileFragment());
    }

    public void newServiceList() {
        openScreen(new NewServiceListFragment());
    }

    /**
     * The category goes as Gson JSON under "data" and the location's pincode under "pincode", for
     * ServiceListFragment to read.
     */
    public void serviceList(CategoryModel categoryModel) {
        Bundle bundle = new Bundle();
        bundle.putString("data", new Gson().toJson(categoryModel));
        bundle.putString("pincode", pincode);
        ServiceListFragment fragment = new ServiceListFragment();
        fragment.setArguments(bundle);
        openScreen(fragment);
    }

    /**
     * Reloads the profile and stores the new name, email and mobile with the user.
     */
    public void getData(String id) {
        ((MainApplication) getApplication()).getClient().getProfile(id).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A JSONException from parsing the body is only logged, and the user stays as it
                // was.
                try {
                    // Skipped for a null body, as on a non-2xx reply, or when no user was loaded,
                    // since there is nothing to update.
                    if (response.body() != null && user != null) {
                        JSONObject json = new JSONObject(response.body().toString());
                        // Only the accepted status updates the user, and a missing key overwrites
                        // its field with "", since optString returns an empty string.
                        if (json.optString("status").equalsIgnoreCase("ixdedex01")) {
                            user.setName(json.optString("username"));
                            user.setEmail(json.optString("email"));
                            user.setPhone(json.optString("mobile"));
                            // The whole user, not just the three fields, is serialised again for
                            // DbHelper to store.
                            dbHelper.insertUserData(new Gson().toJson(user));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A failure is only logged, and the user in memory and in storage is unchanged.
                t.printStackTrace();
            }
        });
    }
}
