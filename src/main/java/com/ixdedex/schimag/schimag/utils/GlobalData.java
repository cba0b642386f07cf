package com.ixdedex.schimag.schimag.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class GlobalData {

    public static String BASE_URL = "https://backend.example/v2/admin/v1/";
    public static String PlacesTag = "Google Places Auto Complete";
    public static String forgotPassword = "forgotPassword";
    public static String resetPassword = "resetPassword";
    public static String downloadStatus = "downloadStatus";
    public static  String login = "login";
    public static  String home = "home";
    public static  String profile = "profile";
    public static  String history = "history";
    public static final String SOMETHING_WENT_WRONG = "OOPs!!! Something went wrong...";
    public static final String API_NOT_CONNECTED = "Google API not connected";

    public static void setSlideStatus(Context context) {
        SharedPreferences.Editor editor= context.getSharedPreferences("slider", 0)
                .edit();
        editor.putString("slider", "showed");
        editor.apply();
    }

    public static void saveLoginLocation(Context context , String email , String password) {
        SharedPreferences.Editor editor= context.getSharedPreferences("remember", 0)
                .edit();
        editor.putString("email", email);
        editor.putString("password", password);
        editor.apply();
    }

    public static void saveHomeScreenLocation(Context context , String lat , String lon , String address,String picode) {
        SharedPreferences.Editor editor= context.getSharedPreferences("location", 0)
                .edit();
        editor.putString("lat", lat);
        editor.putString("lan", lon);
        editor.putString("address", address);
        editor.putString("pincode", picode);
        editor.apply();
    }

    public static void savePincodeId(Context context , String id) {
        SharedPreferences.Editor editor= context.getSharedPreferences("location", 0)
                .edit();
        editor.putString("id", id);
        editor.apply();
    }

    public static String getPincodeId(Context context) {
        SharedPreferences devicelanguagePrefs = context.getSharedPreferences("location", 0);
        String id = devicelanguagePrefs.getString("id", "");
        return id;

    }

}
