/*
 * Holds app-wide constant strings and static helpers that keep small pieces of state in private
 * SharedPreferences files: a slider flag, a remembered login, the home location and a pincode id.
 * The remembered password passes through seal, which encrypts it with AES-GCM using a key held in
 * the Android keystore under the alias "remember". unseal reverses this. Both give "" below API 23
 * or on any crypto error, so callers get an empty string instead of an exception.
 */
package com.ixdedex.schimag.schimag.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class GlobalData {

    /**
     * Keeps its trailing "/", which Retrofit requires of a base URL. The field is not final, so
     * any code can reassign it.
     */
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
        // The preferences file and the key are both named "slider"; this code only ever writes
        // "showed".
        SharedPreferences.Editor editor= context.getSharedPreferences("slider", Context.MODE_PRIVATE)
                .edit();
        editor.putString("slider", "showed");
        editor.apply();
    }

    public static void saveLoginDetails(Context context , String email , String password) {
        SharedPreferences.Editor editor= context.getSharedPreferences("remember", Context.MODE_PRIVATE)
                .edit();
        editor.putString("email", email);
        // Only the password sealed with the app's keystore key is kept; unseal() reads it back.
        editor.putString("password", seal(password));
        // apply writes in the background, so the call returns before the values reach disk.
        editor.apply();
    }

    /** Encrypts a password to remember with the app's AES key in the Android keystore; "" when it can't. */
    private static String seal(String password) {
        // An empty password, or an API level below 23, where keystore AES keys are not available,
        // stores "", which unseal also maps to "" because it has no colon.
        if (password.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return "";
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, rememberKey());
            byte[] sealed = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            // The stored form is Base64 of the IV, then ":", then Base64 of the ciphertext with
            // the 16-byte tag appended; the Base64 alphabet has no ":", so the first colon splits
            // them. For example, a 12-byte IV and a 5-byte password give 16 chars, ":" and 28
            // chars for 21 bytes.
            return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(sealed, Base64.NO_WRAP);
        } catch (GeneralSecurityException | IOException e) {
            // Any failure stores "" rather than letting saveLoginDetails throw.
            return "";
        }
    }

    /** The password that saveLoginDetails sealed; "" when none was kept or it can't be read back. */
    public static String unseal(String stored) {
        // A null value, or one without a colon, gives -1 and so returns "".
        int colon = stored == null ? -1 : stored.indexOf(':');
        if (colon < 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return "";
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The keystore needs the caller to supply the IV for decryption; the tag length of 128
            // bits matches what the keystore uses by default when seal encrypts.
            cipher.init(Cipher.DECRYPT_MODE, rememberKey(),
                    new GCMParameterSpec(128, Base64.decode(stored.substring(0, colon), Base64.NO_WRAP)));
            byte[] password = cipher.doFinal(Base64.decode(stored.substring(colon + 1), Base64.NO_WRAP));
            return new String(password, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            return "";
        }
    }

    /** The app's AES key for remembered passwords, made once inside the Android keystore. */
    private static SecretKey rememberKey() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore must be loaded, with a null parameter, before any alias can be looked
        // up.
        keyStore.load(null);
        // Reusing the existing key keeps values sealed earlier readable; a newly made key could
        // not decrypt them.
        if (keyStore.containsAlias("remember")) {
            return (SecretKey) keyStore.getKey("remember", null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key is limited to GCM with no padding, which matches the "AES/GCM/NoPadding"
        // transformation used by seal and unseal. Randomized encryption stays on by default, so
        // the keystore picks the IV when encrypting, which is why seal reads it back with getIV.
        generator.init(new KeyGenParameterSpec.Builder("remember", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    public static void saveHomeScreenLocation(Context context , String lat , String lon , String address,String pincode) {
        SharedPreferences.Editor editor= context.getSharedPreferences("location", Context.MODE_PRIVATE)
                .edit();
        editor.putString("lat", lat);
        // The longitude is stored under the key "lan", not "lon", so readers must use that key.
        editor.putString("lan", lon);
        editor.putString("address", address);
        editor.putString("pincode", pincode);
        editor.apply();
    }

    public static void savePincodeId(Context context , String id) {
        SharedPreferences.Editor editor= context.getSharedPreferences("location", Context.MODE_PRIVATE)
                .edit();
        // This shares the "location" file with saveHomeScreenLocation but uses its own key, so
        // neither method overwrites the other.
        editor.putString("id", id);
        editor.apply();
    }

    public static String getPincodeId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("location", Context.MODE_PRIVATE);
        // Returns "" until savePincodeId has run.
        String id = prefs.getString("id", "");
        return id;

    }

}
