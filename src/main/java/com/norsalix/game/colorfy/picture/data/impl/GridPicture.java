/*
 * Turns a source bitmap into a paint-by-color grid and tracks the player's progress on it, keeping
 * one shared instance per picture id. The constructor decodes the picture, builds one GridCell per
 * fully opaque pixel, groups cells by color into PictureRegion objects ranked by size and labels
 * same-colored connected areas, then restores progress from the saved PNG and from a painted-cell
 * sequence file. Painting goes through paintCell or paintCells, which update each region's filled
 * count, the painted list and the per-color cache of unpainted cells, and notify weakly held
 * listeners when a color completes, reverts, or the whole picture finishes. recycle snapshots the
 * painted list and hands it to SaveTask on a new thread, which writes the painted colors as a PNG
 * and the painted coordinates as pairs of ints for the next load. Work on cellsByGroup is
 * synchronized on the instance, because a task queued on the shared worker thread also removes
 * entries.
 */
package com.norsalix.game.colorfy.picture.data.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.common.os.handler.MessageTimer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.ihs.app.framework.AppContextHolder;
import com.ihs.commons.logging.Logger;
import com.norsalix.game.colorfy.picture.Picture;
import com.norsalix.game.colorfy.framework.utils.FileUtils;
import com.norsalix.game.colorfy.framework.utils.PrefsUtils;
import com.norsalix.game.colorfy.picture.data.api.PictureInfo;
import net.vallara.common.analytics.AnalyticsTracker;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GridPicture implements PictureInfo {
    private final String tag;

    /**
     * Pixel width of the source bitmap; it bounds the first index of cells and regionIndex, which
     * isOutOfBounds calls row.
     */
    public int width;
    public int height;
    /**
     * Last painted state, set by loadSavedBitmap during construction or by SaveTask through
     * setSavedBitmap, and read under the instance lock by getBitmapCopy.
     */
    private Bitmap savedBitmap;
    private Bitmap sourceBitmap;
    /**
     * Connected-area label of each cell, indexed [x][y]; 0 means unlabeled, since nextRegionId
     * starts at 1.
     */
    private int[][] regionIndex;
    /**
     * Maps a label to the label that now stands for its whole merged area; indexed by label and
     * sized width*height.
     */
    private int[] regionRoots;
    /**
     * Built on the shared worker thread's looper; paintCells posts its cache cleanup here.
     */
    private MessageTimer handler;
    /**
     * Color to region, inserted by buildGroups in descending cell-count order, so iteration and
     * getRegions follow that rank.
     */
    private final LinkedHashMap<Integer, PictureRegion> groups;
    /**
     * Indexed [x][y]; entries stay null for pixels whose alpha is not 255, so accesses have to
     * allow null.
     */
    private GridCell[][] cells;
    /**
     * Cells counted as painted, in the order they were applied; recycle copies it while holding
     * its monitor.
     */
    public ArrayList<GridCell> painted;

    public Picture project;
    private List<WeakReference<PaintListener>> listeners;
    public List<WeakReference<LoadListener>> finishListeners;
    /**
     * Last completion state reported to listeners per color, so updateGroupState reports a
     * reversal only after a completion was reported.
     */
    private Map<Integer, Boolean> groupDone;
    /**
     * True after notifyFinished; updateGroupState clears it and sets the project back to PAINTING
     * when a region drops out of completion.
     */
    private boolean finished;

    /**
     * Per color, the cells not yet painted with that color, keyed by cellKey; filled in buildGrid
     * and shrunk as cells are painted, under the instance lock.
     */
    Map<Integer, Map<String, GridCell>> cellsByGroup;

    /**
     * Single cached instance, replaced whenever a different picture id is requested.
     */
    private static PictureInfo sInstance;

    /**
     * Shared by all instances and started once, on first construction.
     */
    private static HandlerThread sWorkerThread;

    /**
     * Persisted per picture id under an Accumulate_Grid_Amounts_ prefs key, read in the
     * constructor and written back by SaveTask.
     */
    private int accumulateAmount;
    /**
     * Next unused area label; grows with every new area and every merge.
     */
    private int nextRegionId;
    /**
     * Root label to the list of cells in that connected area; the entries of merged labels are
     * removed.
     */
    private Map<Integer, List<GridCell>> regionCells;
    /**
     * Per color, maps the cellKey of each cell to the area label updateRegion gave it.
     */
    private Map<Integer, Map<String, Integer>> regionLookup;

    /**
     * Runs the whole load synchronously: decode, buildGrid, restore saved colors, then restore the
     * painted sequence; the restore steps look cells and regions up by color, so they must follow
     * buildGrid.
     */
    private GridPicture(Picture project) {
        tag = "PictureImpl";
        groups = new LinkedHashMap<>();
        painted = new ArrayList<>();
        listeners = new ArrayList<>();
        finishListeners = new ArrayList<>();
        groupDone = new LinkedHashMap<>();
        finished = false;
        cellsByGroup = new HashMap<>();
        nextRegionId = 1;
        regionCells = new HashMap<>();
        regionLookup = new HashMap<>();

        this.project = project;

        // The worker thread is created lazily and reused, so replacing sInstance does not start
        // another thread.
        if (sWorkerThread == null) {
            sWorkerThread = new HandlerThread("nopaint");
            sWorkerThread.start();
        }
        handler = new MessageTimer(sWorkerThread.getLooper());
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(PathUtils.getPictureFile(this.project));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A readable, decodable picture file is a precondition: width and height are taken from
        // the decoded bitmap.
        sourceBitmap = BitmapFactory.decodeStream(stream);
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        width = sourceBitmap.getWidth();
        height = sourceBitmap.getHeight();

        // cells has to exist before buildGrid, which fills it in place.
        cells = new GridCell[width][height];
        Logger.debug("divideblocktime", "start");
        buildGrid();
        Logger.debug("divideblocktime", "end");
        //load saved image
        boolean  isPixelPaint = loadSavedBitmap();
        // isPixelPaint is true when a saved PNG was decoded and applied; the sequence loaders then
        // only rebuild painted without reapplying colors. For versionCode above 34 the binary
        // sequence loader is used directly, and a missing file just ends in its caught
        // IOException; otherwise it is used only if the file exists, else the JSON sequence is
        // read.
        boolean isTimelapseExist;
        if(AppContextHolder.getCurrentLaunchInfo().versionCode > 34){
            isTimelapseExist=true;
        }else {
            File file = new File(PathUtils.getSequenceFile(this.project));
            isTimelapseExist = file.exists();
        }
        if(isTimelapseExist){
            loadPaintedCells(!isPixelPaint);
        }else{
            loadSequence(!isPixelPaint);
        }


        accumulateAmount = PrefsUtils.getInt("Accumulate_Grid_Amounts_" + this.project.getPictureId(), 0);
    }

    /**
     * True when no instance exists yet or the cached one belongs to another picture, compared
     * through getId.
     */
    private static boolean needsRecreate(String pictureName) {
        return sInstance == null || !sInstance.getId().equals(pictureName);
    }

    /**
     * Double-checked locking on PictureInfo.class: the second check stops two threads that both
     * saw a mismatch from building two instances. Asking for another id replaces the cached
     * instance, so only one picture's grid is held at a time.
     */
    public static PictureInfo getInstance(Picture project) {
        if (needsRecreate(project.getPictureId())) {
            synchronized (PictureInfo.class) {
                if (needsRecreate(project.getPictureId())) {
                    sInstance = new GridPicture(project);
                }
            }
        }
        return sInstance;
    }

    /**
     * Persists a picture on a background thread; it reads picture.snapshotCells, so recycle fills
     * that copy before starting it.
     */
    static final class SaveTask implements Runnable {
        private GridPicture picture;

        SaveTask(GridPicture picture) {
            this.picture = picture;
        }

        @Override
        public void run() {
            // Locking on the class object makes overlapping saves, even of different pictures, run
            // one at a time.
            synchronized (GridPicture.class) {
                PrefsUtils.putInt("Accumulate_Grid_Amounts_" + picture.project.getPictureId(), picture.accumulateAmount);

                String pictureRoot = PathUtils.getPicturesRoot();
                File picturesDir = new File(pictureRoot);
                if (!picturesDir.exists()) {
                    picturesDir.mkdir();
                }
                String path = PathUtils.getPictureFolder(picture.project);
                File pictureDir = new File(path);
                if (!pictureDir.exists()) {
                    pictureDir.mkdir();
                }
                // Pixels are row-major for createBitmap, so cell (i, j) goes to j*width + i; e.g.
                // in a 4-wide picture, cell (1, 2) lands at index 9. Missing cells and cells with
                // paintedColor 0 become transparent.
                int[] pixel = new int[picture.width * picture.height];
                for (int i = 0; i < picture.width; i++) {
                    for (int j = 0; j < picture.height; j++) {
                        GridCell cell = picture.cells[i][j];
                        if (cell == null) {
                            pixel[j * picture.width + i] = Color.TRANSPARENT;
                        } else {
                            if (cell.paintedColor == 0) {
                                pixel[j * picture.width + i] = Color.TRANSPARENT;
                            } else {
                                pixel[j * picture.width + i] = cell.paintedColor;
                            }
                        }
                    }
                }
                // The rebuilt bitmap replaces savedBitmap under the instance lock, so
                // getBitmapCopy sees the new state right away.
                picture.setSavedBitmap(Bitmap.createBitmap(pixel, picture.width, picture.height, Bitmap.Config.ARGB_8888));
                String dataFilePath = PathUtils.getPictureDataPath(picture.project);
                File file = new File(dataFilePath);
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    // PNG is lossless, so the quality argument of 100 does not change the output.
                    picture.savedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    Logger.error("PictureImpl", e.getMessage());
                }
                // touch is posted to the main looper rather than called on this save thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        picture.project.touch();
                    }
                });

                synchronized (picture.painted) {
                    // With an empty snapshot the sequence file is left as it was, not truncated.
                    if (picture.snapshotCells.size() == 0) {
                        return;
                    }
                    String savePath = PathUtils.getSequenceFile(picture.project);
                    try {
                        FileOutputStream fileOut = new FileOutputStream(savePath, false);
                        DataOutputStream dos = new DataOutputStream(fileOut);
                        // Each snapshot cell with a non-zero paintedColor is written as two
                        // big-endian ints, x then y, with no header or count; loadPaintedCells
                        // reads such pairs until end of file.
                        for (GridCell cell : picture.snapshotCells) {
                            if (cell.paintedColor != 0) {
                                dos.writeInt(cell.x);
                                dos.writeInt(cell.y);
                            }
                        }
                        fileOut.flush();
                        fileOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Copies painted under its lock so the save thread iterates a fixed list while painting goes
     * on; each call starts a new thread running SaveTask.
     */
    @Override
    public void recycle() {
        synchronized (painted) {
            snapshotCells = new ArrayList<GridCell>(painted.size());
            snapshotCells.addAll(painted);
        }

        SaveTask task = new SaveTask(this);
        new Thread(task).start();
    }

    /**
     * Applies color c to one cell and keeps its region's filled count in step. If the cell was
     * correctly painted and c differs, its region loses one filled cell; if it was not and c
     * matches, the region gains one, and the cell joins painted and leaves the unpainted cache. In
     * the other cases only paintedColor changes, e.g. repainting a wrong cell with another wrong
     * color.
     */
    public void paintCell(int row, int col, int c) {
        if (isOutOfBounds(row, col)) {
            return;
        }
        // The status moves to PAINTING before the null-cell check, so a call on an empty position
        // still marks the project as in progress.
        if (project.getPaintStatus() != PictureItem.PaintStatus.PAINTING) {
            project.setPaintStatus(PictureItem.PaintStatus.PAINTING);
        }
        GridCell cell = getCell(row, col);
        if (cell == null)
            return;
        if (cell.getColor() == cell.getPaintedColor()) {
            if (cell.getColor() != c) {
                markCell(false, cell, cell.getColor());            //取消inner color
            }
        } else {
            if (cell.getColor() == c) {
                markCell(true, cell, c);             //填充色
                removeCellCache(cell, c);
            }
        }
        // paintedColor is updated only after the comparisons above, which depend on its old value.
        cell.paintedColor = c;
    }

    /**
     * Reads the binary sequence written by SaveTask as pairs of ints, x then y, until EOFException
     * ends the loop; a trailing lone int is dropped. Every in-bounds pair with a cell joins
     * painted, and with isLoadColor that cell is first painted with its own source color.
     */
    private void loadPaintedCells(boolean isLoadColor) {
        String path = PathUtils.getSequenceFile(project);
        try {
            FileInputStream fin = new FileInputStream(path);
            DataInputStream dis = new DataInputStream(fin);
            int x = 0, y = 0, index = 0;
            try {
                while (true) {
                    // index tracks which half of the pair comes next: 0 reads x, 1 reads y, and
                    // reaching 2 applies the pair and resets.
                    if (index == 0) {
                        x = dis.readInt();
                    } else if (index == 1) {
                        y = dis.readInt();
                    }
                    index++;
                    if (index == 2) {
                        if (!isOutOfBounds(x, y)) {
                            GridCell cell = getCell(x, y);
                            if (cell != null) {
                                if(isLoadColor){
                                    paintCellGroup(cell, cell.getColor());
                                }

                                painted.add(cell);
                            }
                        }
                        index = 0;
                    }
                }
            } catch (EOFException ignored) {

            }
            fin.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the JSON sequence, named from the picture id with .png replaced by _Sequence.txt, e.g.
     * cat.png becomes cat_Sequence.txt in the picture folder. The text is parsed, re-serialized
     * with nulls kept, and mapped to a list of GridCell; with isLoadColor, entries with a non-zero
     * color repaint the grid cell at their x and y with that color, otherwise all entries go into
     * painted as they are.
     */
    private void loadSequence(boolean isLoadColor) {
        String sequenceFile = FileUtils.readFile(PathUtils.getPictureFolder(project)
                + "/" + project.getPictureId().replace(".png", "_Sequence.txt"));
        // A null read means there is no sequence to restore.
        if (sequenceFile == null) return;

        Gson fg = new Gson();
        GsonBuilder gb = new GsonBuilder();
        gb.serializeNulls();
        Gson g = gb.create();

        //re-serialize the parsed text before mapping it to cells
        String json = g.toJson(new JsonParser().parse(sequenceFile));

        CopyOnWriteArrayList<GridCell> sequences = fg.fromJson(json, new TypeToken<CopyOnWriteArrayList<GridCell>>() {
        }.getType());

        if (isLoadColor) {
            for (int i=0; i<sequences.size(); i++) {
                GridCell cell = sequences.get(i);
                if(cell.getColor()!=0){
                    int x = cell.x, y = cell.y, c = cell.getColor();
                    GridCell gc=cells[x][y];
                    if (gc != null) {
                        paintCellGroup(gc, c);
                    }
                    // painted receives the deserialized entry, a separate object from the grid
                    // cell gc, and does so even when gc is null.
                    painted.add(cell);
                }
            }
        } else {
            painted.addAll(sequences);
        }

    }

    /**
     * Iterates a copy so a listener may add or remove listeners during its callback; cleared weak
     * references are skipped. groupDone is written after the callbacks, so listeners run before
     * the new state is recorded.
     */
    private void notifyCellChanged(int color, boolean isCompleted) {
        List<WeakReference<PaintListener>> listenersBackup= new ArrayList<>(listeners);
        for (WeakReference<PaintListener> listener : listenersBackup) {
            if (listener != null) {
                PaintListener paintListener = listener.get();
                if (paintListener != null) {
                    paintListener.onPaintChanged(color, isCompleted);
                }
            }
        }
        groupDone.put(color, isCompleted);
    }

    /**
     * Sets finished and the FINISHED status before calling listeners, so onLoaded already sees the
     * finished state; iterates a copy of finishListeners.
     */
    private void notifyFinished() {
        List<WeakReference<LoadListener>> listeners = new ArrayList<>(finishListeners);
        finished = true;
        project.setPaintStatus(PictureItem.PaintStatus.FINISHED);
        for (WeakReference<LoadListener> listener : listeners) {
            if (listener != null) {
                LoadListener finishListener = listener.get();
                if (finishListener != null) {
                    finishListener.onLoaded();
                }
            }
        }
    }

    /**
     * selected true counts the cell toward region c and adds it to painted; false only lowers the
     * count and leaves painted as it is. Either way updateGroupState then reports any change in
     * completion.
     */
    private void markCell(boolean selected, GridCell cell, int c) {
        PictureRegion group = groups.get(c);
        if (selected) {
            group.markFilled();
            painted.add(cell);
        } else {
            group.unmarkFilled();
        }
        updateGroupState(group, c);
    }

    /**
     * Used while restoring: sets paintedColor and raises the region's count without listener calls
     * or painted updates. Returns null with nothing changed when cell.matchesColor accepts the
     * current paintedColor, and returns null after setting the color when colorNum has no region.
     */
    private PictureRegion paintCellGroup(GridCell cell, int colorNum) {
        if (cell.matchesColor(cell.paintedColor))
            return null;
        cell.paintedColor = colorNum;
        PictureRegion group = groups.get(colorNum);
        if (group == null)
            return null;
        group.markFilled();
        removeCellCache(cell, colorNum);
        return group;
    }

    /**
     * A complete region is reported as done on every call, and if all regions are then complete
     * the picture is finished. An incomplete region is reported only when groupDone last said
     * done, so progress inside an unfinished region sends no callback; that reversal also returns
     * a finished project to PAINTING.
     */
    private void updateGroupState(PictureRegion group, int groupColor) {
        if (group == null)
            return;

        if (group.isComplete()) {
            notifyCellChanged(groupColor, true);
            if (isFinished()) {
                notifyFinished();
            }
        } else {
            Boolean done = groupDone.get(groupColor);
            if (done != null && done) {                    //record it's done
                notifyCellChanged(groupColor, false);
                if (finished) {
                    project.setPaintStatus(PictureItem.PaintStatus.PAINTING);
                    finished = false;
                }
            }
        }
    }

    /**
     * Ranks colors by cell count, largest first, and stores one PictureRegion per color in that
     * order with startIndex as its 1-based rank; e.g. colors with 50, 20 and 5 cells get
     * startIndex 1, 2 and 3. Equal counts keep their HashMap iteration order, since
     * Collections.sort is stable.
     */
    private void buildGroups(final HashMap<Integer, ArrayList<GridCell>> cellGroups) {
        List<Map.Entry<Integer, ArrayList<GridCell>>> sortedEntries = new ArrayList<>(
                cellGroups.entrySet());
        Collections.sort(sortedEntries, new Comparator<Map.Entry<Integer, ArrayList<GridCell>>>() {
            public int compare(Map.Entry<Integer, ArrayList<GridCell>> o1,
                               Map.Entry<Integer, ArrayList<GridCell>> o2) {
                // Subtracting o1's size from o2's sorts descending; both are non-negative list
                // sizes, so the difference cannot overflow.
                return cellGroups.get(o2.getKey()).size() - cellGroups.get(o1.getKey()).size();
            }
        });
        for (int i = 0; i < sortedEntries.size(); ++i) {
            final Map.Entry<Integer, ArrayList<GridCell>> entry = sortedEntries.get(i);
            Integer color = entry.getKey();
            ArrayList<GridCell> _points = cellGroups.get(color);
            PictureRegion group = new PictureRegion(color, _points);
            group.startIndex = i + 1;
            groups.put(color, group);
        }
    }

    /**
     * One step of connected-area labeling, called for each opaque cell in buildGrid's scan, whose
     * outer loop runs over x (curRow) and inner loop over y (curCol). The already visited
     * neighbours are therefore [curRow][curCol - 1] and [curRow - 1][curCol]; a cell joins a
     * neighbour of the same color, starts a new label when none matches, and merges two areas when
     * both match under different roots. The resulting label is stored in lookup under the cell's
     * key.
     */
    private void updateRegion(int curRow, int curCol, int color) {
        Map<String, Integer> lookup = regionLookup.get(color);
        if (lookup == null) {
            return;
        }

        String key = String.valueOf(curRow) + "_" + String.valueOf(curCol);
        // Position (0, 0) has no visited neighbour, so it starts a new label, which is 1 because
        // it is visited first.
        if (curRow == 0 && curCol == 0) {
            List<GridCell> cur = new ArrayList<>();
            cur.add(cells[curRow][curCol]);
            regionIndex[curRow][curCol] = nextRegionId;
            regionRoots[regionIndex[curRow][curCol]] = regionIndex[curRow][curCol];
            regionCells.put(nextRegionId++, cur);
        } else if (curRow == 0 && curCol > 0) {
            // With curRow 0 only the [curRow][curCol - 1] neighbour exists.
            if (cells[curRow][curCol - 1] != null && cells[curRow][curCol - 1].getColor() == color) {
                regionCells.get(regionRoots[regionIndex[curRow][curCol - 1]]).add(cells[curRow][curCol]);
                regionIndex[curRow][curCol] = regionIndex[curRow][curCol - 1];
            } else {
                List<GridCell> cur = new ArrayList<>();
                cur.add(cells[curRow][curCol]);
                regionIndex[curRow][curCol] = nextRegionId;
                regionRoots[regionIndex[curRow][curCol]] = regionIndex[curRow][curCol];
                regionCells.put(nextRegionId++, cur);
            }
        } else if (curRow > 0 && curCol == 0) {
            // With curCol 0 only the [curRow - 1][curCol] neighbour exists.
            if (cells[curRow - 1][curCol] != null && cells[curRow - 1][curCol].getColor() == color) {
                regionCells.get(regionRoots[regionIndex[curRow - 1][curCol]]).add(cells[curRow][curCol]);
                regionIndex[curRow][curCol] = regionIndex[curRow - 1][curCol];
            } else {
                List<GridCell> cur = new ArrayList<>();
                cur.add(cells[curRow][curCol]);
                regionIndex[curRow][curCol] = nextRegionId;
                regionRoots[regionIndex[curRow][curCol]] = regionIndex[curRow][curCol];
                regionCells.put(nextRegionId++, cur);
            }
        } else {
            if (cells[curRow][curCol - 1] != null && cells[curRow][curCol - 1].getColor() == color &&
                    cells[curRow - 1][curCol] != null && cells[curRow - 1][curCol].getColor() == color) {
                // Both neighbours match but sit in different areas, so their lists merge under a
                // fresh label. Example: (0,0) red gets label 1, (0,1) blue label 2, (1,0) blue
                // label 3; at (1,1) blue, roots 2 and 3 differ, so the merge creates label 4,
                // repoints labels rooted at 2 or 3 to 4, and the list under 4 holds all three blue
                // cells.
                if (regionRoots[regionIndex[curRow - 1][curCol]] != regionRoots[regionIndex[curRow][curCol - 1]]) {
                    List<GridCell> parent = regionCells.get(regionRoots[regionIndex[curRow - 1][curCol]]);
                    parent.add(cells[curRow][curCol]);
                    regionIndex[curRow][curCol] = regionIndex[curRow - 1][curCol];

                    parent.addAll(regionCells.get(regionRoots[regionIndex[curRow][curCol - 1]]));
                    regionCells.remove(regionRoots[regionIndex[curRow][curCol - 1]]);
                    regionCells.remove(regionRoots[regionIndex[curRow - 1][curCol]]);

                    int curRoot = regionRoots[regionIndex[curRow][curCol - 1]];
                    int parentRoot = regionRoots[regionIndex[curRow - 1][curCol]];
                    // Relabels by scanning every label issued so far, so a merge costs time in
                    // proportion to nextRegionId; labels already stored in regionIndex and lookup
                    // stay valid because they resolve through regionRoots.
                    for (int i = 0; i < nextRegionId; i++) {
                        if (regionRoots[i] == curRoot || regionRoots[i] == parentRoot) {
                            regionRoots[i] = nextRegionId;
                        }
                    }
                    regionIndex[curRow][curCol] = nextRegionId;
                    regionRoots[regionIndex[curRow][curCol]] = regionIndex[curRow][curCol];
                    regionCells.put(nextRegionId++, parent);
                    lookup.put(key, regionIndex[curRow][curCol]);
                    return;
                } else {
                    // Same root on both sides: the cell just joins that area.
                    regionCells.get(regionRoots[regionIndex[curRow - 1][curCol]]).add(cells[curRow][curCol]);
                    regionIndex[curRow][curCol] = regionIndex[curRow - 1][curCol];
                    lookup.put(key, regionIndex[curRow][curCol]);
                    return;
                }
            } else if (cells[curRow][curCol - 1] != null && cells[curRow][curCol - 1].getColor() == color) {
                regionCells.get(regionRoots[regionIndex[curRow][curCol - 1]]).add(cells[curRow][curCol]);
                regionIndex[curRow][curCol] = regionIndex[curRow][curCol - 1];
            } else if (cells[curRow - 1][curCol] != null && cells[curRow - 1][curCol].getColor() == color) {
                regionCells.get(regionRoots[regionIndex[curRow - 1][curCol]]).add(cells[curRow][curCol]);
                regionIndex[curRow][curCol] = regionIndex[curRow - 1][curCol];
            } else {
                List<GridCell> cur = new ArrayList<>();
                cur.add(cells[curRow][curCol]);
                regionIndex[curRow][curCol] = nextRegionId;
                regionRoots[regionIndex[curRow][curCol]] = regionIndex[curRow][curCol];
                regionCells.put(nextRegionId++, cur);
            }
        }
        lookup.put(key, regionIndex[curRow][curCol]);
    }

    //copy of the painted cells taken for the background save
    protected ArrayList<GridCell> snapshotCells;

    /**
     * Drops the cell from color groupId's unpainted cache; locked on the instance because
     * paintCells' posted task edits the same maps from the worker thread.
     */
    private void removeCellCache(GridCell cell, int groupId) {
        synchronized (this) {
            Map<String, GridCell> cache = cellsByGroup.get(groupId);
            if (cache != null) {
                cache.remove(cellKey(cell.x, cell.y));
            }
        }
    }

    /**
     * Key format shared with updateRegion and getRegionCells, which build it inline; e.g.
     * cellKey(3, 7) is "3_7".
     */
    static String cellKey(int row, int col) {
        return String.valueOf(row) + "_" + String.valueOf(col);
    }

    /**
     * row is checked against width and col against height, matching the [x][y] layout of cells.
     */
    private boolean isOutOfBounds(int row, int col) {
        return row < 0 || row >= width || col < 0 || col >= height;
    }

    @Override
    public String getId() {
        return project.getPictureId();
    }

    @Override
    public List<PictureRegion> getRegions() {
        List<PictureRegion> rets = new ArrayList<>();
        for (Map.Entry<Integer, PictureRegion> entry : groups.entrySet()) {
            PictureRegion g = groups.get(entry.getKey());
            rets.add(g);
        }
        return rets;
    }

    @Override
    public List<GridCell> getPoints() {
        // The live list is returned, not a copy, so it reflects later paints.
        return painted;                 //painted only
    }

    /**
     * Sums points.length over all regions, i.e. every opaque cell in the picture.
     */
    @Override
    public int getCellCount() {
        int count = 0;
        for (Map.Entry<Integer, PictureRegion> entry : groups.entrySet()) {
            PictureRegion group = groups.get(entry.getKey());
            int numberOfPixels = group == null ? 0 : group.points.length;
            count += numberOfPixels;
        }
        return count;
    }

    /**
     * Sums filledCount, which paintCells, markCell and paintCellGroup adjust.
     */
    @Override
    public int getFilledCellCount() {
        int count = 0;
        for (Map.Entry<Integer, PictureRegion> entry : groups.entrySet()) {
            PictureRegion group = groups.get(entry.getKey());
            int numberOfPixels = group == null ? 0 : group.filledCount;
            count += numberOfPixels;
        }
        return count;
    }

    @Override
    public int getRowCount() {
        return height;
    }

    @Override
    public int getColumnCount() {
        return width;
    }

    /**
     * With no regions the loop finds nothing incomplete, so the picture counts as finished.
     */
    @Override
    public boolean isFinished() {
        for (Map.Entry<Integer, PictureRegion> entry : groups.entrySet()) {
            PictureRegion g = groups.get(entry.getKey());
            if (!g.isComplete()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws the source picture desaturated (saturation 0) at alpha 128, about half opaque, onto a
     * new bitmap of the same size.
     */
    @Override
    public Bitmap getThumbnail() {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0f);
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        paint.setAlpha(128);
        canvas.drawBitmap(sourceBitmap, 0, 0, paint);
        return bitmap;
    }

    /**
     * Prunes cleared references while scanning and skips adding when the same listener object,
     * compared by identity, is already present.
     */
    public void addListener(PaintListener listener) {
        if (listener == null)
            return;
        Iterator<WeakReference<PaintListener>> iterator = listeners.iterator();
        boolean needAppend = true;
        while (iterator.hasNext()) {
            WeakReference<PaintListener> l = iterator.next();
            if (l == null) {
                iterator.remove();
                continue;
            }
            PaintListener _l = l.get();
            if (_l == null) {
                iterator.remove();
            } else if (_l == listener) {
                needAppend = false;
                break;
            }
        }
        if (needAppend) {
            listeners.add(new WeakReference<>(listener));
        }
    }

    /**
     * Removes the first reference to this listener by identity, pruning cleared references it
     * passes on the way.
     */
    public void removeListener(PaintListener listener) {
        Iterator<WeakReference<PaintListener>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            WeakReference<PaintListener> l = iterator.next();
            if (l == null) {
                iterator.remove();
                continue;
            }
            PaintListener _l = l.get();
            if (_l == null) {
                iterator.remove();
            } else if (listener == _l) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * Resolves a cell to its whole same-colored connected area: color to lookup, key to label,
     * label through regionRoots to the current root, root to the cell list. No range or null check
     * is made here, so the position must hold a cell.
     */
    public List<GridCell> getRegionCells(int row, int col) {
        String key = String.valueOf(row) + "_" + String.valueOf(col);
        return regionCells.get(regionRoots[regionLookup.get(cells[row][col].color).get(key)]);
    }

    public GridCell getCell(int row, int col) {
        return cells[row][col];
    }

    /**
     * Returns the painted color, not the source color, and 0 for out-of-range positions or
     * positions without a cell.
     */
    public int getCellColor(int row, int col) {
        if (isOutOfBounds(row, col))
            return 0;
        GridCell c = cells[row][col];
        if (c == null)
            return 0;
        return c.paintedColor;
    }


    //get one cell of the color
    public final GridCell firstCellOf(int color) {
        // Returns an arbitrary unpainted cell of the color, since HashMap order is unspecified, or
        // null when none remain or the color is unknown.
        synchronized (this) {
            Map<String, GridCell> cache = cellsByGroup.get(color);
            if (cache != null) {
                Iterator<Map.Entry<String, GridCell>> iter = cache.entrySet().iterator();
                if (iter.hasNext()) {
                    return iter.next().getValue();
                }
            }
            return null;
        }
    }

    //1-based rank of the region with the given color, -1 if none
    public final int getRegionIndex(int color) {
        // Linear scan over the regions comparing each regionId with color.
        for (Map.Entry<Integer, PictureRegion> entry : groups.entrySet()) {
            PictureRegion group = groups.get(entry.getKey());
            if (color == group.regionId) {
                return group.startIndex;
            }
        }
        return -1;
    }

    /**
     * Returns the source color that defines the cell's region, or 0 for positions with no cell.
     */
    public final int getCellGroupId(int row, int col) {
        if (isOutOfBounds(row, col))
            return 0;
        GridCell c = cells[row][col];
        if (c == null)
            return 0;
        return c.getColor();
    }

    /**
     * Paints a batch of cells with targetColor and raises that region's filled count by the number
     * not already holding it. Cells are counted toward targetColor's region without comparing
     * their source color. Every listed cell is appended to painted, repeats included, and cache
     * removal is deferred to the worker thread.
     */
    public final void paintCells(List<GridCell> cells, int targetColor) {
        if (project.getPaintStatus() != PictureItem.PaintStatus.PAINTING) {
            project.setPaintStatus(PictureItem.PaintStatus.PAINTING);
        }
        final PictureRegion group = groups.get(targetColor);
        // repeat starts at the list size and loses one for each cell already at targetColor; e.g.
        // 5 cells with 2 already painted add 3.
        int repeat = cells.size();
        for (GridCell cell : cells) {
            if (cell.paintedColor == targetColor) {
                --repeat;
            }
            cell.paintedColor = targetColor;                //paint cell
        }
        group.filledCount += repeat;
        painted.addAll(cells);
        // Completion is checked once for the whole batch, so listeners get at most one
        // onPaintChanged per call.
        updateGroupState(group, targetColor);
        //post a task to remove from cachemap
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Uses the same monitor as removeCellCache and firstCellOf, so cache edits from
                // this thread and the caller's thread do not interleave.
                synchronized (GridPicture.this) {
                    Map<String, GridCell> cache = cellsByGroup.get(targetColor);
                    if (cache != null) {
                        for (GridCell cell : cells) {
                            cache.remove(cellKey(cell.x, cell.y));
                        }
                    }
                }
            }
        });
    }

    private void setSavedBitmap(Bitmap img) {
        synchronized (this) {
            savedBitmap = img;
        }
    }

    /**
     * Restores colors from the saved PNG at project.getDataPath(): every non-zero pixel repaints
     * the matching cell through paintCellGroup. Returns false when the file is missing, cannot be
     * opened or does not decode, the last case also logging an APP_Exception analytics event; true
     * means the saved colors were applied.
     */
    private boolean loadSavedBitmap() {
        File file = new File(project.getDataPath());
        FileInputStream fis = null;
        if (!file.exists())
            return false;
        try {
            fis = new FileInputStream(file);
        } catch (IOException e) {
            return false;
        }
        savedBitmap = BitmapFactory.decodeStream(fis);
        try {
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (savedBitmap == null) {
            Map<String, String> map = new HashMap<>();
            map.put("reason", "PictureImpl.java,line184");
            AnalyticsTracker.logEvent("APP_Exception", map);
            return false;
        }
        int[] pixels = new int[width * height];
        savedBitmap.getPixels(pixels, 0, sourceBitmap.getWidth(), 0, 0,
                width, height);
        for (int i = 0; i < width; ++i) {
            for (int j = 0; j < height; ++j) {
                // Pixels come back row-major, so (i, j) sits at width*j + i, the same layout
                // SaveTask writes.
                int c = pixels[width * j + i];
                if (c != 0) {
                    GridCell gc = cells[i][j];
                    if (gc != null)
                        paintCellGroup(gc, c);
                }
            }
        }
        return true;
    }

    /**
     * Returns a mutable copy of savedBitmap, or of a blank ARGB_4444 bitmap of the picture size
     * when none exists, so callers can draw on it without changing the shared one. Only the
     * reference is read under the lock; the copy is made outside it.
     */
    public Bitmap getBitmapCopy() {
        Bitmap copy;
        synchronized (this) {
            Bitmap raw = savedBitmap;
            if (raw == null) {
                copy = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            } else {
                copy = raw;
            }
        }
        return copy.copy(copy.getConfig(), true);
    }

    /**
     * Reads every source pixel once in x-major order, creating cells for fully opaque pixels only;
     * partly transparent pixels leave a null cell and join no region. For each new color the cell
     * list, region lookup and unpainted cache are created before updateRegion runs, since
     * updateRegion returns early without a lookup. buildGroups turns the lists into ranked regions
     * at the end.
     */
    private void buildGrid() {
        int[] pixels = new int[width * height];
        regionIndex = new int[width][height];
        regionRoots = new int[width * height];
        final HashMap<Integer, ArrayList<GridCell>> cellGroups = new HashMap<>();
        sourceBitmap.getPixels(pixels, 0, sourceBitmap.getWidth(), 0, 0, width, height);
        for (int x = 0; x < width; ++x) {
            for (int y = 0; y < height; ++y) {
                int color = pixels[y * width + x];
                int alpha = Color.alpha(color);
                if (alpha != 255) {
                    continue;
                }

                GridCell cell = new GridCell(x, y, color);
                cells[x][y] = cell;

                if (color == Color.TRANSPARENT)
                    continue;

                ArrayList<GridCell> cellsOfSameColor = cellGroups.get(color);
                if (cellsOfSameColor == null) {
                    cellsOfSameColor = new ArrayList<>(width * height);
                    cellGroups.put(color, cellsOfSameColor);
                    regionLookup.put(color, new HashMap<String, Integer>());
                    cellsByGroup.put(color, new HashMap<String, GridCell>());
                }
                cellsOfSameColor.add(cell);
                updateRegion(x, y, color);
                cellsByGroup.get(color).put(cellKey(x, y), cell);
            }
        }
        buildGroups(cellGroups);
    }

}
