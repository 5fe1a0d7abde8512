/*
 * Turns image files into JPEG byte arrays: getBitmap decodes a file at full size, getQualitySize
 * and resizeBitmap shrink it, and getBitmapByte compresses it at TAG_QUALITY.
 * getBitmapByteTimestamp fits the image into a box chosen by a quality level and draws the current
 * time near its top-left corner. getBitmapThumbnail forces a fixed 400x300 or 300x400 size, and
 * the String overload of getBitmapByte compresses without resizing. getImageUri makes sure an
 * app-named folder exists in external storage and returns a file Uri for a new .jpg file.
 */
package com.quabero.vector.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;

import com.quabero.vector.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class PhotoHelper {
    public static final String TAG_NAME_SEP = "_";
    /**
     * JPEG quality on the 0–100 scale of Bitmap.compress, used for every byte array this class
     * produces.
     */
    public static final int TAG_QUALITY = 80;

    /**
     * Decodes at full resolution (inSampleSize 1) into ARGB_8888. BitmapFactory returns null when
     * the file is missing or not a decodable image, and the public callers call copy on the result
     * directly, so such a path ends in a NullPointerException.
     */
    private static Bitmap getBitmap(String filePath) {
        Bitmap bitmap;
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();

        bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bmOptions.inPreferQualityOverSpeed = false;
        bmOptions.inSampleSize = 1;

        bitmap = BitmapFactory.decodeFile(filePath, bmOptions);

        return bitmap;
    }

    private static Bitmap resizeBitmap(Bitmap bitmap, int width, int hight) {
        // The false argument turns off bilinear filtering while scaling.
        return Bitmap.createScaledBitmap(bitmap, width, hight, false);
    }

    /**
     * Returns {width, height} that fit the bitmap inside a box picked by quality, keeping the
     * aspect ratio and never enlarging. Example: a 3000x4000 portrait at quality 1 gets the box
     * 1280x1024, swapped to 1024x1280; ratio = min(1024/3000, 1280/4000) = min(0.341, 0.32) =
     * 0.32, giving {960, 1280}. A 640x480 image fits every box and comes back unchanged.
     */
    private static int[] getQualitySize(int quality, Bitmap bitmap) {
        int jpegWidth;
        int jpegHeight;
        int qualityWidth = bitmap.getWidth();
        int qualityHeight = bitmap.getHeight();

        // 2: low, 1: medium, anything else: high
        if (quality == 2) {
            jpegWidth = 800;
            jpegHeight = 600;
        } else if (quality == 1) {
            jpegWidth = 1280;
            jpegHeight = 1024;
        } else {
            jpegWidth = 1920;
            jpegHeight = 1200;
        }

        // Checks if the photo is portrait, if so inverts width and height
        if (bitmap.getHeight() > bitmap.getWidth()) {
            int temp = jpegWidth;
            jpegWidth = jpegHeight;
            jpegHeight = temp;
        }
        if (bitmap.getWidth() > jpegWidth || bitmap.getHeight() > jpegHeight) {
            float ratio = Math.min(
                    (float) jpegWidth / bitmap.getWidth(),
                    (float) jpegHeight / bitmap.getHeight());
            qualityWidth = Math.round(ratio * bitmap.getWidth());
            qualityHeight = Math.round(ratio * bitmap.getHeight());
        }

        return new int[] { qualityWidth, qualityHeight };
    }

    public static byte[] getBitmapByte(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, PhotoHelper.TAG_QUALITY, baos);
        return baos.toByteArray();
    }

    public static byte[] getBitmapByteTimestamp(String filePath, int quality) {
        // The time is read before decoding, in the device's default time zone, and formatted with
        // US locale digits.
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime());
        // copy with true gives a mutable ARGB_8888 bitmap.
        Bitmap bitmap = getBitmap(filePath).copy(Bitmap.Config.ARGB_8888, true);
        bitmap = resizeBitmap(bitmap, getQualitySize(quality, bitmap)[0], getQualitySize(quality, bitmap)[1]);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setTextSize(24);
        paint.setColor(Color.YELLOW);
        paint.setStyle(Paint.Style.FILL);
        // The text baseline sits at y=30 and starts 10 pixels from the left edge, so 24-pixel text
        // lands in the top-left corner of the resized image.
        canvas.drawText(timeStamp, 10, 30, paint);
        return getBitmapByte(bitmap);
    }

    public static byte[] getBitmapThumbnail(String filePath) {
        Bitmap bitmap = getBitmap(filePath).copy(Bitmap.Config.ARGB_8888, true);
        // Only strictly wider images get 400x300; square and portrait ones become 300x400. Both
        // are fixed sizes, so the source aspect ratio is not kept.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            bitmap = resizeBitmap(bitmap, 400, 300);
        } else {
            bitmap = resizeBitmap(bitmap, 300, 400);
        }
        return getBitmapByte(bitmap);
    }

    /**
     * Compresses the full-resolution image with no resizing.
     */
    public static byte[] getBitmapByte(String filePath) {
        Bitmap bitmap = getBitmap(filePath).copy(Bitmap.Config.ARGB_8888, true);
        return getBitmapByte(bitmap);
    }

    public static Bitmap getBitmapFromByte(byte[] bitmap) {
        // decodeByteArray returns null when the bytes are not a decodable image; a null array
        // throws here on bitmap.length.
        return BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);
    }

    public static Uri getImageUri(Context context) {
        // The folder sits under the external storage root and is named after the app_name string;
        // the boolean from mkdirs is not checked. The Uri itself comes from the file
        // FileHelper.create makes with the ".jpg" suffix.
        File folder = new File(Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.app_name));
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = FileHelper.create(context, ".jpg");
        Uri uri = Uri.fromFile(file);

        return uri;
    }

}
