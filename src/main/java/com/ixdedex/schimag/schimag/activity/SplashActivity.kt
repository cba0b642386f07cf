/*
 * Shows the splash layout for two seconds, then routes on saved state. A stored user with an id
 * goes to MainActivity when a saved location exists, or to FetchLocationActivity when it does not;
 * anyone else goes to IntroActivity. The user comes from DbHelper's stored JSON and the location
 * from the "location" shared preferences. Both are read once in onCreate and captured by the
 * delayed Runnable, which onDestroy cancels.
 */
package com.ixdedex.schimag.schimag.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.ixdedex.schimag.schimag.R
import com.ixdedex.schimag.schimag.modal.User
import com.ixdedex.schimag.schimag.utils.DbHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class SplashActivity : AppCompatActivity() {

    lateinit var image: ImageView
    var handler: Handler? = null

    private var dbHelper: DbHelper? = null
    private var user: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        dbHelper = DbHelper( applicationContext)
        val json = dbHelper?.getuserData()
        if(!json.isNullOrEmpty()){
            val gson = Gson()
            user =  gson.fromJson(json, object : TypeToken<User>() {}.type)
        }

        image = findViewById(R.id.iv_logo)
         handler = Handler()
     // Location values are read here, so changes to the preferences during the delay are not seen.
     // The longitude key is "lan" both here and in the extras.
     val sharedPref=getSharedPreferences("location",Context.MODE_PRIVATE)
     var latitude:String?=sharedPref.getString("lat",null)
      var longitude:String?=sharedPref.getString("lan",null)
        var loc:String?=sharedPref.getString("address",null)
        var pin:String?=sharedPref.getString("pincode",null)

        handler!!.postDelayed(object : Runnable {
            override fun run() {
                    // Both a parsed user and a non-null id are needed to count as signed in.
                    if(user!=null && user?.id!=null){
                        // Latitude, longitude and address must all exist. Pincode is forwarded
                        // even when it is null.
                        if(latitude!=null &&longitude!=null &&loc!=null) {
                            val intent = Intent(baseContext, MainActivity::class.java)
                            intent.putExtra("lat",latitude)
                            intent.putExtra("lan",longitude)
                            intent.putExtra("address",loc)
                            intent.putExtra("pincode",pin)
                            startActivity(intent)
                        }
                        else
                        {
                            startActivity(Intent(baseContext, FetchLocationActivity::class.java))

                        }

                         // Finishing removes the splash from the back stack on either signed-in
                         // route.
                         finish()
                    }else{
                        val intent = Intent(baseContext, IntroActivity::class.java)
                        startActivity(intent)
                        finish()
                    }
            }
        }, 2000)


    }

    override fun onDestroy() {
        // Leaving before the delay ends drops the pending routing.
        handler?.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
