/*
 * Builds WeChat share requests for text, music, video, web pages, images and mini programs, and
 * sends them through one static IWXAPI. init must run first: it stores the Activity and creates
 * the API with PublicDef.WX_APP_ID, and every other method, isWXAppInstalled included,
 * dereferences api without a check. Each share wraps a media object in a WXMediaMessage, wraps
 * that in a SendMessageToWX.Req carrying a time-stamped transaction and a scene, and hands it to
 * sendReq.
 */
package com.ellavex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talderia.taptap.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXShare {
    /**
     * Edge length in pixels of the square thumbnail that shareImg scales the full image down to.
     */
    private static final int THUMB_SIZE = 150;
    /**
     * Text, music and video shares use this scene. Nothing shown reassigns it, so they go to
     * WXSceneSession. shareWebUrl and shareImg use the caller's scene, shareMiniGame its own.
     */
    private static int mTargetScene = SendMessageToWX.Req.WXSceneSession;//目标场景
    private static IWXAPI api;
    private static Activity _context;

    /**
     * Each call replaces both statics. The stored Activity is only read later, by shareMiniGame,
     * to load its cover drawable.
     */
    public static void init(Activity context){
        _context = context;
        api = WXAPIFactory.createWXAPI(context, PublicDef.WX_APP_ID, false);
    }

    public static boolean isWXAppInstalled(){
        return api.isWXAppInstalled();
    }

    /**
     * 构造一个用于请求的唯一标识
     */
    private static String buildTransaction(final String type) {
        // Example: "text" at a clock of 12345 ms gives "text12345". Two requests of the same type
        // in the same millisecond get the same id.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
    public static void shareText(String text) {
        //初始化一个 WXTextObject 对象
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;

        //用 WXTextObject 对象初始化一个 WXMediaMessage 对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        //发送文本类型的消息时，title 字段不起作用
        msg.description = text;

        //构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text"); //transaction字段用于唯一标识一个请求
        req.message = msg;
        req.scene = mTargetScene;

        //调用api接口发送数据到微信
        api.sendReq(req);

    }
    /**
     * Every message field here is a fixed literal, so only userOpenId differs between calls. The
     * scene is the shared mTargetScene.
     */
    public static void shareMusic(String openid) {
        WXMusicObject music = new WXMusicObject();
        //以下music url是个错误示例，使用时应传入真实的分享链接
        music.musicUrl = "音乐url";

        WXMediaMessage msg = new WXMediaMessage();
        msg.title = "音乐标题";
        msg.description = "音乐描述";
        msg.mediaObject = music;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("music");
        req.message = msg;
        req.scene = mTargetScene;
        req.userOpenId = openid;
        api.sendReq(req);
    }

    public static void shareVideo(String openid) {
        //初始化一个WXVideoObject，填写url
        WXVideoObject video = new WXVideoObject();
        video.videoUrl = "视频url";

        //用 WXVideoObject 对象初始化一个 WXMediaMessage 对象
        WXMediaMessage msg = new WXMediaMessage(video);
        msg.title = "视频标题";
        msg.description = "视频描述";

        //构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("video"); //transaction字段用于唯一标识一个请求
        req.message = msg;
        req.scene = mTargetScene;
        req.userOpenId = openid;
        //调用api接口发送数据到微信
        api.sendReq(req);
    }

    public static void shareWebUrl(String openid,String title,String description,String linkUrl,String base64ImgThumb,int targetScene) {
        //初始化一个WXWebpageObject并填写url
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = linkUrl;

        //用 WXWebpageObject 对象初始化一个 WXMediaMessage 对象
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;

        // The thumbnail comes from the caller as a Base64 string. It is compressed with the same
        // 32768 argument and true flag that shareImg and shareMiniGame pass.
        Bitmap thumbBmp  = Util.decodeBitmapFromBase64(base64ImgThumb);

        // 调用compressImage方法压缩封面图
        byte[] thumbData = Util.compressImage(thumbBmp, 32768, true);
        msg.thumbData = thumbData;

        //构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");//transaction字段用于唯一标识一个请求
        req.message = msg;
        // Unlike text, music and video, the scene comes from the caller, so this one method can
        // target a chat or another WeChat scene.
        req.scene = targetScene;
        req.userOpenId = openid;
        //调用api接口发送数据到微信
        api.sendReq(req);
    }

    public static void shareImg(String openid,String title,String description,String base64ImgThumb,String base64Img,int targetScene) {
        Bitmap bmp  = Util.decodeBitmapFromBase64(base64Img);
        WXImageObject imgObj = new WXImageObject(bmp);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        msg.title = title;
        msg.description = description;
        // The thumbnail is scaled to 150 by 150 whatever the aspect ratio, so a 300x150 image is
        // squashed into a square.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
        // The full bitmap is recycled only after both imgObj and the thumbnail have been made from
        // it. Moving this line earlier would hand a recycled bitmap to those steps.
        bmp.recycle();
        byte[] thumbData = Util.compressImage(thumbBmp, 32768, true);
        msg.thumbData = thumbData;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = targetScene;
        req.userOpenId = openid;
        api.sendReq(req);
    }

    /**
     * Takes no arguments: the link, mini program id, page path, title and description are
     * literals. The cover is decoded from the wx_mini_game_thumb drawable through the Activity
     * saved by init, and the scene is always WXSceneSession rather than mTargetScene.
     */
    public static void shareMiniGame() {
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.webpageUrl = "http://www.qq.com"; // 兼容低版本的网页链接
        miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;// 正式版:0，测试版:1，体验版:2
        miniProgramObj.userName = "gh_d43f693ca31f";     // 小程序原始id
        miniProgramObj.path = "/pages/media";            //小程序页面路径
        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        msg.title = "小程序消息Title";                    // 小程序消息title
        msg.description = "小程序消息Desc";               // 小程序消息desc
        // 小程序消息封面，必须有且不超过128KB
        msg.thumbData = Util.compressImage(BitmapFactory.decodeResource(_context.getResources(), R.drawable.wx_mini_game_thumb), 32768, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("miniProgram");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;  // 发送到会话
        api.sendReq(req);
    }
}
