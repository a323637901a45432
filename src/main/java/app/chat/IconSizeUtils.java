/*
 * Maps the smaller of width and height to an icon level using four dimension resources: 1 to 3 at
 * or under small, medium and large, 4 at or over giant, and 5 in between.
 */
package app.chat;

import com.ibnux.banten.R;

import com.seldezo.ui.AdapterUtils;

public final class IconSizeUtils {
    public static int getIconSizeLevel(float w, float h) {
        float size = Math.min(w, h);
        if (size <= AdapterUtils.getResDimension(R.dimen.contact_profile_icon_size_small)) return 1;
        if (size <= AdapterUtils.getResDimension(R.dimen.contact_profile_icon_size_medium))
            return 2;
        if (size <= AdapterUtils.getResDimension(R.dimen.contact_profile_icon_size_large)) return 3;
        if (size >= AdapterUtils.getResDimension(R.dimen.contact_profile_icon_size_giant)) return 4;
        return 5;
    }
}
