// Stand-in for the material-design library's Slider widget (com.github.rey5137:material); not the real widget.
// A plain SeekBar whose range comes from the layout's android:max.
package com.rey.material.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class Slider extends SeekBar {

    // Told the new position whenever it changes, by the user or by setValue(int, boolean).
    public interface OnPositionChangeListener {
        void onPositionChanged(int position);
    }

    private OnPositionChangeListener positionListener;

    public Slider(Context context) {
        super(context);
        init();
    }

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (positionListener != null) positionListener.onPositionChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void setOnPositionChangeListener(OnPositionChangeListener listener) {
        positionListener = listener;
    }

    public int getValue() {
        return getProgress();
    }

    public int getMinValue() {
        // Always 0 here, unlike the library's Slider, whose minimum comes from its sl_minValue
        // attribute.
        return 0;
    }

    public int getMaxValue() {
        return getMax();
    }

    // Moves the slider to value (clamped to 0..max).
    public void setValue(int value, boolean animate) {
        setProgress(value, animate);
    }
}
