/*
 * A two-button confirmation dialog. Its title, content and button labels are set through chainable
 * setters, and OkListener and CancelListener report the choice to a DialogListener.
 */
package com.lorrelix.dzzz.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.TextView;

import com.lorrelix.dzzz.R;
import com.lorrelix.dzzz.util.FontUtils;

public class ConfirmDialog extends Dialog{
    DialogListener listener;

    public ConfirmDialog(Context context, int theme){
        super(context, theme);
        init();
    }

    /**
     * The content view is set in the constructor, so the setters' findViewById calls work before
     * the dialog is first shown.
     */
    private void init(){
        getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        setContentView(R.layout.my_dialog);
        FontUtils.applyFontToDialog(this);
    }

    public ConfirmDialog setListener(DialogListener listener){
        this.listener = listener;
        return this;
    }

    public ConfirmDialog setTitle(String title){
        ((TextView)findViewById(R.id.diag_title)).setText(title);
        return this;
    }

    public ConfirmDialog setContent(String content){
        ((TextView)findViewById(R.id.diag_content)).setText(content);
        return this;
    }

    public ConfirmDialog setCancelText(String text){
        ((TextView)findViewById(R.id.diag_cancel)).setText(text);
        return this;
    }

    public ConfirmDialog setOkText(String text){
        ((TextView)findViewById(R.id.diag_ok)).setText(text);
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // onCreate runs when the dialog is first shown. Both listeners read the dialog's listener
        // field at click time, so setListener may also be called after they are attached.
        findViewById(R.id.diag_ok).setOnClickListener(new OkListener(this));
        findViewById(R.id.diag_cancel).setOnClickListener(new CancelListener(this));
    }
}
