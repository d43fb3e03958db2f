/*
 * Contract for finding pictures by id, by level group, in My Art or the auto refresh list, for
 * tracking the current picture, for reloading, and for summing earned experience.
 */
package com.norsalix.game.colorfy.picture.data.api;

import com.norsalix.game.colorfy.picture.Picture;

import java.util.List;
import java.util.Map;

public interface PictureRepository {

    Picture getPicture(String id);

    Map<Integer, List<Picture>> getPicturesByGroup(int sequence);

    Map<Integer, List<Picture>> getAllPictures();

    void setCurrentPicture(Picture picture);

    Picture getCurrentPicture();


    boolean isInitialized();

    void reload();


    List<Picture> getMyArtPictures();

    List<Picture> getAutoRefreshPictures();


    int getTotalExp();
}
