package com.norsalix.game.colorfy.framework.level;

import com.ihs.commons.e.c_2;
import com.norsalix.game.colorfy.picture.data.impl.PictureRepositoryImpl;

public final class UserLevelManager$1 implements c_2 {
    @Override
    public final void a(String name, com.ihs.commons.f.c_2 message) {
        UserLevelManager.addExp(PictureRepositoryImpl.getInstance().getTotalExp());
        com.ihs.commons.e.a_2.a(this);
    }
}
