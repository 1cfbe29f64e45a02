/*
 * Static helpers for screen size checks and for mapping an image address to its file in the image
 * folder under QuizItalia.dirLavoro.
 */
package com.evrinix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import com.evrinix.quizitalia.QuizItalia;

public class Utils {

    public static boolean isTablet(Context context) {
        // Masks screenLayout down to its size class; large and xlarge both count as tablet.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    public static int screenSize(Activity context) {
        int h = context.getWindowManager().getDefaultDisplay().getHeight();
        int w = context.getWindowManager().getDefaultDisplay().getWidth();
        // Pixel count of the default display, e.g. 1080 by 1920 gives 2073600.
        return w*h;
    }

    public static String getPathRequestImage(String pathImage) {
        // Keeps the text after the last slash; split drops trailing empty parts, so "a/b/" yields
        // "b", and text with no slash is used whole.
        String namePhoto = pathImage.split("/")[pathImage.split("/").length - 1];
        return QuizItalia.dirLavoro + "/image/" + namePhoto;
    }

    public static String getPathLevelImage(String pathImage) {
        String namePhoto = pathImage.split("/")[pathImage.split("/").length - 1];
        return QuizItalia.dirLavoro + "/image/" + namePhoto;
    }

}
