/*
 * Shows a blocking loading indicator: a ProgressDialog in the VideoProgressDialog style that is
 * sized to its content, with its image view filled through Glide from a drawable resource.
 */
package com.norsalix.game.colorfy.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.norsalix.art.coloring.color.by.number.cn.R;

public final class LoadingProgressDialog extends ProgressDialog
{

    public LoadingProgressDialog(Context context)
    {
        super(context, R.style.VideoProgressDialog);
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final Context context = getContext();
        // Neither the back key nor a tap outside closes it, so whoever shows it must also dismiss
        // it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.progress_dialog);
        // Set after setContentView, so the window shrinks to the size of its content on both axes.
        final WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
        final ImageView mProgressBar = (ImageView) findViewById(R.id.videoProgressbar);
        Glide.with(context).load(Integer.valueOf(R.drawable.loading60px)).into(mProgressBar);
    }

}
