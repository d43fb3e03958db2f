package com.norsalix.game.colorfy.export;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Steps through a recorded colouring stream (an animated GIF, decoded by Glide's GIF decoder) one
 * frame at a time, for the replay. A stream that does not decode has no frames.
 */
public class StrokeStepper {
    private final StandardGifDecoder decoder = new StandardGifDecoder(new GifBitmapProvider(new BitmapPoolAdapter()));

    /**
     * Reads the whole stream into memory, closes it, then decodes. The closing advance puts the
     * decoder on the first frame, so getCurrentFrame returns frame 0 right after loading.
     */
    public void load(FileInputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = stream.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        stream.close();
        decoder.read(bytes.toByteArray());
        advance();
    }

    public int getFrameCount() {
        return decoder.getFrameCount();
    }

    public int getFrameIndex() {
        return decoder.getCurrentFrameIndex();
    }

    /**
     * Renders the frame at the current index. Returns null when the stream had no frames.
     */
    public Bitmap getCurrentFrame() {
        return getFrameCount() > 0 ? decoder.getNextFrame() : null;
    }

    public int getCurrentDelay() {
        return decoder.getNextDelay();
    }

    /**
     * An index at or past the frame count gives a delay of 0.
     */
    public int getDelayAt(int index) {
        return index < getFrameCount() ? decoder.getDelay(index) : 0;
    }

    /**
     * With no frames the decoder is left alone.
     */
    public void advance() {
        if (getFrameCount() > 0) {
            decoder.advance();
        }
    }
}
