/*
 * Records what a View draws into a Picture and turns a Picture into a Bitmap. Building the crop
 * intent is handed to the other ImageUtils class. captureView records at the view's current width
 * and height, so it is meant to run after layout.
 */
package imaging.core.utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.view.View;

/**
 * View capture and crop helpers for the scene editor.
 */
public class ImageUtils {
    /** Records what the view draws now. */
    public static Picture captureView(View view) {
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(view.getWidth(), view.getHeight());
        view.draw(canvas);
        picture.endRecording();
        return picture;
    }

    public static Bitmap toBitmap(Picture picture) {
        // Each side is at least 1 because createBitmap rejects a size of zero. A picture recorded
        // from a view that has not been laid out yet has a size of zero.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, picture.getWidth()), Math.max(1, picture.getHeight()), Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawPicture(picture);
        return bitmap;
    }

    public static Intent createCropIntent(Uri source, Uri output) {
        return image.crop.tools.ImageUtils.buildCropIntent(source, output);
    }
}
