package com.melnelio.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v7.content.res.AppCompatResources;

public class ImageUtils {

    /**
     * A drawable resource, vector ones included, on every API level.
     */
    public static Drawable getVecorDrawable(Context ctx, @DrawableRes int drawableRes) {
        return AppCompatResources.getDrawable(ctx, drawableRes);
    }
}
