/*
 * Builds an intent for the platform crop action and starts nothing itself. The caller must launch
 * the intent and then read the result from the output Uri.
 */
package image.crop.tools;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Intents for the system image cropper.
 */
public class ImageUtils {
    /**
     * Crops the picture at source; the cropped JPEG is written to output.
     */
    public static Intent buildCropIntent(Uri source, Uri output) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        // With return-data set to false, the cropped image is not put in the result intent. It is
        // only written to output.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        return intent;
    }
}
