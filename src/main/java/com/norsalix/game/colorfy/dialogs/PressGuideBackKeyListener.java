package com.norsalix.game.colorfy.dialogs;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Blocks the back key for the press guide.
 */
final class PressGuideBackKeyListener implements DialogInterface.OnKeyListener
{
    final PressGuideDialog dialog;

    PressGuideBackKeyListener(PressGuideDialog dialog)
    {
        this.dialog = dialog;
    }

    // Consumes the back key so the guide cannot be closed with it
    @Override
    public final boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event)
    {
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
