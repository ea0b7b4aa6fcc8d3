/*
 * A frame layout that inflates fragment_setting into itself, and on request loads a fresh
 * SettingFragment into its setting_fragment_content container before making itself visible, or
 * just hides itself.
 */
package com.lorrelix.dzzz.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.lorrelix.dzzz.R;
import com.lorrelix.dzzz.setting.SettingFragment;
import com.lorrelix.dzzz.util.FragmentUtil;

public class SettingView extends FrameLayout {
    
    public SettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.  fragment_setting, this);
        initLayout();
    }
    
    private void initLayout() {
    }
    
    /**
     * 展示或隐藏设置界面
     */
    public void showSettingFragment(Activity activity, boolean visible) {
        if (visible) {
            // Each show builds a new SettingFragment in place of the previous one, and then
            // FragmentUtil is told a fragment was shown.
            activity.getFragmentManager().beginTransaction().replace(R.id.setting_fragment_content, new SettingFragment()).commit();
            FragmentUtil.onFragmentShown(activity);
            this.setVisibility(View.VISIBLE);
        } else {
            // Hiding leaves the fragment attached, and INVISIBLE keeps the view's layout space.
            this.setVisibility(View.INVISIBLE);
        }
    }
    

    
    
    
    
    
    
    
    
}
