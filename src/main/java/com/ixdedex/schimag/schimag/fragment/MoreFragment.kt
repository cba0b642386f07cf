/*
 * Shows a menu screen inside MainActivity with a fixed version label, three entries that open
 * WebviewActivity on a page, a store-rating link, a settings entry, and a logout button. Settings
 * calls MainActivity.profile. Logout asks for confirmation, then deletes local user data through
 * DbHelper, signs out of FirebaseAuth and restarts at SplashActivity in a new task. The chat entry
 * is hidden as soon as the view is created.
 */
package com.ixdedex.schimag.schimag.fragment

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.ixdedex.schimag.schimag.MainApplication
import com.ixdedex.schimag.schimag.R
import com.ixdedex.schimag.schimag.activity.MainActivity
import com.ixdedex.schimag.schimag.activity.SplashActivity
import com.ixdedex.schimag.schimag.activity.WebviewActivity
import com.ixdedex.schimag.schimag.utils.ApiService
import com.ixdedex.schimag.schimag.utils.DbHelper
import com.google.firebase.auth.FirebaseAuth

class MoreFragment : Fragment() {

    lateinit var aboutUs: TextView
    lateinit var contactUs: TextView
    lateinit var chatUs: TextView
    lateinit var gallery: TextView
    lateinit var setting: TextView
    lateinit var rateUs: TextView
    lateinit var logout: Button
    lateinit var version: TextView
    var dbHelper: DbHelper? = null

    private var isVisible: Boolean? = null
    private var restService: ApiService? = null
    /**
     * Set from getActivity in onViewCreated; the cast fails if the host is not a MainActivity, and
     * the settings entry needs it to reach profile().
     */
    internal var activity: MainActivity? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_more, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isVisible = true
        this.activity = getActivity() as MainActivity?
        restService= this.activity?.application.let { (it as MainApplication).client }
        // Created with the host activity as context; it is used only when logout is confirmed.
        dbHelper= DbHelper(activity)
        aboutUs = view.findViewById(R.id.et_aboutus)
        contactUs = view.findViewById(R.id.et_contactus)
        chatUs = view.findViewById(R.id.et_chatus)
        gallery = view.findViewById(R.id.et_gallery)
        setting = view.findViewById(R.id.et_setting)
        rateUs = view.findViewById(R.id.et_rateus)
        version = view.findViewById(R.id.tv_version)
        logout = view.findViewById(R.id.btn_logout)

        // Fixed text, not read from the package info.
        version.text="Version 1.04"
        chatUs.visibility=View.GONE
        // The market scheme is handled only by an installed store app; with none, startActivity
        // throws ActivityNotFoundException, which is reported in a toast.
        rateUs.setOnClickListener {
            try {
                startActivity(Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + "com.ixdedex.schimag.schimag")))
            } catch (e: ActivityNotFoundException) {
                toast("No app store found")
            }
        }
        aboutUs.setOnClickListener {
            // Each web entry passes WebviewActivity two extras, "url" and "title"; the three
            // handlers differ only in these values.
            val intent = Intent(activity,WebviewActivity::class.java)
            intent.putExtra("url","https://school-portal.example/about-us.html")
            intent.putExtra("title","About Us")
            startActivity(intent)
        }
        contactUs.setOnClickListener {
            val intent = Intent(activity,WebviewActivity::class.java)
            intent.putExtra("url","https://school-portal.example/contact-us.html")
            intent.putExtra("title","Contact Us")
            startActivity(intent)
        }
        gallery.setOnClickListener {
            val intent = Intent(activity,WebviewActivity::class.java)
            intent.putExtra("url","https://school-portal.example/gallery.php")
            intent.putExtra("title","Gallery")
            startActivity(intent)
        }
        // If the activity reference is null, the click does nothing.
        setting.setOnClickListener { activity?.profile() }
        logout.setOnClickListener {
            AlertDialog.Builder(activity).setTitle("Logout").setMessage("Are you sure to logout?")
                .setPositiveButton("Yes") { dialog, which ->
                    dbHelper?.deleteUserData()
                    // Runs after the local user data is deleted and before navigation, so the
                    // splash screen starts with no signed-in user.
                    FirebaseAuth.getInstance().signOut()
                    val intent = Intent(activity, SplashActivity::class.java)
                    // CLEAR_TASK together with NEW_TASK finishes every activity in the current
                    // task, so back cannot return to the signed-in screens.
                    intent.flags= Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                    dialog.dismiss()}
                .setNegativeButton("No") { dialog, which -> dialog.dismiss() }.show()
        }
    }

    /**
     * Only resets the flag; this screen holds no dialog to dismiss.
     */
    override fun onDestroy() {
        isVisible = false
        super.onDestroy()
    }
    /**
     * An empty message becomes "No Data found"; the toast uses the stored host activity as its
     * context.
     */
    private fun toast(mes: String) {
        var mes = mes
        if (mes.count() == 0)
            mes="No Data found"
        Toast.makeText(activity, mes, Toast.LENGTH_SHORT).show()
    }
}
