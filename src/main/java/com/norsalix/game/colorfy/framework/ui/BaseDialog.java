/*
 * Provides a full-screen, untitled DialogFragment whose subclasses supply a layout and three setup
 * hooks. onCreateView runs those hooks in a fixed order: views are bound before the timer is
 * created and before content is first filled in.
 */
package com.norsalix.game.colorfy.framework.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Full-screen dialog built in steps: inflate getLayoutResId(), bindViews, createTimer, then
 * refreshContent.
 */
public abstract class BaseDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title has to be removed before the content view is attached.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(getLayoutResId(), container, false);
        bindViews(view);
        createTimer();
        refreshContent();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        // A transparent decor lets the inflated layout define everything that is visible.
        window.getDecorView().setBackgroundColor(Color.TRANSPARENT);
        // The window is sized in onStart, once the dialog's window is set up, to fill the screen.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    public abstract int getLayoutResId();

    public abstract void bindViews(View view);

    public abstract void createTimer();

    public abstract void refreshContent();
}
