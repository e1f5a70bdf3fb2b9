/*
 * Shrinks an image file: compressImage decodes it subsampled to about 1280×1280 pixels, turns it
 * upright from its EXIF orientation, caps the longer edge at 1280 and writes a JPEG beside the
 * source. Decoding runs through decodeRotatedBitmap, decodeBitmap and decodeSampledStream.
 * getImageBounds first reads only the bounds to pick a power-of-two sample size, then the pixels
 * are decoded with RGB_565 options, and the sample size doubles on each out-of-memory retry. One
 * InputStreamLoader is opened twice, once for bounds and once for pixels, and closed after each
 * read. Failures are logged and fall back to the original file or null.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.text.TextUtils;

import com.kwai.opensdk.allin.internal.log.Flog;

import java.io.File;
import java.io.FileOutputStream;

public class ImageUtil {

    /**
     * Returns null when the file is missing. Returns the original file when decoding, naming or
     * writing fails, or when the JPEG would be larger; otherwise it returns the new file. quality
     * goes straight to Bitmap.compress, which takes 0–100. Example: a 4000×3000 photo decodes at
     * sample 2 to 2000×1500, then scales to 1280×960 before encoding.
     */
    public static File compressImage(File image, int quality) {
        File finalImage = null;
        if (!image.exists()) {
            return null;
        }

        Bitmap bitmap = null;
        try {
            // 1280 * 1280 = 1,638,400 is only the pixel budget for choosing the sample size;
            // scaleBitmap then applies the exact 1280 edge cap.
            bitmap = decodeRotatedBitmap(image.getAbsolutePath(), 1280 * 1280);
            if (bitmap != null){
                bitmap = scaleBitmap(bitmap, 1280);
            }
        } catch (OutOfMemoryError error) {
            // carry on with whatever was decoded before running out of memory
            Flog.error("ImageUtil",error.getMessage());
        } catch (Exception exception) {
            Flog.error("ImageUtil",exception.getMessage());
            if (bitmap != null) {
                bitmap.recycle();
            }
            return image;
        }

        // Also reached after an out-of-memory error in the first decode, which leaves bitmap null.
        if (bitmap == null){
            return image;
        }


        FileOutputStream fos = null;
        try {

            // Cuts at the last dot of the file name. If the name has no dot, substring throws and
            // the catch below returns the original file.
            String name = image.getName();
            String fileName = new File(image.getAbsoluteFile().getParent(), name.substring(0, name.lastIndexOf("."))).getPath();

            // Example: /dir/photo.png becomes /dir/phototemp.jpg. The output name can never equal
            // the source's own name, but an existing file with the output name is truncated and
            // overwritten.
            File compressedImageFile = new File(fileName + "temp" + ".jpg");
            fos = new FileOutputStream(compressedImageFile);
            boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            // The copy is kept only when it was written and is not larger than the source.
            if (compressed && compressedImageFile.length() <= image.length()) {
                finalImage = compressedImageFile;
            }else {
                finalImage = image;
            }

        } catch (Exception e) {
            Flog.error("ImageUtil",e.getMessage());
            finalImage = image;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    Flog.error("ImageUtil",e.getMessage());
                }
            }
            // Recycled on every path out of this block, since only the written file is handed
            // back.
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        return finalImage;
    }

    /**
     * Decodes within maxPixels and applies the EXIF rotation; a missing or unreadable EXIF tag
     * leaves the rotation at 0. Returns null when decoding yields nothing or memory runs out.
     */
    public static Bitmap decodeRotatedBitmap(String path, int maxPixels) {
        try {
            Bitmap bitmap = decodeBitmap(path, maxPixels);
            if (bitmap == null) {
                return null;
            }

            int rotation = 0;
            try {
                ExifInterface exif = new ExifInterface(path);
                rotation = (int) getRotationDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
            } catch (Exception exception) {
                Flog.error("ImageUtil",exception.getMessage());
            }

            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);
            // createBitmap may hand back the same instance, for example at rotation 0, so the
            // source is recycled only when a new bitmap was made; recycling it otherwise would
            // free the returned bitmap.
            if (rotatedBitmap != bitmap) {
                bitmap.recycle();
            }

            return rotatedBitmap;
        } catch (OutOfMemoryError error) {
            Flog.error("ImageUtil","decode file out of memory");
            return null;
        }
    }

    /**
     * A null or empty path returns null without touching the file system; otherwise the file is
     * decoded with getDefaultOptions.
     */
    public static Bitmap decodeBitmap(String path, int targetPixels){
        Bitmap result = null;
        if (!TextUtils.isEmpty(path)) {
            result = decodeSampledStream(new InputStreamLoader(path), targetPixels, getDefaultOptions());
        }

        return result;
    }

    public static BitmapFactory.Options getDefaultOptions(){
        return createOptions(Bitmap.Config.RGB_565);
    }

    /**
     * inSampleSize starts at 1 so decodeSampledStream computes it, and inScaled false keeps the
     * decoded size independent of screen density. The default RGB_565 config uses 2 bytes per
     * pixel and has no alpha.
     */
    public static BitmapFactory.Options createOptions(Bitmap.Config preferredConfig) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = preferredConfig;
        options.inSampleSize = 1;
        options.inScaled = false;
        return options;
    }

    /**
     * A caller-chosen inSampleSize above 1 is kept; otherwise it is derived from targetPixels. Up
     * to three decodes are tried, and each out-of-memory error runs GC and doubles the sample
     * size, e.g. 2, then 4, then 8. After the third failure null is returned. The options object
     * is changed in place, so its final inSampleSize shows the size last tried.
     */
    public static final Bitmap decodeSampledStream(InputStreamLoader inputStreamLoader, int targetPixels, BitmapFactory.Options options){
        if (options.inSampleSize <= 1) {
            options.inSampleSize = calculateInSampleSize(inputStreamLoader, targetPixels);
        }
        for (int i = 0; i < 3; ++i) {
            try {
                return BitmapFactory.decodeStream(inputStreamLoader.openStream(), null, options);
            } catch (OutOfMemoryError error) {
                Flog.debug("ImageUtil", "getBitmap out of memory, try to GC");
                Runtime.getRuntime().gc();
                options.inSampleSize *= 2;
                Flog.debug("ImageUtil", "getBitmap try to increase sample size to " + options.inSampleSize);
            } catch (Exception exception) {
                Flog.error("ImageUtil",exception.getMessage());
                return null;
            } finally {
                // Runs after every attempt, including the one that returns, so the stream is
                // closed before the next openStream or the return.
                inputStreamLoader.close();
            }
        }
        return null;
    }

    /**
     * Picks the largest power of two not above the square root of imagePixels / targetPixels, so
     * each edge shrinks by that factor. Example: 4000×3000 against 1,638,400 gives a ratio of
     * about 2.71, so the loop stops at 2. A ratio under 2 yields 1. targetPixels must be positive
     * for the loop to end.
     */
    public static final int calculateInSampleSize(InputStreamLoader inputStreamLoader, int targetPixels){
        BitmapFactory.Options options = getImageBounds(inputStreamLoader);
        // Widened to double before multiplying, so large dimensions cannot overflow int.
        double imagePixels = (double) options.outWidth * options.outHeight;
        double edgeRatio = Math.sqrt(imagePixels / targetPixels);
        int powerOf2 = 1;
        while (powerOf2 * 2 <= edgeRatio) {
            powerOf2 <<= 1;
        }
        return powerOf2;
    }

    /**
     * inJustDecodeBounds fills outWidth and outHeight without allocating pixels. The options are
     * returned even when reading fails, carrying whatever bounds BitmapFactory set.
     */
    public static final BitmapFactory.Options getImageBounds(InputStreamLoader inputStreamLoader){
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStreamLoader.openStream(), null, options);
        } catch (Exception exception) {
            Flog.error("ImageUtil",exception.getMessage());
        } finally {
            inputStreamLoader.close();
        }
        return options;
    }

    /**
     * Returns the same bitmap when both edges fit. Otherwise the longer edge becomes maxEdge and
     * the other keeps the aspect ratio, truncated toward zero; e.g. 2000×1500 with 1280 gives
     * 1280×960. A square image takes the else branch and becomes maxEdge × maxEdge.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxEdge) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxEdge && height <= maxEdge) {
            return bitmap;
        }

        Bitmap result;
        if (width > height) {
            result = ThumbnailUtils.extractThumbnail(bitmap, maxEdge, (int) ((float) (height * maxEdge) / width));
        } else {
            result = ThumbnailUtils.extractThumbnail(bitmap, (int) ((float) (width * maxEdge) / height), maxEdge);
        }

        return result;
    }

    /**
     * Maps the three pure EXIF rotations to degrees. Normal, unknown and mirrored orientations
     * give 0, so mirrored images are left unflipped.
     */
    public static float getRotationDegrees(int exifOrientation) {
        float rotation = 0;
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
        }
        return rotation;
    }
}
