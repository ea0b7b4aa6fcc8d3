/*
 * A vertical index strip of A to Z plus #. The view's height is split into equal bands, one per
 * letter, and a touch at any height selects the band under it. While the finger is down, the strip
 * gets a background, and the selected letter is highlighted, shown in an optional TextView and
 * sent to a LetterListener. Lifting the finger clears all of that.
 */
package com.lorrelix.dzzz.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lorrelix.dzzz.util.DisplayUtil;

public class SideBar extends View{

    public static String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
            "U", "V", "W", "X", "Y", "Z", "#"};
    private Paint paint = new Paint();

    private LetterListener listener;
    private TextView textView;

    private float textSize;

    //触发当前位置
    private int selectedIndex = -1;

    public SideBar(Context context){
        super(context);
        init(context);
    }

    public SideBar(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context){
        textSize = DisplayUtil.dpToPx(context,12);
    }

    public boolean dispatchTouchEvent(MotionEvent event){
        final int action = event.getAction();
        final float y = event.getY();
        final int oldPosition = selectedIndex;
        final LetterListener listener = this.listener;
        // Touch height maps to a band. With a height of 540 and 27 letters, y = 100 gives 100 /
        // 540 * 27 = 5, the letter F. Positions below the view give indexes past the end, which
        // are ignored.
        final int newPosition = (int)(y / getHeight() * LETTERS.length);

        switch(action){
            case MotionEvent.ACTION_UP:
                setBackgroundColor(Color.TRANSPARENT);
                selectedIndex = -1;
                invalidate();
                if(textView != null) textView.setVisibility(View.INVISIBLE);
                break;
            default:
                setBackgroundColor(Color.parseColor("#dddddd"));
                // Because only a change of index is reported, dragging within one letter's band
                // calls the listener once.
                if(oldPosition != newPosition){
                    if(newPosition >= 0 && newPosition < LETTERS.length){
                        if(listener != null){
                            listener.onLetterChanged(LETTERS[newPosition]);
                        }

                        if(textView != null){
                            textView.setText(LETTERS[newPosition]);
                            textView.setVisibility(View.VISIBLE);
                        }
                        selectedIndex = newPosition;
                        invalidate();
                    }
                }
                break;
        }
        // Returning true consumes every event, so the view keeps receiving the moves and the final
        // up of each gesture.
        return true;
    }

    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        final int height = getHeight();
        final int width = getWidth();
        // With a height of 540, integer division makes each band 20 pixels, and letter i's
        // baseline sits at the bottom of its band, at 20 * i + 20.
        final int letterHeight = height / LETTERS.length;
        for(int i = 0; i < LETTERS.length; i++){
            paint.setColor(Color.parseColor("#aaaaaa"));
            paint.setTypeface(Typeface.DEFAULT);
            paint.setAntiAlias(true);//设置抗锯齿
            paint.setTextSize(textSize);
            if(i == selectedIndex){
                paint.setColor(Color.parseColor("#3399ff"));
                paint.setFakeBoldText(true);
            }
            //居中计算
            float x = width / 2 - paint.measureText(LETTERS[i]) / 2;
            float y = letterHeight * i + letterHeight;
            canvas.drawText(LETTERS[i], x, y, paint);
            // Resetting after each letter keeps the selected letter's colour and bold from
            // carrying into the next one.
            paint.reset();
        }

    }

    public void setOnTouchingLetterChangedListener(LetterListener listener){
        this.listener = listener;
    }

    public void setTextView(TextView textview){
        textView = textview;
    }
}
