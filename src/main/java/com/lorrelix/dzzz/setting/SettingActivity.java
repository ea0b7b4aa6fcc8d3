/*
 * Shows a DozePreferenceFragment inside the activity_setting layout, placing it in the
 * pref_fragment container when the activity is created.
 */
package com.lorrelix.dzzz.setting;

import android.app.Activity;
import android.os.Bundle;

import com.lorrelix.dzzz.R;
import com.lorrelix.dzzz.main.enabled.doze.DozePreferenceFragment;

public class SettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // replace swaps out any fragment already in the container.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.pref_fragment, new DozePreferenceFragment()).commit();
    }



}
