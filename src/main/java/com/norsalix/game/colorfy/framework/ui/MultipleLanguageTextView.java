package com.norsalix.game.colorfy.framework.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view of the game's screens; callers set it the text already taken from LocalizedContent.
 */
public class MultipleLanguageTextView extends TextView {

    public MultipleLanguageTextView(Context context) {
        super(context);
    }

    /**
     * Used when the view is inflated from a layout file with its XML attributes.
     */
    public MultipleLanguageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
