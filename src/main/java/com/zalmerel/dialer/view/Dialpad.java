/*
 * Inflates a phone keypad and turns taps into calls on a single OnDialpadKeyListener. Two static
 * tables map view ids to data: digitKeys for the twelve number keys and buttonImages for the call,
 * delete and add-contact buttons. onFinishInflate uses them to label keys, set button images and
 * register this view as the click and long-click handler. Clicks then go to dispatchKey for digits
 * or buttonKeyClick for buttons, and nothing is reported until a listener is set.
 */
package com.zalmerel.dialer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.goldlite.dialer.R;

import java.util.HashMap;
import java.util.Map;

public class Dialpad extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    private Context context;

    /**
     * Membership in this map is what onClick uses to tell buttons from digit keys.
     */
    private static final Map<Integer, Integer> buttonImages = new HashMap<Integer, Integer>() {{
        put(R.id.btnCall, R.drawable.button_call);
        put(R.id.btnDel, R.drawable.button_back);
        put(R.id.btnAddContact, R.drawable.button_add_contact);
    }};

    // id:{digit, keyCode, digitLabelId, letterLabelId}
    private static final Map<Integer, int[]> digitKeys = new HashMap<Integer, int[]>() {{
        // Star and pound use digit values 10 and 11, and a letter label of -1, which
        // onFinishInflate reads as no letters.
        put(R.id.one, new int[]{1, KeyEvent.KEYCODE_1, R.string.dialpad_one_digit, R.string.dialpad_one_letter});
        put(R.id.two, new int[]{2, KeyEvent.KEYCODE_2, R.string.dialpad_two_digit, R.string.dialpad_two_letter});
        put(R.id.three, new int[]{3, KeyEvent.KEYCODE_3, R.string.dialpad_three_digit, R.string.dialpad_three_letter});
        put(R.id.four, new int[]{4, KeyEvent.KEYCODE_4, R.string.dialpad_four_digit, R.string.dialpad_four_letter});
        put(R.id.five, new int[]{5, KeyEvent.KEYCODE_5, R.string.dialpad_five_digit, R.string.dialpad_five_letter});
        put(R.id.six, new int[]{6, KeyEvent.KEYCODE_6, R.string.dialpad_six_digit, R.string.dialpad_six_letter});
        put(R.id.seven, new int[]{7, KeyEvent.KEYCODE_7, R.string.dialpad_seven_digit, R.string.dialpad_seven_letter});
        put(R.id.eight, new int[]{8, KeyEvent.KEYCODE_8, R.string.dialpad_eight_digit, R.string.dialpad_eight_letter});
        put(R.id.nine, new int[]{9, KeyEvent.KEYCODE_9, R.string.dialpad_nine_digit, R.string.dialpad_nine_letter});
        put(R.id.star, new int[]{10, KeyEvent.KEYCODE_STAR, R.string.dialpad_star_digit, -1});
        put(R.id.zero, new int[]{0, KeyEvent.KEYCODE_0, R.string.dialpad_zero_digit, R.string.dialpad_zero_letter});
        put(R.id.pound, new int[]{11, KeyEvent.KEYCODE_POUND, R.string.dialpad_pound_digit, -1});
    }};

    private OnDialpadKeyListener keyListener;

    public Dialpad(Context context) {
        super(context);
        init(context);
    }

    public Dialpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // Inflates into this view itself, so the findViewById calls in onFinishInflate search the
        // inflated children.
        LayoutInflater.from(context).inflate(R.layout.dialpad_layout, this, true);
    }

    @Override
    public void onClick(View view) {
        // Any id not in buttonImages is treated as a digit key. Only views registered in
        // onFinishInflate reach here, so dispatchKey finds each id in digitKeys.
        if (buttonImages.keySet().contains(view.getId()))
            buttonKeyClick(view.getId());
        else
            dispatchKey(view.getId(), false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Bind key listeners
        for (int key : digitKeys.keySet()) {
            View digitKey = findViewById(key);
            TextView digit = (TextView) digitKey.findViewById(R.id.dialpad_number_digit);
            TextView letter = (TextView) digitKey.findViewById(R.id.dialpad_number_letter);
            // Index 2 is the digit label and index 3 the letter label.
            digit.setText(context.getString(digitKeys.get(key)[2]));

            // Set letters for digits except for # and *
            if (digitKeys.get(key)[3] != -1)
                letter.setText(context.getString(digitKeys.get(key)[3]));

            digitKey.setOnClickListener(this);

            // Only zero and delete get long-click handlers; all other keys react to taps alone.
            if (key == R.id.zero)
                digitKey.setOnLongClickListener(this);
        }

        for (int key : buttonImages.keySet()) {
            View buttonView = findViewById(key);
            ImageView button = (ImageView) buttonView.findViewById(R.id.dialpad_button);
            button.setImageResource(buttonImages.get(key));

            buttonView.setOnClickListener(this);

            if(key == R.id.btnDel)
                buttonView.setOnLongClickListener(this);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (view.getId() == R.id.zero)
            dispatchKey(R.id.zero, true);
        else if (view.getId() == R.id.btnDel)
            dispatchKey(R.id.btnDel, true);

        // Returning true consumes the long press, so the platform does not also fire a click for
        // the same touch.
        return true;
    }

    /**
     * Notifies listener of button press
     *
     * @param view    id of the view that was clicked
     * @param longKey whether the key was long pressed
     */
    private void dispatchKey(int view, boolean longKey) {
        if (keyListener != null) {
            if (longKey) {
                // A long press on zero reports KEYCODE_PLUS with digit 0. A long press on delete
                // reports -110323, one off from the short-press code -110324, so the listener can
                // tell the two apart.
                if (view == R.id.zero)
                    keyListener.onClick(KeyEvent.KEYCODE_PLUS, 0);
                else if (view == R.id.btnDel)
                    keyListener.onClick(-110323, -1);

            } else {
                int[] keyCodeDigit = digitKeys.get(view);

                // Click event
                keyListener.onClick(keyCodeDigit[1], keyCodeDigit[0]);
            }
        }
    }

    private void buttonKeyClick(int key) {
        if (keyListener != null) {
            // Buttons report negative codes, outside the non-negative KeyEvent key code range,
            // always with digit -1.
            switch (key) {
                case R.id.btnAddContact:
                    keyListener.onClick(-1324, -1);
                    break;
                case R.id.btnDel:
                    keyListener.onClick(-110324, -1);
                    break;
                case R.id.btnCall:
                    keyListener.onClick(-15624, -1);
                    break;
            }
        }
    }

    /**
     * Registers a callback to be invoked when a dialpad key is pressed.
     */
    public void setOnDialpadKeyListener(OnDialpadKeyListener listener) {
        // Holds one listener. A new call replaces the previous one, and null stops all reports.
        keyListener = listener;
    }

    /**
     * Interface for a class that will be called when the user enters a key
     */
    public interface OnDialpadKeyListener {
        /**
         * Called when a key is entered.
         *
         * @param keyCode code of the pressed key.
         * @param digit   digit of the pressed key, or -1 for buttons.
         */
        void onClick(int keyCode, int digit);
    }
}
