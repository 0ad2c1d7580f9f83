package chat.oldy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.AtomicFile;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The user's own background photo. It is kept only in this phone's app files, as a JPEG whose
 * longer side is at most 2560 px, and the "wallpaper_photo" setting turns it on.
 */
final class WallpaperPhoto {
    static final int MAX_SIDE = 2560;
    static Bitmap cached;
    static long cachedStamp;

    static File file(Context context) {
        return new File(context.getFilesDir(), "wallpaper-photo.jpg");
    }

    /**
     * The stored photo decoded at about screen size, or null when there is none or it cannot be
     * read. The decoded bitmap is kept until the file changes.
     */
    static synchronized Bitmap load(Context context) {
        File file = file(context);
        if (!file.isFile()) return null;
        if (cached != null && cachedStamp == file.lastModified()) return cached;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        if (options.outWidth < 1 || options.outHeight < 1) return null;
        DisplayMetrics screen = context.getResources().getDisplayMetrics();
        int target = Math.max(screen.widthPixels, screen.heightPixels);
        // Halves while the shorter side stays at least the screen's longer side, so the cover crop
        // is never upscaled much: 2560x1440 on a 1920 screen keeps sample 1.
        int sample = 1;
        while (Math.min(options.outWidth, options.outHeight) / (sample * 2) >= target) sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) return null;
        cached = bitmap;
        cachedStamp = file.lastModified();
        return bitmap;
    }

    /**
     * Stores a picked image (request 47) as the background photo and turns it on. Blocking: call
     * it off the main thread. Throws a user-facing message when the image cannot be opened.
     */
    static void save(Context context, Uri uri) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(input, null, options);
        }
        if (options.outWidth < 1 || options.outHeight < 1)
            throw new IOException(I18n.t("Не удалось открыть изображение"));
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE * 2) sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(input, null, options);
        }
        if (bitmap == null) throw new IOException(I18n.t("Не удалось открыть изображение"));
        Matrix matrix = new Matrix();
        float scale = Math.min(1f, MAX_SIDE / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
        matrix.setScale(scale, scale);
        // Camera photos are often stored sideways with a rotation tag; unreadable tags leave the
        // picture as decoded.
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            int orientation = new ExifInterface(input).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) matrix.postRotate(90);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) matrix.postRotate(180);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) matrix.postRotate(270);
        } catch (Exception ignored) {
        }
        if (!matrix.isIdentity())
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        AtomicFile target = new AtomicFile(file(context));
        FileOutputStream output = target.startWrite();
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
            target.finishWrite(output);
        } catch (Exception e) {
            target.failWrite(output);
            throw e;
        }
        synchronized (WallpaperPhoto.class) {
            cached = null;
        }
        Notices.prefs(context).edit().putBoolean("wallpaper_photo", true).apply();
    }
}
