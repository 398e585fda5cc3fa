/*
 * A text view styled as a keypad key that sends each tap to MainActivity's static click handler.
 * All styling and the listener are set in the constructor that layout inflation uses.
 */
package com.fenvavia.yarc;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

class KeyPadTextView extends AppCompatTextView {

    public KeyPadTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        this.setClickable(true);
        this.setFocusable(true);
        this.setGravity(Gravity.FILL);
        this.setTextAlignment(TEXT_ALIGNMENT_CENTER);

        // getDimension already returns pixels, so the size is given in px to avoid scaling it a
        // second time.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.keypadTextSize));

        TypedValue typedValue = new TypedValue();
        // Resolves the theme's borderless selectable background attribute to a drawable id, which
        // gives the press feedback.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, typedValue, true);
        this.setBackground(context.getDrawable(typedValue.resourceId));

        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                MainActivity.onKeypadClick(v);
            }
        });
    }
}
