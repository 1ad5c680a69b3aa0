/*
 * Thin wrappers over the support library's ContextCompat for colours, drawables and permission
 * checks, plus one helper that tints a drawable with the theme's accent colour, resolved through
 * AppUtils.resolveColor.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

import cn.wq.myandroidtoolspro.R;

public final class ColorUtils {

    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    public static Drawable getDrawable(Context context, int id) {
        return ContextCompat.getDrawable(context, id);
    }

    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    /**
     * The drawable tinted with the theme's accent colour.
     */
    public static Drawable getTintedDrawable(Context context, int id) {
        // mutate gives this drawable its own state, so the tint does not reach other drawables
        // loaded from the same resource; wrap lets DrawableCompat apply the tint.
        Drawable drawable = DrawableCompat.wrap(getDrawable(context, id).mutate());
        DrawableCompat.setTint(drawable, AppUtils.resolveColor(context, R.attr.colorAccent));
        return drawable;
    }
}
