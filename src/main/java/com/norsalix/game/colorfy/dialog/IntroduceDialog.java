/*
 * Builds a plain AlertDialog from string resources.
 */
package com.norsalix.game.colorfy.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.norsalix.art.coloring.color.by.number.cn.R;

/**
 * First-launch introduction: how a picture is coloured.
 */
public final class IntroduceDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The positive button has no listener, so tapping it only closes the dialog, which
        // AlertDialog does by default.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.introduce_title)
                .setMessage(R.string.introduce_message)
                .setPositiveButton(R.string.introduce_button, null)
                .create();
    }
}
