package com.norsalix.game.colorfy.framework.level;

import com.ihs.commons.utils.NotificationData;
import com.ihs.commons.notification.NotificationListener;
import com.ihs.commons.notification.Notifier;
import com.norsalix.game.colorfy.picture.data.impl.PictureRepositoryImpl;

public final class UserLevelManager$1 implements NotificationListener {
    @Override
    public final void onReceive(String name, NotificationData message) {
        UserLevelManager.addExp(PictureRepositoryImpl.getInstance().getTotalExp());
        Notifier.removeObserver(this);
    }
}
