/*
 * Static helpers for camera and media files: cropping a YUV preview into a Bitmap, taking a first
 * frame and the duration from a video, saving a Bitmap as JPEG with a size-driven second pass,
 * decoding large images with downsampling, and reading or writing the EXIF DateTime tag. The
 * methods keep no shared state. decode relies on inSampleSize to turn a side-to-1024 ratio into a
 * power of two. extractSourceLocal packs its results into VideoSourceBean, which serialises them
 * to JSON.
 */
package com.zalrevio.plugin.mphoto.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaMetadataRetriever;
import androidx.exifinterface.media.ExifInterface;
import android.text.TextUtils;

import com.zalrevio.core.L;
import com.zalrevio.core.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MPhotoUtils {
    private static final String TAG = "MPhotoUtils";

    /**
     * YuvImage only offers JPEG compression, so the crop is encoded at quality 100 into memory and
     * decoded back; decodeByteArray returns null if the bytes cannot be decoded.
     */
    public static Bitmap getBitmapFromPreview(int left, int top, int right, int bottom, YuvImage preview) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        preview.compressToJpeg(new Rect(left, top, right, bottom), 100, stream);
        return BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size());
    }

    /**
     * The retriever is released before any file work. The returned bean keeps previewPath only
     * when a frame was obtained and previewPath is non-empty; otherwise its path is null, so
     * callers can tell whether a preview was written.
     */
    public static VideoSourceBean extractSourceLocal(String videoPath, String previewPath) throws IOException {
        long time = System.currentTimeMillis();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(videoPath);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        L.i(TAG, "extractSource: duration=" + duration);
        // getFrameAtTime takes microseconds, so 1 asks for a frame at the very start of the video.
        Bitmap bitmap = retriever.getFrameAtTime(1);
        retriever.release();
        if (bitmap != null && !TextUtils.isEmpty(previewPath)) {
            String absolutePath = FileUtils.getAbsolutePath(previewPath);
            File file = new File(absolutePath);
            // Parent directories and the file are created first so the FileOutputStream below has
            // somewhere to write.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            try (FileOutputStream fosThumb = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fosThumb);
            }
        } else
            previewPath = null;
        // Logs the frame's byte count, or null when no frame was extracted.
        L.i(TAG, "extractSource, bitmap= " + (bitmap != null ? bitmap.getByteCount() : null));
        L.d(TAG, "extractSource() used time=" + (System.currentTimeMillis() - time) + "ms");
        return new VideoSourceBean(previewPath, duration);
    }

    /*压缩图片质量，大到小*/
    public static void bitmapSaveToFile(Bitmap bitmap, String savePath, int quality) throws IOException {
        // 首次压缩
        File f = new File(savePath);
        // The first pass always writes at quality 100, and the resulting file length decides
        // whether a second pass is needed.
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        float kb = f.length() / 1024f;
        // Only output over 512 KB is rewritten at the caller's quality: a 700 KB result is
        // replaced, while one of exactly 512 KB is kept. The new stream truncates the first
        // output.
        if (kb > 512) {
            try (FileOutputStream out = new FileOutputStream(f)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            }
        }
    }

    /*依据大图大小对其进行压缩，防止oom*/
    public static Bitmap decode(String filePath) {
        // The bounds-only decode fills outWidth and outHeight without allocating pixels. Each side
        // over 1024 gives a rounded ratio that is raised to a power of two, and the larger wins.
        // For 3000×2000, 2.93 rounds to 3 and becomes 4, and 1.95 rounds to 2 and stays 2, so the
        // image decodes at about 750×500. A 1500-wide side rounds to 1 and is not reduced.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.inJustDecodeBounds = true;
        options.inMutable = true;
        BitmapFactory.decodeFile(filePath, options);
        if (options.outWidth > 1024) {
            int widthSample = Math.round(options.outWidth * 1.0f / 1024);
            options.inSampleSize = inSampleSize(widthSample);
        }
        if (options.outHeight > 1024) {
            int heightSample = Math.round(options.outHeight * 1.0f / 1024);
            options.inSampleSize = Math.max(options.inSampleSize, inSampleSize(heightSample));
        }
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Returns the EXIF DateTime string, or null when the tag is absent or the file cannot be read;
     * I/O errors are printed, not thrown.
     */
    public static String getDateTime(String filePath) {
        try {
            ExifInterface srcExif = new ExifInterface(filePath);
            String dateTime = srcExif.getAttribute(ExifInterface.TAG_DATETIME);
            Timber.d("srcDateTime:%s", dateTime);
            return dateTime;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getDateTime(InputStream inputStream) {
        try {
            ExifInterface srcExif = new ExifInterface(inputStream);
            String dateTime = srcExif.getAttribute(ExifInterface.TAG_DATETIME);
            Timber.d("srcDateTime:%s", dateTime);
            return dateTime;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null or empty datetime leaves the file untouched. Otherwise saveAttributes rewrites the
     * file with the new tag, and any IOException is only printed, so callers get no failure
     * signal.
     */
    public static void setDateTime(String filePath, String datetime) {
        if (TextUtils.isEmpty(datetime)) {
            return;
        }
        ExifInterface srcExif;
        try {
            srcExif = new ExifInterface(filePath);
            srcExif.setAttribute(ExifInterface.TAG_DATETIME, datetime);
            srcExif.saveAttributes();
            Timber.d("copyDateTime:%s", srcExif.getAttribute(ExifInterface.TAG_DATETIME));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rounds the given size up to the next power of two, for use as
     * BitmapFactory.Options.inSampleSize.
     *
     * @param actualSize requested sample size
     * @return power-of-two sample size
     */
    public static int inSampleSize(int actualSize) {
        // Counts halvings to find the largest power of two not above actualSize, then doubles once
        // more unless it already equals actualSize. For 3, one halving gives 2, and 2 ≠ 3 gives 4.
        // For 4, the result is 4. For 6, the steps go 2, 4, then 8. For 1, the loop is skipped and
        // the result is 1.
        int inSampleSize = 1;
        for (int sample = actualSize; sample > 1; sample >>= 1) {
            inSampleSize <<= 1;
        }
        if (inSampleSize != actualSize) {
            inSampleSize <<= 1;
        }
        return inSampleSize;
    }

    /**
     * Immutable pair of preview path and duration string. toJson stores the path under
     * "previewPath", and org.json's put drops a key whose value is null, so a missing preview or
     * duration is simply absent from the JSON.
     */
    public static class VideoSourceBean {
        public final String path;
        public final String duration;

        public VideoSourceBean(String path, String duration) {
            this.path = path;
            this.duration = duration;
        }

        public JSONObject toJson() throws JSONException {
            JSONObject result = new JSONObject();
            result.put("duration", duration);
            result.put("previewPath", path);
            return result;
        }
    }
}
