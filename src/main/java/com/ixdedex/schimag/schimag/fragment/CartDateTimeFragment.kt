/*
 * Reads the chosen date from a DatePicker and the checked radio button of a RadioGroup when Next
 * is tapped. It passes both to CartActivity.gotoPayment, or shows a toast when no time is checked.
 */
package com.ixdedex.schimag.schimag.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.ixdedex.schimag.schimag.R
import com.ixdedex.schimag.schimag.activity.CartActivity

import java.util.Locale

/**
 * Second checkout page: a date from today on and a time slot. Next hands them to CartActivity in
 * the form the server stores, for example "2026-12-14" and "10:00".
 */
class CartDateTimeFragment : Fragment() {

    lateinit var datePicker: DatePicker
    lateinit var timeGroup: RadioGroup
    lateinit var next: Button
    private var activity: CartActivity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_cart_datetime, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.activity = getActivity() as CartActivity?
        datePicker = view.findViewById<DatePicker>(R.id.dp_date)!!
        timeGroup = view.findViewById<RadioGroup>(R.id.rg_time)!!
        next = view.findViewById<Button>(R.id.btn_datetime_next)!!

        // One second before now, so today itself stays selectable while earlier days are not.
        datePicker.minDate = System.currentTimeMillis() - 1000

        next.setOnClickListener {
            // checkedRadioButtonId is -1 when nothing is checked; findViewById(-1) returns null,
            // which leads to the toast.
            val time = view.findViewById<RadioButton>(timeGroup.checkedRadioButtonId)
            if (time == null) {
                toast("Select Time")
            } else {
                // The picker's month is zero-based: 14 December gives month 11, and +1 formats it
                // as "12". Locale.US keeps the digits ASCII.
                val date = String.format(Locale.US, "%04d-%02d-%02d",
                    datePicker.year, datePicker.month + 1, datePicker.dayOfMonth)
                // The time is the checked button's label, passed exactly as displayed.
                this.activity?.gotoPayment(date, time.text.toString())
            }
        }
    }

    private fun toast(message: String) {
        Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show()
    }
}
