/*
 * Sorts a drawing area into an icon size class by its smaller side, checked against pixel sizes
 * taken from dimension resources.
 */
package app.contacts.avatar;

import com.seldezo.core.Dimens;
import com.seldezo.ui.DimensionUtils;

public enum IconSize {
    Small,
    Medium,
    Large,
    Giant,
    Unknown;

    /**
     * Giant and Unknown both give false.
     */
    public static boolean isSmallToLarge(IconSize value) {
        return (value == Small) || (value == Medium) || (value == Large);
    }

    /**
     * The checks run from small to large and the first fit wins, so 120x48 is judged by 48; a side
     * above the large threshold but below the giant one gives Unknown.
     */
    public static IconSize sizeOf(float width, float height) {
        float size = Math.min(width, height);
        if (size <= DimensionUtils.getPixelSize(Dimens.contact_profile_icon_size_small))
            return Small;
        if (size <= DimensionUtils.getPixelSize(Dimens.contact_profile_icon_size_medium))
            return Medium;
        if (size <= DimensionUtils.getPixelSize(Dimens.contact_profile_icon_size_large))
            return Large;
        if (size >= DimensionUtils.getPixelSize(Dimens.contact_profile_icon_size_giant))
            return Giant;
        return Unknown;
    }
}
