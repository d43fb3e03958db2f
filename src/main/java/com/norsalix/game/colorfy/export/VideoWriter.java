/*
 * Renders a grid picture's painting replay into an MP4 through jcodec's SequenceEncoder. write
 * builds one colour per cell from the thumbnail laid over white, then applies the recorded painted
 * cells in order, and render expands that array into the shared RGB frame after each batch.
 * Batches are sized so the painting part fits in MAX_FRAMES frames, and the last frame is repeated
 * for one second.
 */
package com.norsalix.game.colorfy.export;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.norsalix.game.colorfy.picture.Picture;
import com.norsalix.game.colorfy.picture.data.impl.GridCell;
import com.norsalix.game.colorfy.picture.data.impl.GridPicture;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the replay of a picture as an H.264 MP4 (by jcodec): the grey template on white, then
 * the painted cells in the order they were painted, in at most five seconds, then the finished
 * picture for one second. Each cell is a square of pixels, the frame about 480 pixels across.
 */
public class VideoWriter {
    private static final int FPS = 25;
    /**
     * At 25 frames per second this caps the painting part at 125 frames.
     */
    private static final int MAX_FRAMES = 5 * FPS;
    private static final int SIZE = 480;
    private final Picture picture;

    public VideoWriter(Picture picture) {
        this.picture = picture;
    }

    public boolean write(File file) {
        GridPicture grid = (GridPicture) picture.getPictureInfo();
        if (grid == null) {
            return false;
        }
        // Pixels per cell come from the longer side: a 20 by 30 grid gets 480 / 30 = 16, and a
        // grid wider than 480 cells still gets 1.
        int cellPixels = Math.max(1, SIZE / Math.max(grid.width, grid.height));
        // H.264 wants even sizes
        int width = (grid.width * cellPixels + 1) & ~1;
        // An odd size is rounded up: a 31 by 31 grid gets 15 pixels per cell, so 465, which
        // becomes 466.
        int height = (grid.height * cellPixels + 1) & ~1;
        int[] cells = new int[grid.width * grid.height];
        Bitmap template = grid.getThumbnail();
        // Reads a grid.width by grid.height block, one thumbnail pixel per cell.
        template.getPixels(cells, 0, grid.width, 0, 0, grid.width, grid.height);
        for (int i = 0; i < cells.length; i++) {
            cells[i] = over(cells[i], Color.WHITE);
        }
        List<GridCell> painted = new ArrayList<>(grid.painted);
        // For example, 300 painted cells give ceil(300 / 125) = 3 cells per frame, so 100 frames;
        // 50 cells give one each.
        int cellsPerFrame = Math.max(1, (int) Math.ceil(painted.size() / (double) MAX_FRAMES));
        try {
            SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, FPS);
            // One frame buffer is reused: each render overwrites it, and the closing loop
            // re-encodes whatever it last held.
            org.jcodec.common.model.Picture frame = org.jcodec.common.model.Picture.create(width, height, ColorSpace.RGB);
            encoder.encodeNativeFrame(render(cells, grid.width, cellPixels, frame));
            for (int i = 0; i < painted.size(); i++) {
                GridCell cell = painted.get(i);
                // The painted colour is blended over the cell's current colour, so a partly
                // transparent paint keeps some of what was below.
                cells[cell.y * grid.width + cell.x] = over(cell.getPaintedColor(), cells[cell.y * grid.width + cell.x]);
                // Encodes after every cellsPerFrame cells and once more after the last, so a
                // trailing partial batch is still shown.
                if ((i + 1) % cellsPerFrame == 0 || i == painted.size() - 1) {
                    encoder.encodeNativeFrame(render(cells, grid.width, cellPixels, frame));
                }
            }
            // With no painted cells, the repeated frame is the white-backed template.
            for (int i = 0; i < FPS; i++) {
                encoder.encodeNativeFrame(frame);
            }
            encoder.finish();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** color laid over an opaque background by its alpha. */
    private static int over(int color, int background) {
        // Weighted by alpha out of 255 with integer division: opaque-free red at alpha 128 over
        // white gives green (255 × 127) / 255 = 127. The result is always opaque.
        int a = Color.alpha(color);
        return Color.rgb((Color.red(color) * a + Color.red(background) * (255 - a)) / 255,
                (Color.green(color) * a + Color.green(background) * (255 - a)) / 255,
                (Color.blue(color) * a + Color.blue(background) * (255 - a)) / 255);
    }

    private static org.jcodec.common.model.Picture render(int[] cells, int columns, int cellPixels, org.jcodec.common.model.Picture frame) {
        byte[] rgb = frame.getPlaneData(0);
        int width = frame.getWidth();
        int rows = cells.length / columns;
        for (int y = 0; y < frame.getHeight(); y++) {
            for (int x = 0; x < width; x++) {
                // Clamping maps the padding pixel added for even sizes onto the last column or
                // row.
                int cx = Math.min(x / cellPixels, columns - 1);
                int cy = Math.min(y / cellPixels, rows - 1);
                int color = cells[cy * columns + cx];
                int i = (y * width + x) * 3;
                // jcodec keeps 8-bit samples shifted by -128
                rgb[i] = (byte) (Color.red(color) - 128);
                rgb[i + 1] = (byte) (Color.green(color) - 128);
                rgb[i + 2] = (byte) (Color.blue(color) - 128);
            }
        }
        return frame;
    }
}
