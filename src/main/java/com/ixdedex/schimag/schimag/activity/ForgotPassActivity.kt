/*
 * Sets the forgot-password layout and puts the first fragment in its container.
 */
package com.ixdedex.schimag.schimag.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.ixdedex.schimag.schimag.R
import com.ixdedex.schimag.schimag.fragment.ForgotpasswordFragment

// Hosts ForgotpasswordFragment in R.id.framlayout; ResetPasswordFragment is added there after it.
class ForgotPassActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_pass)
        // Only on a fresh start: after re-creation the fragment manager restores the fragment
        // already there, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.framlayout, ForgotpasswordFragment())
                .commit()
        }
    }
}
