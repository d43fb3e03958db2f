/*
 * Builds the painting screen around one GridPicture. The ColoringLayer draws it inside the
 * ColoringView, each palette swatch holds a BrushTool for one region, and the bomb and hint tools
 * act on the same layer and grid. The grid reports back through onPaintChanged, which locks
 * finished colours and moves the pen on, and through onLoaded, which ends the screen. The ad
 * prop's tap, dialog and reward come back through onPropSelected, onConfirmed and onDismissed. The
 * order in onCreate matters: the layer must exist before the palette and the props attach to it.
 */
package com.norsalix.game.colorfy.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ihs.app.framework.activity.BaseActivity;
import com.ihs.commons.notification.Notifier;
import com.norsalix.art.coloring.color.by.number.cn.R;
import com.norsalix.game.colorfy.activities.level.LevelNoticeActivity;
import com.norsalix.game.colorfy.ads.AdsManager;
import com.norsalix.game.colorfy.dialogs.PressGuideDialog;
import com.norsalix.game.colorfy.dialogs.TutorialDialog;
import com.norsalix.game.colorfy.dialogs.WatchAdDialog;
import com.norsalix.game.colorfy.framework.ads.AdManager;
import com.norsalix.game.colorfy.framework.ads.BannerAd;
import com.norsalix.game.colorfy.framework.ads.BannerForegroundListener;
import com.norsalix.game.colorfy.framework.ads.BannerResumeListener;
import com.norsalix.game.colorfy.framework.utils.DeviceUtils;
import com.norsalix.game.colorfy.framework.utils.PrefsUtils;
import com.norsalix.game.colorfy.painting.ColoringLayer;
import com.norsalix.game.colorfy.painting.tool.BombTool;
import com.norsalix.game.colorfy.painting.tool.BrushTool;
import com.norsalix.game.colorfy.painting.tool.HintTool;
import com.norsalix.game.colorfy.painting.tool.PaintTool;
import com.norsalix.game.colorfy.painting.tool.PropType;
import com.norsalix.game.colorfy.painting.tool.ToolEffects;
import com.norsalix.game.colorfy.painting.tool.ToolFactory;
import com.norsalix.game.colorfy.painting.view.AwardPropView;
import com.norsalix.game.colorfy.painting.view.ColoringView;
import com.norsalix.game.colorfy.painting.view.PaintColorView;
import com.norsalix.game.colorfy.painting.view.PropView;
import com.norsalix.game.colorfy.picture.Picture;
import com.norsalix.game.colorfy.picture.data.api.PictureInfo;
import com.norsalix.game.colorfy.picture.data.impl.GridCell;
import com.norsalix.game.colorfy.picture.data.impl.GridPicture;
import com.norsalix.game.colorfy.picture.data.impl.PictureRegion;
import com.norsalix.game.colorfy.picture.data.impl.PictureRepositoryImpl;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The painting screen of the picture named by the PICTURE_ID extra: the canvas, a palette with a
 * brush for each colour, and the bomb and hint props. Progress is saved with the picture whenever
 * the screen is left; a finished picture zooms out and goes on to the level notice screen, which
 * shows the experience it earned. An ad prop falls across the screen; tapping it offers a rewarded
 * ad (WatchAdDialog) for the props it grants. Opening a picture shows the Enter2 interstitial, then
 * the guides; going back home the Homepage2 one; the Banner2 banner sits below the palette.
 */
