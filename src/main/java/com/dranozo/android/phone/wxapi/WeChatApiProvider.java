package com.dranozo.android.phone.wxapi;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信接口：支付和分享都经由它。没有安装微信时返回 null，调用方据此隐藏微信入口。
 */
public class WeChatApiProvider {
    /**
     * The app's id on the WeChat open platform. The first commit does not hold it; the order
     * server's "appid" must be the same.
     */
    public static final String APP_ID = "wx_app_id_not_set";

    /**
     * The API registered with the app id, or null when WeChat is not installed.
     */
    public static IWXAPI getApi(Context context) {
        IWXAPI api = WXAPIFactory.createWXAPI(context.getApplicationContext(), APP_ID, true);
        if (!api.isWXAppInstalled())
            return null;
        api.registerApp(APP_ID);
        return api;
    }
}
