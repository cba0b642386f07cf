/*
 * Sets the intro layout and wires its two buttons to the login and sign-up screens.
 */
package com.ixdedex.schimag.schimag.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.ixdedex.schimag.schimag.R

// First screen without a stored user: the way in to LoginActivity and SignupActivity.
class IntroActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)
        // Each tap starts a new activity on top of this one and never finishes this one, so back
        // returns here.
        findViewById<Button>(R.id.btn_login)?.setOnClickListener {
            startActivity(Intent(baseContext, LoginActivity::class.java))
        }
        findViewById<Button>(R.id.btn_signup)?.setOnClickListener {
            startActivity(Intent(baseContext, SignupActivity::class.java))
        }
    }
}
