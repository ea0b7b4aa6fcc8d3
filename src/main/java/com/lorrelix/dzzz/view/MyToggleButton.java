/*
 * A frame layout that acts as a two-state toggle and starts unchecked. A tap anywhere flips the
 * state, swaps the image between the on and off drawables from XML attributes, starts that
 * drawable's animation, updates the label and notifies a CheckedListener. setChecked changes the
 * state from code and notifies only when the value actually changes, while toggle always notifies.
 */
package com.lorrelix.dzzz.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorrelix.dzzz.R;

public class MyToggleButton extends FrameLayout implements View.OnClickListener{

    private Drawable onDrawable,
            offDrawable;

    private ImageButton button;
    private TextView label;
    private String onText;
    private String offText;
    private boolean checked = false;
    private final Drawable disabledDrawable;

    public MyToggleButton(Context context, AttributeSet attrs){
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.my_toggle_btn, this);
        button = findViewById(R.id.state_btn_bkg);
        label = findViewById(R.id.state_btn_text);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyToggleButton);
        onText = a.getString(R.styleable.MyToggleButton_onText);
        offText = a.getString(R.styleable.MyToggleButton_offText);
        onDrawable = a.getDrawable(R.styleable.MyToggleButton_onDrawable);
        offDrawable = a.getDrawable(R.styleable.MyToggleButton_offDrawable);
        disabledDrawable = a.getDrawable(R.styleable.MyToggleButton_disabledDrawable);
        a.recycle();
        checked = false;
        // An animated off drawable is stopped on its last frame, so the initial state looks like a
        // finished transition rather than its first frame.
        Drawable drawable = this.checked ? onDrawable : offDrawable;
        button.setImageDrawable(drawable);
        label.setText(offText);
        if(drawable instanceof AnimationDrawable){
            AnimationDrawable ad = (AnimationDrawable)drawable;
            int numberOfFrames = ad.getNumberOfFrames();
            ad.stop();
            ad.selectDrawable(numberOfFrames - 1);
        }
        // The inner image button must not take clicks, so taps reach this layout's own listener.
        button.setClickable(false);
        setOnClickListener(this);
    }


    /**
     * Both drawables are cast to AnimationDrawable here, so the onDrawable and offDrawable
     * attributes must be animation drawables; each change restarts the new one.
     */
    private void updateState(){
        if(checked){
            button.setImageDrawable(onDrawable);
            AnimationDrawable ad = (AnimationDrawable)onDrawable;
            ad.start();
        }else{
            button.setImageDrawable(offDrawable);
            AnimationDrawable ad = (AnimationDrawable)offDrawable;
            ad.start();
        }
        label.setText(checked ? onText : offText);
        if(listener != null){
            listener.onCheckedChanged(checked);
        }
    }

    public boolean isChecked(){
        return checked;
    }

    public void toggle(){
        checked = !checked;
        updateState();
    }

    public void onClick(View v){
        toggle();
    }

    public void setChecked(boolean c){
        boolean old = this.checked;
        checked = c;
        // An unchanged value is ignored, so setting the current state neither restarts the
        // animation nor calls the listener.
        if(old != c) updateState();
    }

    private CheckedListener listener;

    public void setOnCheckedChangeListener(CheckedListener cc){
        listener = cc;
    }

}
