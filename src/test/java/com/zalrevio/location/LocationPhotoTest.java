/*
 * Runs the location lookup and the photo helpers under Robolectric and checks their results.
 * locate() starts a LocationHelper whose listener adds either the received JSON fix or the integer
 * error type to the shared answers list. It then calls AppHost.idle() before any test reads that
 * list. The first test clears the list between its two lookups. The second writes real JPEG files
 * into the cache directory through jpeg() and passes their paths to MPhotoUtils.
 */
package com.zalrevio.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;

import com.baidu.location.BDLocation;
import com.zalrevio.AppHost;
import com.zalrevio.baidu_map_location.LocationHelper;
import com.zalrevio.baidu_map_location.LocationListener;
import com.zalrevio.plugin.mphoto.utils.MPhotoUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationPhotoTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Collects the results of both listener methods in arrival order, so a test can check which
     * callback fired and how often; locate() calls share it, so it has to be cleared between them.
     */
    private final List<Object> answers = new ArrayList<>();

    private void locate() {
        new LocationHelper(app).start(new LocationListener() {
            @Override
            public void onReceiveLocation(JSONObject location) {
                answers.add(location);
            }

            @Override
            public void onError(int type, String msg) {
                answers.add(type);
            }
        });
        // The tests rely on AppHost.idle() to let queued listener callbacks run before answers is
        // inspected.
        AppHost.idle();
    }

    @Test
    public void locationFromFixOrError() throws Exception {
        locate();
        // No last known location is registered yet, so the only expected answer is the error type
        // constant, with no JSON fix.
        assertEquals(Collections.singletonList((Object) BDLocation.TypeCriteriaException), answers);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.25);
        fix.setLongitude(120.16);
        // Registering a GPS fix on the shadow LocationManager gives the second lookup a location
        // to report.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Clearing drops the earlier error, so index 0 holds the new answer.
        answers.clear();
        locate();
        JSONObject json = (JSONObject) answers.get(0);
        assertEquals(30.25, json.getDouble("latitude"), 1e-9);
        assertEquals(120.16, json.getDouble("longitude"), 1e-9);
        // A single answer confirms that no error callback follows the fix.
        assertEquals(1, answers.size());
    }

    private File jpeg(int width, int height) throws Exception {
        // Naming the file by its width keeps the 16-pixel and 3000-pixel files apart in the cache
        // directory.
        File file = new File(app.getCacheDir(), width + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void photoUtils() throws Exception {
        String small = jpeg(16, 16).getPath();
        MPhotoUtils.setDateTime(small, "2020:01:02 03:04:05");
        assertEquals("2020:01:02 03:04:05", MPhotoUtils.getDateTime(small));

        // An input of 3 is expected to give 4, the same as an input of 4.
        assertEquals(4, MPhotoUtils.inSampleSize(3));
        assertEquals(4, MPhotoUtils.inSampleSize(4));

        // Going from 3000x1200 to 750x300 is a reduction by 4 on each side, which keeps the 5:2
        // aspect ratio.
        Bitmap decoded = MPhotoUtils.decode(jpeg(3000, 1200).getPath());
        assertEquals(750, decoded.getWidth());
        assertEquals(300, decoded.getHeight());
        assertFalse(decoded.isRecycled());

        File noFolder = new File(app.getCacheDir(), "none/a.jpg");
        // The folder none/ is never created, so saving into it is expected to throw IOException.
        assertThrows(IOException.class, () -> MPhotoUtils.bitmapSaveToFile(decoded, noFolder.getPath(), 85));
    }
}
