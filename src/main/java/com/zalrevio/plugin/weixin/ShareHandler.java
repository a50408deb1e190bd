/*
 * Builds WeChat share requests for text, images, web pages, music and mini programs, and sends
 * them through one IWXAPI created from the activity and the plugin's app id. Each share method
 * fills a media object and a WXMediaMessage. Any image URL is turned into size-capped JPEG bytes
 * by bitmap2Bytes. The message then goes to shareToWeixin, which picks the scene, validates the
 * request and sends it.
 */
package com.zalrevio.plugin.weixin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import androidx.annotation.Keep;

import com.bumptech.glide.Glide;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.plugin.WeixinPlugin;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

@Keep public class ShareHandler {

    /**
     * Besides creating the API, the activity serves as Glide's context and as the source of the
     * fallback icon resource.
     */
    private Activity activity;
    private IWXAPI wxapi;

    public ShareHandler(Activity activity) {
        this.activity = activity;

        wxapi = WXAPIFactory.createWXAPI(activity, WeixinPlugin.appId());
    }

    /**
     * Loads the image at url scaled to width by height, and falls back to the app's "icon" mipmap
     * on any exception. It then re-encodes the bitmap as JPEG, lowering quality by 5 per pass
     * until the output is under maxKB kilobytes.
     */
    private byte[] bitmap2Bytes(String url, int width, int height, long maxKB) {
        Bitmap bitmap;
        try {
            // get() blocks until Glide finishes loading, so the caller waits for any download.
            bitmap = Glide.with(activity)
                    .load(url)
                    .asBitmap()
                    .into(width, height)
                    .get();
        } catch (Exception e) {
            bitmap = BitmapFactory.decodeResource(activity.getResources(), ResFinder.mipmapId(activity, "icon"));
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        // reset discards the previous attempt so only the latest encoding is kept. For example,
        // with maxKB 32 the limit is 32768 bytes: if quality 100 gives 50000 bytes and 95 gives
        // 30000, the loop stops and the quality-95 bytes are returned.
        do {
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            quality -= 5;
        } while (baos.size() >= (1024 * maxKB));
        return baos.toByteArray();
    }

    /**
     * Returning true only means the request passed checkArgs and was handed to sendReq; it does
     * not report whether the user completed the share.
     */
    public boolean shareToWeixin(boolean circleOfFriends, WXMediaMessage mediaMessage) {
        SendMessageToWX.Req request = new SendMessageToWX.Req();
        // A fresh random transaction string makes each request distinct.
        request.transaction = UUID.randomUUID().toString();
        request.message = mediaMessage;
        // true posts to the timeline, false to a chat session.
        request.scene = (circleOfFriends)? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        if(request.checkArgs()) {
            wxapi.sendReq(request);
            return true;
        }
        return false;
    }

    public boolean shareText(boolean circleOfFriends, String text) {
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;

        WXMediaMessage mediaMessage = new WXMediaMessage(textObj);
        // The same text also serves as the message description.
        mediaMessage.description = text;

        return shareToWeixin(circleOfFriends, mediaMessage);
    }

    public boolean shareImage(boolean circleOfFriends, String image) {
        WXImageObject imageObj = new WXImageObject();
        // Full images are scaled to 540x960 and capped at 512 KB.
        imageObj.imageData = bitmap2Bytes(image, 540, 960, 512);

        return shareToWeixin(circleOfFriends, new WXMediaMessage(imageObj));
    }

    public boolean shareWebPage(boolean circleOfFriends, String title, String desc, String thumb, String url) {
        WXWebpageObject webObj = new WXWebpageObject();
        webObj.webpageUrl = url;

        WXMediaMessage mediaMessage = new WXMediaMessage(webObj);
        mediaMessage.title = title;
        mediaMessage.description = desc;

        // Web page thumbnails are limited to 150x150 and 32 KB; shareMusic uses the same limits.
        mediaMessage.thumbData = bitmap2Bytes(thumb, 150, 150, 32);

        return shareToWeixin(circleOfFriends, mediaMessage);
    }

    public boolean shareMusic(boolean circleOfFriends, String title, String desc, String thumb, String url, String dataUrl) {
        WXMusicObject musicObj = new WXMusicObject();
        musicObj.musicUrl = url;
        musicObj.musicDataUrl = dataUrl;

        WXMediaMessage mediaMessage = new WXMediaMessage(musicObj);
        mediaMessage.title = title;
        mediaMessage.description = desc;

        mediaMessage.thumbData = bitmap2Bytes(thumb, 150, 150, 32);

        return shareToWeixin(circleOfFriends, mediaMessage);
    }

    public boolean shareMiniProgram(String title, String desc, String thumb, String username, String url, String path, int type) {
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.userName = username;          // 小程序原始id
        miniProgramObj.path = path;
        miniProgramObj.webpageUrl = url;                // 兼容低版本的网页链接
        miniProgramObj.miniprogramType = type;// 正式版:0，测试版:1，体验版:2

        WXMediaMessage mediaMessage = new WXMediaMessage(miniProgramObj);
        mediaMessage.title = title;                      // 小程序消息title
        mediaMessage.description = desc;              // 小程序消息desc

        // Mini-program thumbnails get a larger 128 KB budget at the same 150x150 size.
        mediaMessage.thumbData = bitmap2Bytes(thumb, 150, 150, 128);

        // Mini programs always go to a chat session; the timeline scene is never used here.
        return shareToWeixin(false, mediaMessage);
    }

}
