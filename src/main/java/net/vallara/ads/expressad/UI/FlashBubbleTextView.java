package net.vallara.ads.expressad.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The call-to-action button of an express ad: a flash dims and relights it, and with the bubble
 * it also swells a little; the listener hears when each flash ends.
 */
public class FlashBubbleTextView extends TextView {

    public interface FlashListener {
        void onFlashFinished();
    }

    /**
     * Each half takes 300 ms, so a whole flash takes 600 ms.
     */
    private static final long HALF_FLASH_MILLIS = 300;

    private boolean needBubble;
    private FlashListener listener;

    public FlashBubbleTextView(Context context) {
        super(context);
    }

    public FlashBubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNeedBubble(boolean needBubble) {
        this.needBubble = needBubble;
    }

    public void setAnimationStateListener(FlashListener listener) {
        this.listener = listener;
    }

    /** Starts the first flash. */
    public void initBubble() {
        // Plays one flash only; repeating is up to the listener.
        playFlash();
    }

    public void playFlash() {
        // With the bubble the view swells by 10%; without it the scale stays 1 and only the alpha
        // changes.
        final float scale = needBubble ? 1.1f : 1f;
        // Dims to 40% alpha, then relights to full. End actions run only when an animation ends,
        // not when it is cancelled, so a cancelled flash never tells the listener.
        animate().alpha(0.4f).scaleX(scale).scaleY(scale).setDuration(HALF_FLASH_MILLIS).withEndAction(new Runnable() {
            @Override
            public void run() {
                animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(HALF_FLASH_MILLIS).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // The flash does not repeat itself; a listener that wants another calls
                        // playFlash again.
                        if (listener != null) {
                            listener.onFlashFinished();
                        }
                    }
                });
            }
        });
    }
}
