/*
 * Settings popup shown by EnabledFragment. Once its activity is created it embeds a
 * DozePreferenceFragment in its own layout, and it removes that fragment when its view is
 * destroyed. In onCreateView it finds its opener by the tag name passed in its arguments. In
 * onDestroy it tells the opener it has exited so the matching toggle is unchecked.
 */
package com.lorrelix.dzzz.main.enabled.doze;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrelix.dzzz.R;
import com.lorrelix.dzzz.log.NoopLog;
import com.lorrelix.dzzz.main.enabled.SubFragmentExitListener;

public class SettingFragment extends Fragment {
    private SubFragmentExitListener host;
    private DozePreferenceFragment preferenceFragment;

    private void addPreferenceFragment() {
        NoopLog.warn("SettingFragment", "addPreferenceFragment");
        preferenceFragment = new DozePreferenceFragment();
        FragmentTransaction transaction = getSettingFragmentManager().beginTransaction();
        // The container is inside this fragment's layout, which is why this runs from
        // onActivityCreated, after onCreateView has inflated it.
        transaction.replace(R.id.setting_fragment_content, preferenceFragment);
        transaction.commit();
    }

    private void removePreferenceFragment() {
        NoopLog.warn("SettingFragment", "removePreferenceFragment");
        // Null only if the view is destroyed before onActivityCreated added the preference
        // fragment. In that case there is nothing to remove.
        if (preferenceFragment != null) {
            FragmentTransaction transaction = getSettingFragmentManager().beginTransaction();
            transaction.remove(preferenceFragment);
            transaction.commit();
        }
    }

    private FragmentManager getSettingFragmentManager() {
        // Child fragment managers exist from API 17. Below that, the preference fragment is placed
        // in the manager this fragment itself belongs to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return getChildFragmentManager();
        } else {
            return getFragmentManager();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each call creates a new DozePreferenceFragment.
        addPreferenceFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        NoopLog.warn("SettingFragment", "onCreateView(), container: " + container);

        // Arguments are set only by showPopup. Without them this throws NullPointerException. If
        // no fragment has that tag, host stays null and the exit callback is skipped.
        Bundle data = getArguments();
        String parentClass = data.getString("parent_class");
        host = (SubFragmentExitListener) getFragmentManager().findFragmentByTag(parentClass);
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onDestroy() {
        NoopLog.warn("SettingFragment", "onDestroy");
        super.onDestroy();

        // Runs after super.onDestroy. EnabledFragment then unchecks the settings toggle, and its
        // listener pops the back stack when it is not empty.
        if (host != null) {
            host.onSubFragmentExit(this);
        }
    }

    @Override
    public void onDestroyView() {
        NoopLog.warn("SettingFragment", "onDestroyView");
        super.onDestroyView();

        // Below API 17 the preference fragment is held by the shared manager, not a child manager,
        // so it is removed here explicitly. Its onPause then runs applySettings.
        removePreferenceFragment();
    }
}
