/*
 * Draws a picture's coloured layer with its line art on top into a white square as wide as the
 * screen, and saves it as a PNG in the image export folder. It runs on the thread ExportHelper
 * creates, and the result goes back to the callback on the main thread.
 */
package com.norsalix.game.colorfy.export;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import com.norsalix.game.colorfy.framework.utils.DeviceUtils;
import com.norsalix.game.colorfy.framework.utils.FileUtils;
import com.norsalix.game.colorfy.picture.Picture;
import com.norsalix.game.colorfy.picture.data.impl.GridPicture;

import java.io.File;
import java.io.FileOutputStream;

public final class ImageExportTask implements Runnable {
    ExportCallback callback;

    private Picture project;

    public ImageExportTask(Picture p, ExportCallback cback) {
        this.project = p;
        this.callback = cback;
    }
    
    /**
     * Posts to the main looper so the callback runs on the UI thread; with no callback the result
     * is dropped.
     */
    private void notifyResult(final boolean isSucess) {
        if (callback != null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public final void run() {
                	callback.onExportFinished(isSucess);
                }
            });
        }
    }

    @Override
    public final void run() {
        File src = new File(project.getFilePath());
        // The picture's own file supplies the line art; if it is missing, the export fails without
        // drawing.
        if (src.exists()) {
            try {
                // A picture info that is not a GridPicture throws here and ends in the failure
                // result.
                Bitmap color = ((GridPicture) project.getPictureInfo()).getBitmapCopy();
                Bitmap line = BitmapFactory.decodeFile(src.getAbsolutePath());
                Bitmap output = Bitmap.createBitmap(DeviceUtils.getScreenWidth(), DeviceUtils.getScreenWidth(), Bitmap.Config.ARGB_8888);
                Paint paint = new Paint();
                Matrix matrix = new Matrix();

                // Colour layer and line art drawn on white, scaled to a square the width of the screen
                Canvas canvas = new Canvas(output);
                // Each axis is scaled separately: a 100x50 colour bitmap on a 1080-pixel-wide
                // screen gets factors 10.8 and 21.6, stretching it over the whole square; the line
                // art uses the same scale.
                canvas.scale(1f * output.getWidth() / color.getWidth(), 1f * output.getWidth() / color.getHeight());
                // -1 is opaque white, which fills the areas both layers leave transparent.
                canvas.drawColor(-1);
                canvas.drawBitmap(color, matrix, paint);
                canvas.drawBitmap(line, matrix, paint);

                File dis = FileUtils.createFile(ExportHelper.toImagePath(project.getPictureId()));
                FileOutputStream fos = new FileOutputStream(dis);
                boolean written = output.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
                // Success is reported only after the stream is closed and only if the image was
                // written; any exception falls through to the failure result.
                notifyResult(written);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        notifyResult(false);
    }
}
