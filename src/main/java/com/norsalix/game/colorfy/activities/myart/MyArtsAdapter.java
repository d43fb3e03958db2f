/*
 * Binds My Art pictures to grid cells of the pictureitem layout: each ViewHolder owns one
 * PictureItem presenter with its badge enabled, and convert hands it the row's picture with a
 * single MY_ART_SOURCE draw source that every row shares.
 */
package com.norsalix.game.colorfy.activities.myart;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.norsalix.art.coloring.color.by.number.cn.R;
import com.norsalix.game.colorfy.activities.item.ItemBase;
import com.norsalix.game.colorfy.activities.item.PictureItem;
import com.norsalix.game.colorfy.activities.launch.DrawLauncher;
import com.norsalix.game.colorfy.picture.Picture;

import java.util.List;

public class MyArtsAdapter extends BaseQuickAdapter<Picture, MyArtsAdapter.ViewHolder> {
    private DrawLauncher.DrawSource imageSource;
    public MyArtsAdapter(List<Picture> data) {
        super(R.layout.pictureitem, data);
        imageSource = new DrawLauncher.DrawSource(DrawLauncher.DrawSource.DrawSourceType.MY_ART_SOURCE);
    }

    public final void setData(List<Picture> input) {
        // Replaces the list reference held by the base adapter, then redraws every row, since no
        // per-item change information is passed in.
        mData = input;
        notifyDataSetChanged();
    }


    public class ViewHolder extends BaseViewHolder {
        ItemBase presenter;
        public ViewHolder(View view) {
            super(view);
            presenter = new PictureItem(view.getContext(), view);
            presenter.enableBadge();
        }
    }

    @Override
    public void convert(ViewHolder holder, Picture picture) {
        holder.presenter.setItem(picture, imageSource);
    }

}
