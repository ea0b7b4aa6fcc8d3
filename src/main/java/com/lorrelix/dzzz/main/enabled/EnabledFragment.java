/*
 * Main screen while Doze is on. Two toggles each open a popup in the popup_layer container, and a
 * quit button asks for confirmation before the host activity is told to disable Doze. Checking a
 * toggle runs its listener, which calls showPopup and hides the other toggle. Unchecking calls
 * hidePopup, which pops the back stack, and shows the other toggle again. When a popup fragment is
 * destroyed it calls onSubFragmentExit, which unchecks the matching toggle so the same listener
 * path runs. A disable request reaches the activity only after onAttach has stored it as host.
 */
package com.lorrelix.dzzz.main.enabled;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrelix.dzzz.R;
import com.lorrelix.dzzz.log.NoopLog;
import com.lorrelix.dzzz.main.enabled.doze.SettingFragment;
import com.lorrelix.dzzz.main.enabled.whitelist.WhiteListFragment;
import com.lorrelix.dzzz.util.FontUtils;
import com.lorrelix.dzzz.util.PromoHelper;
import com.lorrelix.dzzz.view.CheckedListener;
import com.lorrelix.dzzz.view.ConfirmDialog;
import com.lorrelix.dzzz.view.MyToggleButton;

public class EnabledFragment extends Fragment implements View.OnClickListener, SubFragmentExitListener {
    /**
     * Set in onAttach. It stays null before that, and notifyDisableRequested then does nothing.
     */
    private EnabledCallback host;
    private SettingFragment settingFragment;

    MyToggleButton settingToggle;
    MyToggleButton whitelistToggle;

    /**
     * Holds the fragment last passed to showPopup. hidePopup sets it back to null.
     */
    private Fragment popupFragment;

    /**
     * Created with the fragment so the same listener objects are attached each time onCreateView
     * runs.
     */
    private CheckedListener settingListener = new SettingToggleListener(this);
    private CheckedListener whitelistListener = new WhitelistToggleListener(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        //-- 控制是否使用专用图片
        View view = inflater.inflate(R.layout.fragment_enabled, container, false);

        // During the promo period the default background of the root is replaced with the seasonal
        // image.
        if (PromoHelper.isPromoPeriod(getActivity().getApplicationContext())) {
            view.findViewById(R.id.enabled_main_bkg).setBackgroundResource(R.drawable.background_night_christmas);
        }

        // This is the only view wired to onClick here, so every click reaching onClick opens the
        // disable dialog.
        view.findViewById(R.id.quit_button).setOnClickListener(this);

        settingToggle = view.findViewById(R.id.btn_setting);
        settingToggle.setOnCheckedChangeListener(settingListener);

        whitelistToggle = view.findViewById(R.id.btn_whitelist);
        whitelistToggle.setOnCheckedChangeListener(whitelistListener);

        // Runs after the toggles are looked up and applies the font to the whole inflated tree.
        // The cast needs the layout root to be a ViewGroup.
        FontUtils.applyFont(getActivity(), (ViewGroup) view);

        return view;
    }

    /**
     * Called by the settings toggle listener each time it is checked, so every opening gets a new
     * SettingFragment instance.
     */
    Fragment createSettingFragment() {
        settingFragment = new SettingFragment();
        return settingFragment;
    }

    /**
     * INVISIBLE rather than GONE, so the hidden toggle keeps its place and the layout does not
     * shift.
     */
    final void setViewVisible(View view, boolean visible) {
        if (visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.INVISIBLE);
        }
    }

    void hidePopup() {
        NoopLog.warn("FragmentEnabled","hidePopup()");

        // popBackStack on an empty stack would do nothing. The pop is asynchronous, so the popup
        // is gone only after the manager runs it. Once the state screen has replaced this
        // fragment it has no manager, and Back has already popped the popup.
        if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() != 0) {
            getFragmentManager().popBackStack();
        }

        popupFragment = null;
    }

    /**
     * The dialog's listener, not this fragment, decides what OK does. Only OK leads to a disable
     * request, through notifyDisableRequested.
     */
    private void showDisableDialog() {
        final ConfirmDialog diag = new ConfirmDialog(getActivity(),R.style.MyDialog);
        diag.setTitle(getString(R.string.diag_title)).setContent(getString(R.string.diag_content))
                .setOkText(getString(R.string.diag_ok)).setCancelText(getString(R.string.diag_cancel));
        diag.setListener(new DozeDisableListener(this));
        diag.show();
    }

    final void notifyDisableRequested() {
        if (host != null) {
            host.onDisableDozeRequested();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement EnabledCallback.
        this.host = (EnabledCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NoopLog.warn("FragmentEnabled", "onCreate()");

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        NoopLog.warn("FragmentEnabled", "onDestroy()");

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        NoopLog.warn("FragmentEnabled", "onClick " + view);

        showDisableDialog();
    }

    /**
     * Overridden by WhitelistFragment, which calls this first and then hides its guide.
     */
    protected void showPopup(Fragment fragment) {
        NoopLog.warn("FragmentEnabled","showPopup(), " + fragment);

        popupFragment = fragment;
        Bundle data = new Bundle();
        // Stores the runtime class's simple name, so a WhitelistFragment passes
        // "WhitelistFragment". SettingFragment reads this in onCreateView to find its parent by
        // tag, so it must be set before the transaction commits.
        data.putString("parent_class", getClass().getSimpleName());
        popupFragment.setArguments(data);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // replace removes any fragment already in popup_layer. The toggle listeners also hide the
        // other toggle, so only one popup can be opened at a time.
        transaction.replace(R.id.popup_layer, popupFragment);
        // Goes on the back stack so Back pops the popup, which hidePopup relies on.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onSubFragmentExit(Fragment fragment) {
        NoopLog.warn("FragmentEnabled", "onSubFragmentExit, fragment: " + fragment.getClass());
        // Classes are compared exactly, so a subclass of either popup fragment matches neither
        // branch.
        Class klass = fragment.getClass();
        if (klass.equals(SettingFragment.class)) {
            // Unchecking fires the toggle listener, which calls hidePopup and shows the other
            // toggle again. The guard skips that when the toggle is already off.
            if (settingToggle.isChecked()) {
                settingToggle.setChecked(false);
            }
        } else if (klass.equals(WhiteListFragment.class)) {
            if (whitelistToggle.isChecked()) {
                whitelistToggle.setChecked(false);
            }
        }
    }
}
