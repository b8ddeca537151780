/*
 * In-call keypad that echoes each pressed key into its text field. When DialerManager.engine
 * exists, it also passes the matching character to that engine's SendDtmfSipInfo. The static
 * dtmfKeys table gives each key its digit, key code and labels. onFinishInflate finds the text
 * field, labels the keys and registers this view for clicks, and onClick maps the key code to the
 * character it sends.
 */
package com.zalmerel.dialer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalmerel.dialer.DialerManager;
import com.goldlite.dialer.R;

import java.util.HashMap;
import java.util.Map;

public class Dtmfpad extends LinearLayout implements View.OnClickListener {

    private Context context;
    /**
     * Found in onFinishInflate, the same place click listeners are registered, so it is set before
     * any click arrives.
     */
    private EditText inputField;

    // id:{digit, keyCode, digitLabelId, letterLabelId}
    private static final Map<Integer, int[]> dtmfKeys = new HashMap<Integer,int[]>() {{
        // Same layout as the dialpad table, keyed by the dtmf view ids. Star and pound have digit
        // values 10 and 11 and no letter label.
        put(R.id.dtmfone, new int[]{1, KeyEvent.KEYCODE_1, R.string.dialpad_one_digit, R.string.dialpad_one_letter});
        put(R.id.dtmftwo, new int[]{2, KeyEvent.KEYCODE_2, R.string.dialpad_two_digit, R.string.dialpad_two_letter});
        put(R.id.dtmfthree, new int[]{3, KeyEvent.KEYCODE_3, R.string.dialpad_three_digit, R.string.dialpad_three_letter});
        put(R.id.dtmffour, new int[]{4, KeyEvent.KEYCODE_4, R.string.dialpad_four_digit, R.string.dialpad_four_letter});
        put(R.id.dtmffive, new int[]{5, KeyEvent.KEYCODE_5, R.string.dialpad_five_digit, R.string.dialpad_five_letter});
        put(R.id.dtmfsix, new int[]{6, KeyEvent.KEYCODE_6, R.string.dialpad_six_digit, R.string.dialpad_six_letter});
        put(R.id.dtmfseven, new int[]{7, KeyEvent.KEYCODE_7, R.string.dialpad_seven_digit, R.string.dialpad_seven_letter});
        put(R.id.dtmfeight, new int[]{8, KeyEvent.KEYCODE_8, R.string.dialpad_eight_digit, R.string.dialpad_eight_letter});
        put(R.id.dtmfnine, new int[]{9, KeyEvent.KEYCODE_9, R.string.dialpad_nine_digit, R.string.dialpad_nine_letter});
        put(R.id.dtmfstar, new int[]{10, KeyEvent.KEYCODE_STAR, R.string.dialpad_star_digit, -1});
        put(R.id.dtmfzero, new int[]{0, KeyEvent.KEYCODE_0, R.string.dialpad_zero_digit, R.string.dialpad_zero_letter});
        put(R.id.dtmfpound, new int[]{11, KeyEvent.KEYCODE_POUND, R.string.dialpad_pound_digit, -1});
    }};

    public Dtmfpad(Context context) {
        super(context);
        init(context);
    }

    public Dtmfpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    private void init(Context context) {
        this.context = context;

        // Attaches the layout into this view, so findViewById in onFinishInflate sees the keys and
        // the text field.
        LayoutInflater.from(context).inflate(R.layout.dtmf_layout, this, true);
    }

    @Override
    public void onClick(View view) { 
        // Only views registered in onFinishInflate call here, and all of them are keys of
        // dtmfKeys, so the lookup below finds an entry.
        int key = view.getId();

        // The field holds at most ten characters. At ten it is cleared before the new key is
        // added, so an eleventh press leaves just that one character.
        if(inputField.getText().toString().length() >=10) {
            inputField.getText().clear();
        }

        // Get data for the clicked key
        int[] keyCodeDigit = dtmfKeys.get(key);
        int keyCode = keyCodeDigit[1];

        // A synthetic key-down lets the EditText insert the character itself; no matching key-up
        // is sent.
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        inputField.onKeyDown(keyCode, event);
        // The echo above happens even with no engine; only sending needs one. The switch covers
        // every key code in dtmfKeys with one character each.
        if(DialerManager.engine!=null){
            switch (keyCode) {
                case KeyEvent.KEYCODE_0:
                    DialerManager.engine.SendDtmfSipInfo('0');
                    break;
                case KeyEvent.KEYCODE_1:
                    DialerManager.engine.SendDtmfSipInfo('1');
                    break;
                case KeyEvent.KEYCODE_2:
                    DialerManager.engine.SendDtmfSipInfo('2');
                    break;
                case KeyEvent.KEYCODE_3:
                    DialerManager.engine.SendDtmfSipInfo('3');
                    break;
                case KeyEvent.KEYCODE_4:
                    DialerManager.engine.SendDtmfSipInfo('4');
                    break;
                case KeyEvent.KEYCODE_5:
                    DialerManager.engine.SendDtmfSipInfo('5');
                    break;
                case KeyEvent.KEYCODE_6:
                    DialerManager.engine.SendDtmfSipInfo('6');
                    break;
                case KeyEvent.KEYCODE_7:
                    DialerManager.engine.SendDtmfSipInfo('7');
                    break;
                case KeyEvent.KEYCODE_8:
                    DialerManager.engine.SendDtmfSipInfo('8');
                    break;
                case KeyEvent.KEYCODE_9:
                    DialerManager.engine.SendDtmfSipInfo('9');
                    break;
                case KeyEvent.KEYCODE_STAR:
                    DialerManager.engine.SendDtmfSipInfo('*');
                    break;
                case KeyEvent.KEYCODE_POUND:
                    DialerManager.engine.SendDtmfSipInfo('#');
                    break;
            }
        }
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Looked up before the loop registers click listeners, so the field exists once any key
        // can be clicked.
        inputField = (EditText) findViewById(R.id.dtmfEditText);
      // Bind key listeners
        for (int key : dtmfKeys.keySet()) {
            View digitKey = findViewById(key);
            TextView digit = (TextView)digitKey.findViewById(R.id.dtmf_number_digit);
            TextView letter = (TextView)digitKey.findViewById(R.id.dtmf_number_letter);
            digit.setText(context.getString(dtmfKeys.get(key)[2]));

            // Set letters for digits except for # and *
            if (dtmfKeys.get(key)[3] != -1)
                letter.setText(context.getString(dtmfKeys.get(key)[3]));

            // Keys get click handlers only, with no long press.
            digitKey.setOnClickListener(this);
        }
    }
}
