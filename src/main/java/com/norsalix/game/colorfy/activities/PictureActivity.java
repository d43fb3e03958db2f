/*
 * Loads the picture by its id and gives the same id to the RecordView, which starts replaying as
 * soon as the layout is set. Every button goes through the single onClick switch. Export results
 * come back through ExportCallback, either as a toast or, for sharing, as a send intent for the
 * saved file.
 */
package com.norsalix.game.colorfy.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.ihs.app.framework.activity.BaseActivity;
import com.norsalix.art.coloring.color.by.number.cn.R;
import com.norsalix.game.colorfy.ads.AdsManager;
import com.norsalix.game.colorfy.export.ExportCallback;
import com.norsalix.game.colorfy.export.ExportHelper;
import com.norsalix.game.colorfy.file.FileUriHelper;
import com.norsalix.game.colorfy.framework.ads.AdManager;
import com.norsalix.game.colorfy.painting.view.RecordView;
import com.norsalix.game.colorfy.picture.Picture;
import com.norsalix.game.colorfy.picture.data.impl.PictureRepositoryImpl;

import java.io.File;

/**
 * The finished picture named by the PICTURE_ID extra: its replay, which plays on opening and on
 * Replay, and the actions that save it as an image or a video and share the image.
 */
public class PictureActivity extends BaseActivity implements View.OnClickListener, RecordView.RecordCompleteListener {
    private Picture picture;
    private RecordView recordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String pictureId = getIntent().getStringExtra("PICTURE_ID");
        picture = PictureRepositoryImpl.getInstance().getPicture(pictureId);
        setContentView(R.layout.activity_picture);
        recordView = (RecordView) findViewById(R.id.record_view);
        // The view takes the id rather than the Picture, and reports the end of a replay to
        // onComplete.
        recordView.setPictureData(pictureId);
        recordView.setRecordCompleteListener(this);
        // All five buttons share this activity as their listener, and onClick tells them apart by
        // id.
        for (int id : new int[]{R.id.btn_back, R.id.btn_replay, R.id.btn_export_image, R.id.btn_export_video, R.id.btn_share}) {
            findViewById(id).setOnClickListener(this);
        }
        recordView.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.btn_replay:
                // Calls start again, as onCreate does.
                recordView.start();
                break;
            case R.id.btn_export_image:
                ExportHelper.exportImage(picture, new ExportToast());
                break;
            case R.id.btn_export_video:
                ExportHelper.exportVideo(picture, new ExportToast());
                break;
            case R.id.btn_share:
                // shares the saved image, saving it first
                ExportHelper.exportImage(picture, new ExportCallback() {
                    @Override
                    public void onExportFinished(boolean success) {
                        // A failed export shares nothing and shows no message.
                        if (success) {
                            share(new File(ExportHelper.toImagePath(picture.getPictureId())));
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /** Back home, through the Homepage2 interstitial when one may show. */
    @Override
    public void onBackPressed() {
        AdsManager.showInterstitial("Homepage2", "Homepage", new AdManager.InterstitialResultListener() {
            @Override
            public void onResult(boolean result) {
                PictureActivity.super.onBackPressed();
            }
        });
    }

    private void share(File image) {
        // The file goes out as a URI from FileUriHelper, and the read grant lets the chosen app
        // open it.
        Uri uri = FileUriHelper.getFileUri(this, image);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser lists the apps that accept a PNG image.
        startActivity(Intent.createChooser(intent, getString(R.string.paint_share)));
    }

    /**
     * Nothing happens when a replay ends.
     */
    @Override
    public void onComplete() {
    }

    /**
     * Used by both export buttons: a short toast reports success or failure.
     */
    private final class ExportToast implements ExportCallback {
        @Override
        public void onExportFinished(boolean success) {
            Toast.makeText(PictureActivity.this, success ? R.string.paint_export_done : R.string.paint_export_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
