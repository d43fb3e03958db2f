/*
 * Loops the guide video by restarting the dialog's VideoView each time playback completes.
 */
package com.norsalix.game.colorfy.dialogs;

import android.media.MediaPlayer;

final class PressGuideLoopListener implements MediaPlayer.OnCompletionListener
{
    final PressGuideDialog dialog;

    PressGuideLoopListener(PressGuideDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public final void onCompletion(final MediaPlayer mp)
    {
        dialog.videoView.start();
    }
}
