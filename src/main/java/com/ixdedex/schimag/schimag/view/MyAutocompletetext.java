/*
 * An autocomplete text field that shows a close icon at its right end while it has focus and holds
 * text; tapping the icon empties the field. The icon sits in compound drawable slot 2, the right
 * end. handleClearButton adds or removes it after each text change and after a clear, and
 * onFocusChanged does the same when focus moves, hiding the icon when focus is lost. The left, top
 * and bottom drawables are passed through unchanged on every update.
 */
package com.ixdedex.schimag.schimag.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class MyAutocompletetext extends AppCompatAutoCompleteTextView {

    /**
     * A field initializer runs before the constructor bodies, so the icon already exists when init
     * runs.
     */
    private final Drawable imgCloseButton = getResources()
            .getDrawable(android.R.drawable.ic_menu_close_clear_cancel);

    Context context;
    int position = 0;

    public MyAutocompletetext(Context context) {
        super(context);
        this.context = context;
        init(null);
    }

    public MyAutocompletetext(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(attrs);
    }

    public MyAutocompletetext(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init(attrs);
    }

    void init(AttributeSet attrs) {

        // setCompoundDrawables draws a drawable only at the bounds already set on it, so the icon
        // is given its intrinsic size here before it is ever placed.
        imgCloseButton.setBounds(0, 0, imgCloseButton.getIntrinsicWidth(), imgCloseButton.getIntrinsicHeight());

        handleClearButton();

        this.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                AutoCompleteTextView et = MyAutocompletetext.this;
                // With no right drawable, no icon is showing, so the touch goes through untouched.
                if(et.getCompoundDrawables()[2] == null) {
                    return false;
                }

                // Only the finger-up event can clear the text, so one tap clears once.
                if(event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }

                // A tap on the right-hand close icon clears the text
                if(event.getX() > et.getWidth() - et.getPaddingRight() - imgCloseButton.getIntrinsicWidth()) {
                    // For example, a width of 600, right padding of 20 and a 48 px icon make any
                    // touch with x > 532 a tap on the icon.
                    et.setText("");
                    handleClearButton();
                }
                // Returning false lets the normal touch handling, such as focus and cursor
                // placement, go on.
                return false;
            }
        });

        this.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, including the setText("") from the touch handler, so the
                // icon hides as soon as the field is empty.
                handleClearButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
    }

    void handleClearButton() {
        // Without focus nothing changes here; onFocusChanged handles the icon when focus moves.
        if(this.hasFocus()) {
            if(this.getText().toString().equals("")) {
                // Emptying the field also removes any error message set on it.
                this.setError(null);
                this.setCompoundDrawables(this.getCompoundDrawables()[0],
                        this.getCompoundDrawables()[1],
                        null,
                        this.getCompoundDrawables()[3]);
            } else {
                this.setCompoundDrawables(this.getCompoundDrawables()[0],
                        this.getCompoundDrawables()[1],
                        imgCloseButton,
                        this.getCompoundDrawables()[3]);
            }
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        // After the superclass runs: an empty field hides the icon, a focused field with text
        // shows it, and a field that has lost focus hides it.
        if(this.getText().toString().equals(""))
            this.setCompoundDrawables(this.getCompoundDrawables()[0],
                    this.getCompoundDrawables()[1],
                    null,
                    this.getCompoundDrawables()[3]);

        else if(focused)
            this.setCompoundDrawables(this.getCompoundDrawables()[0],
                    this.getCompoundDrawables()[1],
                    imgCloseButton,
                    this.getCompoundDrawables()[3]);
        else
            this.setCompoundDrawables(this.getCompoundDrawables()[0],
                    this.getCompoundDrawables()[1],
                    null,
                    this.getCompoundDrawables()[3]);
    }
}
