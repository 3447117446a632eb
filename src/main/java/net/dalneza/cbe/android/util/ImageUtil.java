/*
 * Converts images between Base64 text, byte arrays, Android Image objects and Bitmaps, and
 * resizes, rotates and creates Bitmaps. Most conversion methods catch exceptions, report them
 * through ErrorHandler.Log and return null, with two differences: toBase64 returns "" when
 * compression fails, and base64Decode falls back to a fixed embedded image instead. The resize,
 * rotate, scale-view and create helpers let exceptions reach the caller. Encoding uses JPEG, at
 * quality 100 unless a quality is given.
 */
package net.dalneza.cbe.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.Image;
import android.util.Base64;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class ImageUtil {
    /**
     * decodeByteArray returns null rather than throwing when the bytes are not a readable image,
     * so a null result can come from that as well as from a caught, logged exception.
     */
    public static Bitmap fromBase64(String base64String) {
        try {
            byte[] imageBytes = Base64.decode(base64String, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        } catch (Exception ex) {
            ErrorHandler.Log("ImageUtil.fromBase64", ex.getMessage(), ex);
            return null;
        }
    }

    public static byte[] base64Decode(String base64String)
    {
        try {
            // Unlike base64ToArray, malformed input does not give null: the catch decodes the
            // fixed string below instead.
            return Base64.decode(base64String, Base64.DEFAULT);
        } catch (Exception ex) {
            // Return default image 1px
            String b64 = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNk+A8AAQUBAScY42YAAAAASUVORK5CYII=";
            return Base64.decode(b64, Base64.DEFAULT);
        }
    }

    /**
     * Same decoding as base64Decode, but a failure is logged and returns null.
     */
    public static byte[] base64ToArray(String base64String) {
        try {
            return Base64.decode(base64String, Base64.DEFAULT);
        } catch (Exception ex) {
            ErrorHandler.Log("ImageUtil.base64ToArray", ex.getMessage(), ex);
            return null;
        }
    }
    /**
     * A null array throws at .length, which is caught, logged and turned into null.
     */
    public static Bitmap fromByteArray(byte[] imageByteArray){
        try {
            return BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
        } catch (Exception ex) {
            ErrorHandler.Log("ImageUtil.fromByteArray", ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * A null bitmap returns null but a compression failure returns "", so callers must check for
     * both. JPEG keeps no transparency, and Base64.DEFAULT wraps the output with line breaks.
     */
    public static String toBase64 (Bitmap image, int quality) {
        if (image == null) return null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            byte[] byteArray = baos.toByteArray();
            return Base64.encodeToString(byteArray, Base64.DEFAULT);
        }
        catch(Exception ex) {
            ErrorHandler.Log("ImageUtil.toBase64", ex.getMessage(), ex);
            return "";
        }
    }

    public static String toBase64 (Bitmap image) {
        return toBase64(image, 100);
    }

    /**
     * Color.parseColor throws for strings it does not recognise; any exception yields
     * defaultColor.
     */
    public static int tryParseColor(String color, int defaultColor) {
        try {
            return Color.parseColor(color);
        } catch (Exception ex) {
            return defaultColor;
        }
    }

    public static Bitmap fromResource(Context mContext, int resource) {
        return BitmapFactory.decodeResource(mContext.getResources(), resource);
    }

    /**
     * Same as toBase64 but returns the raw JPEG bytes; here both a null bitmap and a failure give
     * null.
     */
    public static byte[] toByteArray (Bitmap image, int quality) {
        if (image == null) return null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            return baos.toByteArray();
        }
        catch(Exception ex) {
            ErrorHandler.Log("ImageUtil.toByteArray", ex.getMessage(), ex);
            return null;
        }
    }

    public static byte[] toByteArray (Bitmap image) {
        return toByteArray(image, 100);
    }

    /**
     * Fixes the view's height and derives its width from the bitmap's aspect ratio. Example: a
     * 200x100 bitmap with height 50 gives ratio 0.5 and width 100; intValue truncates, so 66.67
     * becomes 66.
     */
    public static void scaleImageViewByHeight(ImageView imageView, Bitmap bitmap, int height) {
        float vheight = (float) height;
        float bheight = bitmap.getHeight();
        float ratio = vheight / bheight;

        float bwidth = bitmap.getWidth();
        float ewidth = bwidth * ratio;
        int width = Float.valueOf(ewidth).intValue();

        imageView.setMinimumHeight(height);
        imageView.setMaxHeight(height);
        imageView.setMinimumWidth(width);
        imageView.setMaxWidth(width);
        imageView.setScaleType(ImageView.ScaleType.FIT_START);
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Copies the whole first plane and decodes it as encoded image data such as JPEG; if that
     * plane holds something decodeByteArray cannot read, the result is null.
     */
    public static Bitmap imageToBitmap(Image im) {
        ByteBuffer byteBuf = im.getPlanes()[0].getBuffer();
        int length = byteBuf.capacity();
        byte[] buf = new byte[length];
        byteBuf.get(buf);
        return BitmapFactory.decodeByteArray(buf, 0, length, null);
    }

    /**
     * Returns a new bitmap sized to the rotated bounds, so 90 degrees turns 200x100 into 100x200;
     * the final true enables filtering for smoother edges.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float angle) {
        Matrix rotationMatrix = new Matrix();
        rotationMatrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotationMatrix, true);
    }

    /**
     * Shrinks so both sides fit within maxRes while keeping the aspect ratio, and never enlarges.
     * Example: 4000x3000 with maxRes 1000 gives factors 0.25 and 0.333, the smaller one wins, and
     * the result is 1000x750. If the factor is 1 or more, the same bitmap object is returned.
     */
    public static Bitmap resizeBitmapAuto(Bitmap bitmap, float maxRes) {
        float wfactor = maxRes / (float)bitmap.getWidth();
        float hfactor = maxRes / (float)bitmap.getHeight();
        float factor = Math.min(wfactor, hfactor);

        if (factor >= 1) return bitmap;

        int newWidth = Math.round(bitmap.getWidth() * factor);
        int newHeight = Math.round(bitmap.getHeight() * factor);
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }
    /**
     * Shrinks to widthRes wide with a proportional height, for example 800x600 to 400 gives
     * 400x300; a bitmap already that narrow or narrower comes back unchanged.
     */
    public static Bitmap resizeBitmapWidth(Bitmap bitmap, float widthRes) {
        float wfactor = widthRes / (float)bitmap.getWidth();

        if (wfactor >= 1) return bitmap;

        int newWidth = Math.round(widthRes);
        int newHeight = Math.round(bitmap.getHeight() * wfactor);
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }
    /**
     * Mirror of resizeBitmapWidth for height: 800x600 to 300 gives 400x300.
     */
    public static Bitmap resizeBitmapHeight(Bitmap bitmap, float heightRes) {
        float hfactor = heightRes / (float)bitmap.getHeight();

        if (hfactor >= 1) return bitmap;

        int newHeight = Math.round(heightRes);
        int newWidth = Math.round(bitmap.getWidth() * hfactor);
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * White background with black anti-aliased 14 px text, centred horizontally; the y coordinate
     * is the text baseline, so the text sits just above the vertical centre.
     */
    public static Bitmap createTextBitmap(String text, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.ARGB_8888
        );

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(paint);
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setTextSize(14);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, width / 2f, height / 2f, paint);
        return bitmap;
    }

    /**
     * Same white ARGB_8888 fill as createTextBitmap, without text.
     */
    public static Bitmap createBlankBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.ARGB_8888
        );

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(paint);
        return bitmap;
    }
}
