/*
 * Drives the MUtils plugin's actions through AppHost.call and checks the Page each one returns.
 * The actions cover file and string cryptography, image conversion, file listing, error messages
 * and device facts. setUp starts the host activity, looks up the plugin by name and creates a new
 * temporary directory, so each test writes into its own folder. err() asserts a failure and
 * extracts the msg field of the JSON error, so errorPaths can compare messages directly. Actions
 * that answer later or more than once are handled with AppHost.idle, AppHost.await and Page.count.
 */
package com.zalrevio.mutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.BatteryManager;
import android.os.Environment;
import android.util.Base64;

import com.zalrevio.AppHost;
import com.zalrevio.AppHost.Page;
import com.zalrevio.plugin.MUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class MUtilsTest {
    private MUtils utils;
    private File dir;

    @Before
    public void setUp() throws Exception {
        utils = AppHost.plugin(AppHost.start().get(), "MUtils");
        dir = Files.createTempDirectory("mutils").toFile();
    }

    /**
     * Failure payloads are JSON objects and only their msg field is returned; a payload without
     * msg makes getString throw, which fails the test.
     */
    private String err(Page page) throws Exception {
        assertFalse(page.ok());
        return new JSONObject(page.message()).getString("msg");
    }

    @Test
    public void fileCryptoRoundTrip() throws Exception {
        byte[] data = new byte[40000];
        // Seed 1 makes the 40000-byte payload the same on every run.
        new Random(1).nextBytes(data);
        // enc and out sit in subfolders x and y, which do not exist yet, so the actions have to
        // create the parent folders.
        File src = new File(dir, "a.bin"), enc = new File(dir, "x/a.enc"), out = new File(dir, "y/a.bin");
        Files.write(src.toPath(), data);
        assertTrue(AppHost.call(utils, "encryptFile", "file://" + src.getPath(), "file://" + enc.getPath()).ok());
        // ISO-8859-1 maps each byte to one char, so this checks that the first 64 plaintext bytes
        // do not appear verbatim in the encrypted file.
        assertFalse(new String(Files.readAllBytes(enc.toPath()), "ISO-8859-1").contains(new String(data, 0, 64, "ISO-8859-1")));
        assertTrue(AppHost.call(utils, "decryptFile", "file://" + enc.getPath(), out.getPath()).ok());
        // Byte-for-byte equality shows the round trip neither loses nor adds data.
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void stringCrypto() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        KeyPair pair = gen.generateKeyPair();
        // The public key goes in PEM armour with line-wrapped Base64, and DEFAULT ends the body
        // with a newline before the END line. The private key is passed as a single unwrapped
        // Base64 line.
        String pem = "-----BEGIN PUBLIC KEY-----\n"
                + Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT) + "-----END PUBLIC KEY-----\n";
        String secret = Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.NO_WRAP);
        Page enc = AppHost.call(utils, "encryptStringWithRSA", pem, "你好 RSA");
        assertTrue(enc.ok());
        // The mixed CJK and ASCII text checks that the text encoding survives; the ciphertext is
        // passed back exactly as encryptStringWithRSA returned it.
        assertEquals("你好 RSA", AppHost.call(utils, "decryptStringWithRSA", secret, enc.message()).message());
        // RFC 4231 case 2
        assertEquals("5BDCC146BF60754E6A042426089575C75A003F089D2739839DEC58B964EC3843",
                AppHost.call(utils, "digestStringWithHMACSha256", "Jefe", "what do ya want for nothing?").message());
    }

    @Test
    public void filesAndImages() throws Exception {
        // A 4x2 bitmap has unequal sides, which later shows whether rotation swapped them.
        Bitmap bm = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        bm.eraseColor(0xff3366cc);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, png);
        File img = new File(dir, "img/a.png");
        assertTrue(AppHost.call(utils, "imageWithBase64String",
                Base64.encodeToString(png.toByteArray(), Base64.DEFAULT), "file://" + img.getPath()).ok());

        // The temporary directory holds only the img folder, so the first entry is that folder.
        // Its expected length is the byte count of a.png, the one file inside it.
        JSONObject entry = new JSONArray(AppHost.call(utils, "getFileList", dir.getPath()).message()).getJSONObject(0);
        assertEquals("img", entry.getString("name"));
        assertTrue(entry.getBoolean("isDirectory"));
        assertEquals(png.size(), entry.getLong("length"));

        // The returned Base64 decodes to an image with the original 4x2 size.
        byte[] jpeg = Base64.decode(AppHost.call(utils, "imageToBase64String", img.getPath()).message(), Base64.DEFAULT);
        Bitmap back = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(4, back.getWidth());
        assertEquals(2, back.getHeight());

        File rotated = new File(dir, "r/b.jpg");
        // A 90-degree rotation swaps the sides, so the 4x2 source is expected back as 2x4.
        assertTrue(AppHost.call(utils, "roateImg", img.getPath(), rotated.getPath(), 90).ok());
        Bitmap turned = BitmapFactory.decodeFile(rotated.getPath());
        assertEquals(2, turned.getWidth());
        assertEquals(4, turned.getHeight());
    }

    @Test
    public void errorPaths() throws Exception {
        File file = new File(dir, "f.txt");
        Files.write(file.toPath(), new byte[]{1});
        String missing = new File(dir, "none").getPath();
        // Each case checks the exact msg text; a missing source and an empty source path produce
        // the same message.
        assertEquals("文件不存在", err(AppHost.call(utils, "encryptFile", missing, file.getPath() + ".enc")));
        assertEquals("文件不存在", err(AppHost.call(utils, "decryptFile", "", file.getPath() + ".out")));
        assertEquals("文件加密后路径不能为空", err(AppHost.call(utils, "encryptFile", file.getPath(), "")));
        assertEquals("文件解密后路径不能为空", err(AppHost.call(utils, "decryptFile", file.getPath(), "")));
        // Using the directory itself as the output path makes the write fail, and the message
        // begins with a fixed prefix followed by detail.
        assertTrue(err(AppHost.call(utils, "encryptFile", file.getPath(), dir.getPath())).startsWith("加密失败"));
        assertTrue(err(AppHost.call(utils, "decryptFile", file.getPath(), dir.getPath())).startsWith("解密失败"));
        // The literal string null is rejected as a save path.
        assertEquals("保存路径不合法", err(AppHost.call(utils, "imageWithBase64String", "AAAA", "null")));
        assertEquals("文件路径有误或文件不存在", err(AppHost.call(utils, "imageToBase64String", missing)));
        assertEquals("旋转图片文件不存在", err(AppHost.call(utils, "roateImg", missing, file.getPath())));
        assertEquals("the path is file, not folder.", err(AppHost.call(utils, "getFileList", file.getPath())));
        assertEquals("the path is not exist.", err(AppHost.call(utils, "getFileList", missing)));
        // Marking external storage as removed makes getStorageSize fail; deviceFacts sets it back
        // to mounted before using it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals("无sdcard", err(AppHost.call(utils, "getStorageSize")));
    }

    @Test
    public void deviceFacts() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The stats are 100 total blocks, 20 free and 10 available. With the 4096-byte block size
        // the test expects, totalSize is 409600 and freeSize is 40960, so freeSize follows the
        // available count, not the free one.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 20, 10);
        JSONObject size = new JSONObject(AppHost.call(utils, "getStorageSize").message());
        assertEquals(100L * 4096, size.getLong("totalSize"));
        assertEquals(10L * 4096, size.getLong("freeSize"));
        assertEquals("false", AppHost.call(utils, "isSupportedRealStep").message());
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 1000;
        memory.totalMem = 4000;
        // The shadow ActivityManager returns this MemoryInfo, so availableMemorySize must equal
        // availMem, 1000.
        shadowOf((ActivityManager) utils.cordova.getActivity().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        JSONObject info = new JSONObject(AppHost.call(utils, "getDeviceInfo").message());
        assertEquals(100L * 4096, info.getLong("totalStorageSize"));
        assertEquals(1000, info.getLong("availableMemorySize"));
        assertFalse(info.getString("cpuType").isEmpty());

        // getBatteryLevel keeps its callback open: each broadcast level becomes another answer on
        // the same Page with keepCallback set, two answers in total.
        Page battery = AppHost.call(utils, "getBatteryLevel");
        for (int level : new int[]{50, 70}) {
            utils.cordova.getActivity().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
            AppHost.idle();
            assertEquals(String.valueOf(level), battery.message());
            assertTrue(battery.last().getKeepCallback());
        }
        assertEquals(2, battery.count());

        Page ping = AppHost.call(utils, "startPing", "localhost", 1);
        // startPing answers later, so the test waits up to 10 seconds for the first reply; a
        // single ping to localhost is expected to report no loss.
        AppHost.await(10000, () -> ping.count() > 0);
        assertEquals("0%", ping.message());
    }

    @Test
    public void utilsActionsThroughMUtils() throws Exception {
        assertEquals("com.zalrevio.core", AppHost.call(utils, "getAppID").message());
        // An unknown action is reported as not handled rather than raising an error.
        assertFalse(AppHost.call(utils, "noSuchAction").handled);
    }
}
