/*
 * Shows the disabled-state screen with one enable button and forwards a tap on it to the host
 * activity through EnableListener. A touch listener checks each gesture for the window-obscured
 * flag; when the flag is set, the click shows an explanatory dialog instead of enabling. The
 * fragment also restores debug mode from the stored setting, showing the debug hint and starting
 * log collection when it is on. It attaches DebugToggleListener to the title image, and that
 * listener reads and writes the debugMode, clickCount and lastClickTime fields.
 */
package com.lorrelix.dzzz.main.disabled;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorrelix.dzzz.R;
import com.lorrelix.dzzz.log.DozeLog;
import com.lorrelix.dzzz.log.LogCollectService;
import com.lorrelix.dzzz.log.NoopLog;
import com.lorrelix.dzzz.main.DebugMode;
import com.lorrelix.dzzz.util.FontUtils;
import com.lorrelix.dzzz.util.PromoHelper;
import com.lorrelix.dzzz.view.ConfirmDialog;

public class DisabledFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
    /**
     * Shared with DebugToggleListener, which flips it; setupViews loads it from the stored
     * setting.
     */
    boolean debugMode;
    private EnableListener listener;
    /**
     * True when any event of the current button gesture carried FLAG_WINDOW_IS_OBSCURED; onClick
     * reads it.
     */
    private boolean obscured;
    private View rootView;
    int clickCount = 0;
    long lastClickTime = 0;

    private void showCannotClickDialog() {
        ConfirmDialog diag = new ConfirmDialog(getActivity(), R.style.MyDialog);
        diag.setTitle(getString(R.string.ok_btn_cannot_click_diag_title)).setContent(getString(R.string.ok_btn_cannot_click_diag_content)).setOkText(getString(R.string.ok_btn_cannot_click_diag_ok));
        diag.show();
    }

    /**
     * Runs from onActivityCreated because debug_hint and doze_title are looked up in the
     * activity's views, not in this fragment's rootView.
     */
    private void setupViews() {
        debugMode = DebugMode.isDebugMode(getActivity());
        if (debugMode) {
            View debugHint = getActivity().findViewById(R.id.debug_hint);
            debugHint.setVisibility(View.VISIBLE);
            startLogCollect();
        }
        ImageView dozeIcon = getActivity().findViewById(R.id.doze_title);
        dozeIcon.setOnClickListener(new DebugToggleListener(this));

    }

    void startLogCollect() {
        LogCollectService.startCollectService(getActivity().getApplicationContext());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupViews();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement EnableListener, or this cast throws ClassCastException.
        listener = (EnableListener) activity;
    }

    @Override
    public void onClick(View v) {
        DozeLog.debug("FragmentDisabled", "onClick " + v);
        // onClick fires after the gesture's touch events have passed through onTouch, so by then
        // obscured reflects the whole tap.
        if (obscured) {
            showCannotClickDialog();
        } else if (listener != null) {
            listener.onEnableClick();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DozeLog.debug("FragmentDisabled", "onCreate()");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_disabled, container, false);
        // During the promo period, the background and the button use alternate drawables.
        if (PromoHelper.isPromoPeriod(getActivity().getApplicationContext())) {
            View bkg = rootView.findViewById(R.id.disabled_main_bkg);
            bkg.setBackgroundResource(R.drawable.background_day_christmas);
            View button = rootView.findViewById(R.id.button);
            button.setBackgroundResource(R.drawable.button_christmas);
        }
        rootView.findViewById(R.id.button).setOnClickListener(this);
        rootView.findViewById(R.id.button).setOnTouchListener(this);
        FontUtils.applyFont(getActivity(), (ViewGroup) rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        DozeLog.debug("FragmentDisabled", "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each touch gesture also starts uncovered (onTouch), so only a covered tap is refused.
        obscured = false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        DozeLog.debug("FragmentDisabled", "onTouch(), v:" + v);
        // Clears the flag at the start of each gesture, so an earlier covered tap does not block
        // later ones.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.obscured = false;
        }
        // Another window is drawn over the button.
        int flag = event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED;
        if (flag > 0) {
            NoopLog.warn("FragmentDisabled", "---> event is OBSCURED");
            this.obscured = true;
        }
        // Returning false leaves the event unconsumed, so the button's normal touch handling and
        // its click still run.
        return false;
    }
}