public class DrawingActivity extends BaseActivity implements PictureInfo.PaintListener, PictureInfo.LoadListener, ToolEffects, AwardPropView.PropsListener, WatchAdDialog.OnRewardListener, PropView.ToolUseListener {
    /**
     * Set when the tutorial reports that it has finished. Until then, the tutorial shows each time
     * the screen opens.
     */
    private static final String TUTORIAL_FINISHED = "tutorial_dialog_has_finished";
    private Picture picture;
    private GridPicture grid;
    private ColoringView coloringView;
    private ColoringLayer coloringLayer;
    /**
     * Parallel lists: the swatch at an index shows the brush at the same index, one pair per
     * region.
     */
    private final List<BrushTool> brushes = new ArrayList<>();
    private final List<PaintColorView> swatches = new ArrayList<>();
    private BombTool bombTool;
    private HintTool hintTool;
    private AwardPropView awardPropView;
    private BannerAd bannerAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The picture must already be in the repository, and the cast requires its info to be a
        // GridPicture.
        picture = PictureRepositoryImpl.getInstance().getPicture(getIntent().getStringExtra("PICTURE_ID"));
        grid = (GridPicture) picture.getPictureInfo();
        setContentView(R.layout.activity_drawing);
        coloringView = (ColoringView) findViewById(R.id.coloring_view);
        // Made before buildPalette and bindProp, which attach every tool to it.
        coloringLayer = new ColoringLayer(grid, this);
        coloringView.setPicture(grid);
        coloringView.setPixelRender(coloringLayer);
        // Runs after the view has its picture, because it ends by selecting the first unfinished
        // brush as the pen.
        buildPalette();
        bombTool = bindProp(BombTool.class, PropType.Bomb, R.id.prop_bomb_view, BombTool.getCount());
        hintTool = bindProp(HintTool.class, PropType.Hint, R.id.prop_hint_view, HintTool.getCount());
        awardPropView = (AwardPropView) findViewById(R.id.award_prop_view);
        awardPropView.setPropsListener(this);
        // The ad prop starts falling at once, and a tap on it comes back through onPropSelected.
        awardPropView.startFall(PropType.Bomb_AD, 0.5f);
        grid.addListener(this);
        // Held weakly, so the grid's finish list does not keep this activity alive. onDestroy
        // removes only the paint listener.
        grid.finishListeners.add(new WeakReference<PictureInfo.LoadListener>(this));
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        if (AdsManager.isBannerEnabled()) {
            showBanner();
        }
        // The guide waits for the interstitial's result, whether or not an ad showed.
        AdsManager.showInterstitial("Enter2", "Enter", new AdManager.InterstitialResultListener() {
            @Override
            public void onResult(boolean result) {
                showGuide();
            }
        });
    }

    /** The tutorial until it has been finished once, then the hold-and-swipe tip once. */
    private void showGuide() {
        if (!PrefsUtils.getBoolean(TUTORIAL_FINISHED, false)) {
            TutorialDialog tutorial = new TutorialDialog();
            tutorial.finishListener = new TutorialDialog.OnFinishListener() {
                @Override
                public void onFinished() {
                    PrefsUtils.putBoolean(TUTORIAL_FINISHED, true);
                }
            };
            tutorial.show(getSupportFragmentManager(), "TutorialDialog");
        } else if (!getSharedPreferences("LONGPRESS_CONFIG", MODE_PRIVATE).getBoolean("LONGPRESS_CONFIG", false)) {
            new PressGuideDialog().show(getSupportFragmentManager(), "PressGuideDialog");
        }
    }

    /** The banner's container shows while it has an ad; it loads again on network changes and session starts. */
    private void showBanner() {
        final FrameLayout container = (FrameLayout) findViewById(R.id.banner_container);
        bannerAd = new BannerAd("Banner2", container);
        container.addView(bannerAd.expressAdView);
        // Set before loadAd, so even the first load result reaches it and hides the container on
        // failure.
        bannerAd.loadListener = new BannerAd.BannerLoadListener() {
            @Override
            public void onLoadFinished(boolean loadResult) {
                container.setVisibility(loadResult ? View.VISIBLE : View.GONE);
            }
        };
        bannerAd.resumeListener = new BannerResumeListener(bannerAd);
        bannerAd.foregroundListener = new BannerForegroundListener(bannerAd);
        // Both observers are removed again in onDestroy.
        Notifier.addObserver("cg_network_changed", bannerAd.resumeListener);
        Notifier.addObserver("hs.app.session.SESSION_START", bannerAd.foregroundListener);
        bannerAd.loadAd();
    }

    /** Back home, through the Homepage2 interstitial when one may show. */
    @Override
    public void onBackPressed() {
        AdsManager.showInterstitial("Homepage2", "Homepage", new AdManager.InterstitialResultListener() {
            @Override
            public void onResult(boolean result) {
                // Leaves only after the interstitial's result, whatever it is.
                DrawingActivity.super.onBackPressed();
            }
        });
    }

    private void buildPalette() {
        LinearLayout palette = (LinearLayout) findViewById(R.id.palette);
        int width = getResources().getDimensionPixelSize(R.dimen.pen_width);
        int height = getResources().getDimensionPixelSize(R.dimen.pen_height);
        List<PictureRegion> regions = grid.getRegions();
        // One brush and swatch per region, in region order. A region that is already complete
        // gives a locked brush.
        for (int i = 0; i < regions.size(); i++) {
            BrushTool brush = ToolFactory.createTool(BrushTool.class);
            brush.colorSelection = regions.get(i);
            brush.locked = regions.get(i).isComplete();
            brush.attach(coloringLayer, grid);
            PaintColorView swatch = new PaintColorView(this);
            swatch.setPen(brush);
            // Copied to a final local so the click listener can use it.
            final int index = i;
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectBrush(index);
                }
            });
            palette.addView(swatch, new LinearLayout.LayoutParams(width, height));
            brushes.add(brush);
            swatches.add(swatch);
        }
        // Starts on the first unlocked colour, searching from index 0.
        selectBrush(nextUnfinished(0));
    }

    /**
     * Searches cyclically from `from`. For example, with four brushes locked as [no, yes, yes,
     * yes] and from 2, it tries 2, 3 and 0 and returns 0. It also returns 0 when every brush is
     * locked or there are none.
     */
    private int nextUnfinished(int from) {
        for (int i = 0; i < brushes.size(); i++) {
            int index = (from + i) % brushes.size();
            if (!brushes.get(index).locked) {
                return index;
            }
        }
        return 0;
    }

    private void selectBrush(int index) {
        // The layer's index and the view's pen are set together so both point at the same colour.
        coloringLayer.selectedIndex = index;
        coloringView.setPen(brushes.get(index));
    }

    /**
     * Creates a prop tool on the shared layer and grid and hands it to its PropView. The PropView
     * shows the count, reports clicks here and receives the tool's progress.
     */
    private <T extends PaintTool> T bindProp(Class<T> type, PropType propType, int viewId, int count) {
        T tool = ToolFactory.createTool(type);
        tool.attach(coloringLayer, grid);
        PropView propView = (PropView) findViewById(viewId);
        propView.toolType = propType;
        propView.pen = tool;
        propView.toolEffects = this;
        propView.toolUseListener = this;
        propView.updateDisplay(count);
        tool.setProgressListener(propView);
        return tool;
    }

    /** A bomb becomes the pen until it is dropped; a hint is used at once on the selected colour. */
    @Override
    public void onPropClicked(PaintTool tool) {
        // A bomb is taken up only while at least one remains; otherwise the click changes nothing.
        if (tool == bombTool && BombTool.getCount() > 0) {
            coloringView.setPen(bombTool);
        } else if (tool == hintTool) {
            // Looks for a cell of the colour last picked from the palette. If no cell is found,
            // the view stays where it is.
            hintTool.colorSelection = coloringView.getLastSelectPen().colorSelection;
            GridCell cell = hintTool.findCell();
            if (cell != null) {
                zoomTo(cell.x, cell.y);
            }
        }
    }

    /** A falling ad prop was tapped: offer its rewarded ad (dialog type 0 a hint, any other bombs). */
    @Override
    public void onPropSelected(PropType type) {
        WatchAdDialog dialog = new WatchAdDialog();
        Bundle args = new Bundle();
        // Every type except Hint_AD counts as a bomb offer.
        args.putInt("type", type == PropType.Hint_AD ? 0 : 1);
        dialog.setArguments(args);
        dialog.listener = this;
        dialog.show(getSupportFragmentManager(), "WatchAdDialog");
    }

    /** A count changed: both prop buttons show theirs. */
    @Override
    public void onToolUsed(PropType propType) {
        ((PropView) findViewById(R.id.prop_bomb_view)).updateDisplay(BombTool.getCount());
        ((PropView) findViewById(R.id.prop_hint_view)).updateDisplay(HintTool.getCount());
    }

    @Override
    public void onToolAnimationEnd() {
    }

    @Override
    public void onPropTouched() {
    }

    @Override
    public void onFallEnd() {
    }

    @Override
    public void onConfirmed() {
        // Confirming the dialog plays the rewarded ad through the falling prop's view.
        awardPropView.showRewardAd();
    }

    /** Closed without watching: the prop falls on and can be tapped again. */
    @Override
    public void onDismissed(boolean rewarded) {
        // After a reward the prop stays taken. Without one it becomes tappable again and falls on.
        if (!rewarded) {
            awardPropView.setAwardPropsClicked(false);
            awardPropView.resumeFall();
        }
    }

    /** Zooms in to the largest scale with the cell in the middle, and points the tap guide at it. */
    private void zoomTo(int x, int y) {
        ColoringView view = coloringView;
        float scale = view.maxScale;
        // Puts the cell's centre at the view's centre. For example, viewWidth 1080, maxScale 40
        // and x 10 give offsetX = 540 - 10.5 * 40 = 120.
        float offsetX = view.viewWidth / 2f - (x + 0.5f) * scale;
        float offsetY = view.viewHeight / 2f - (y + 0.5f) * scale;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        // The listener gets each start value and its change, so the animation runs from the
        // current scale and offsets to the target ones.
        animator.addUpdateListener(new ColoringView.ZoomToCellUpdateListener(view, view.scale, scale - view.scale, view.offsetX, offsetX - view.offsetX, view.offsetY, offsetY - view.offsetY));
        animator.addListener(new ColoringView.ZoomToCellEndListener(view, x, y));
        animator.setDuration(500);
        // Set before the animation starts; the end listener receives the cell so the tap guide can
        // point at it.
        view.tapping = true;
        animator.start();
    }

    @Override
    public void onPaintChanged(int color, boolean completed) {
        // Every brush of the changed region is updated, and its swatch redraws to show the locked
        // state.
        for (int i = 0; i < brushes.size(); i++) {
            BrushTool brush = brushes.get(i);
            if (brush.colorSelection.regionId == color) {
                brush.locked = completed;
                swatches.get(i).invalidate();
                // Moves only when the finished colour is the current pen. nextUnfinished(i) starts
                // at i, which is now locked, so with i = 2 of 5 brushes it tries 2, 3, 4, 0 and
                // then 1.
                if (completed && coloringView.getCurrentPen() == brush) {
                    selectBrush(nextUnfinished(i));
                }
            }
        }
    }

    /** The picture is finished: zoom back out to the whole picture, then show the experience. */
    @Override
    public void onLoaded() {
        grid.recycle();
        ColoringView view = coloringView;
        // The zoom-out starts from the current offsets, less a 25 dp margin across. Down, it is
        // less the gap that centres the fitted picture: viewHeight 1600, fitScale 2 and
        // pictureHeight 600 give (1600 - 1200) / 2 = 200.
        view.startOffsetX = view.offsetX - DeviceUtils.dpToPx(25);
        view.startOffsetY = view.offsetY - (view.viewHeight - view.fitScale * view.pictureHeight) / 2;
        // The scale falls by this range, from the current scale to fitScale.
        view.scaleRange = view.scale - view.fitScale;
        view.animating = true;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(new ColoringView.ZoomOutUpdateListener(view));
        animator.addListener(new ColoringView.ZoomOutEndListener(view));
        // Runs after the zoom-out ends. It opens the level notice and finishes this screen, so
        // back does not return to a finished picture.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Intent intent = new Intent(DrawingActivity.this, LevelNoticeActivity.class);
                intent.putExtra("PICTURE_ID", picture.getPictureId());
                startActivity(intent);
                finish();
            }
        });
        animator.setDuration(500);
        animator.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, just as onLoaded does before its zoom-out.
        grid.recycle();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the addListener call in onCreate. bannerAd is null when the banner was disabled,
        // so the observers are removed only when they were added.
        grid.removeListener(this);
        if (bannerAd != null) {
            Notifier.removeObserver(bannerAd.resumeListener);
            Notifier.removeObserver(bannerAd.foregroundListener);
        }
    }
}
