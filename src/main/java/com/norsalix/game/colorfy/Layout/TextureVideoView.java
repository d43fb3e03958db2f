/*
 * Drives a MediaPlayer through a small state machine: currentState holds where the player is, and
 * targetState holds what callers last asked for. A player opens only once both a URI and a surface
 * texture exist, so setVideoURI and onSurfaceTextureAvailable each try openVideo, and whichever
 * comes second succeeds. The prepared callback applies a stored seek and a wanted start.
 * Destroying the surface frees the player and clears the wanted state.
 */
package com.norsalix.game.colorfy.Layout;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.MediaController;

import java.io.IOException;

/**
 * Plays one looping video on a TextureView, so it can sit inside a ViewPager page. Calls made
 * before the player is prepared (start, seekTo) are kept and applied once it is.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener,
        MediaController.MediaPlayerControl {
    static final int STATE_ERROR = -1;
    static final int STATE_IDLE = 0;
    static final int STATE_PREPARING = 1;
    static final int STATE_PREPARED = 2;
    static final int STATE_PLAYING = 3;
    static final int STATE_PAUSED = 4;

    public MediaPlayer mediaPlayer;
    public SurfaceTexture surfaceTexture;
    public int currentState = STATE_IDLE;
    /**
     * What callers last asked for: PLAYING after start, PAUSED after pause, ERROR after a failure.
     * onPrepared reads it to decide whether to start.
     */
    public int targetState = STATE_IDLE;
    /**
     * Records whether focus was granted, so release gives it up only when it is held.
     */
    public boolean hasAudioFocus;

    private Uri uri;
    private MediaController mediaController;
    /**
     * A seek asked for before the player was ready. 0 means none, which matches where a new player
     * begins anyway.
     */
    private int seekWhenPrepared;

    public TextureVideoView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setVideoURI(Uri uri) {
        this.uri = uri;
        // A new source drops any seek stored for the old one.
        seekWhenPrepared = 0;
        openVideo();
    }

    public void setMediaController(MediaController controller) {
        if (mediaController != null) {
            mediaController.hide();
        }
        mediaController = controller;
        attachMediaController();
    }

    private void attachMediaController() {
        // Does nothing until a player exists. openVideo calls this again after creating one, so a
        // controller set early is attached then.
        if (mediaPlayer != null && mediaController != null) {
            mediaController.setMediaPlayer(this);
            mediaController.setAnchorView(getParent() instanceof View ? (View) getParent() : this);
            mediaController.setEnabled(isInPlaybackState());
        }
    }

    private void openVideo() {
        // The second of setVideoURI and onSurfaceTextureAvailable gets past this check.
        if (uri == null || surfaceTexture == null) {
            return;
        }
        // Any earlier player is freed first, along with its audio focus.
        release(false);
        AudioManager audioManager = (AudioManager) getContext().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Requested with no listener, so focus changes from other apps are not reported here.
        hasAudioFocus = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The state is set first, because seekTo and start only reach the player in a
                    // playback state.
                    currentState = STATE_PREPARED;
                    if (mediaController != null) {
                        mediaController.setEnabled(true);
                    }
                    // For example, seekTo(5000) while preparing stores 5000; here it is sent to
                    // the player and cleared.
                    if (seekWhenPrepared != 0) {
                        seekTo(seekWhenPrepared);
                    }
                    if (targetState == STATE_PLAYING) {
                        start();
                    }
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning true marks the error as handled. With both states at ERROR, start
                    // and seekTo no longer reach the player until openVideo runs again.
                    currentState = STATE_ERROR;
                    targetState = STATE_ERROR;
                    return true;
                }
            });
            // Looping, so playback never reaches an end on its own.
            mediaPlayer.setLooping(true);
            mediaPlayer.setDataSource(getContext(), uri);
            mediaPlayer.setSurface(new Surface(surfaceTexture));
            mediaPlayer.prepareAsync();
            // The prepareAsync call returns before preparation ends, and the onPrepared listener
            // above finishes start-up later.
            currentState = STATE_PREPARING;
            attachMediaController();
        } catch (IOException | IllegalArgumentException e) {
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
        }
    }

    /**
     * Frees the player; with clearTargetState false a pending start stays wanted.
     */
    public void release(boolean clearTargetState) {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
            if (clearTargetState) {
                targetState = STATE_IDLE;
            }
            if (hasAudioFocus) {
                ((AudioManager) getContext().getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(null);
                hasAudioFocus = false;
            }
        }
    }

    /**
     * True only in PREPARED, PLAYING and PAUSED.
     */
    private boolean isInPlaybackState() {
        return mediaPlayer != null && currentState != STATE_ERROR && currentState != STATE_IDLE
                && currentState != STATE_PREPARING;
    }

    @Override
    public void start() {
        // When the player is not ready, only targetState records the request, and onPrepared
        // starts the player later.
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = STATE_PLAYING;
        }
        targetState = STATE_PLAYING;
    }

    @Override
    public void pause() {
        if (isInPlaybackState() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            currentState = STATE_PAUSED;
        }
        // Set even when nothing was playing, so a start still pending is cancelled.
        targetState = STATE_PAUSED;
    }

    @Override
    public int getDuration() {
        // Returns -1 until the player is prepared.
        return isInPlaybackState() ? mediaPlayer.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        return isInPlaybackState() ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int position) {
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(position);
            seekWhenPrepared = 0;
        } else {
            // A later call overwrites an earlier stored position.
            seekWhenPrepared = position;
        }
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return mediaPlayer != null ? mediaPlayer.getAudioSessionId() : 0;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        surfaceTexture = surface;
        openVideo();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Cleared before release, so openVideo cannot open a new player on this texture.
        surfaceTexture = null;
        if (mediaController != null) {
            mediaController.hide();
        }
        // Passing true clears targetState, so a new surface does not resume playback until start
        // is called again.
        release(true);
        // Returning true lets the TextureView release the surface texture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
