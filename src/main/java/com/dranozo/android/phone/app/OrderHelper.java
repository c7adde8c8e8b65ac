/*
 * Holds one shared current order in a static field, and turns a JSON payment response into a
 * WeChat pay request. Callers set the order with setCurrentOrder and read it with getCurrentOrder.
 * payByWeixin parses the response, fills a PayReq and sends it through the API object obtained for
 * the given context. Whenever no request was sent, it shows a long toast.
 */
package com.dranozo.android.phone.app;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.wxapi.WeChatApiProvider;
import com.tencent.mm.opensdk.modelpay.PayReq;

import org.json.JSONObject;

/**
 * 订单协助类。定义了订单的基本信息，以及支付的辅助功能。
 */
public class OrderHelper {

    /**
     * 当前的支付订单信息。
     */
    private static OrderInfo currentOrder = null;

    /**
     * 当前的订单。
     *
     * @return 订单信息。
     */
    public static OrderInfo getCurrentOrder() {
        return currentOrder;
    }

    /**
     * 设置当前的订单。
     *
     * @param order 订单
     */
    public static void setCurrentOrder(OrderInfo order) {
        // Replaces the single static order that every caller sees; passing null clears it.
        currentOrder = order;
    }

    /**
     * 转到微信支付的页面。
     *
     * @param activity 活动的窗口。
     * @param payInfo  微信的支付返回信息。
     * @return 是否成功发送支付请求。
     */
    public static boolean payByWeixin(Context activity, String payInfo) {
        PayReq req = null;
        boolean result = false;
        try {
            // Malformed JSON throws here and lands in the catch below, so the method shows the
            // toast and returns false.
            JSONObject json = new JSONObject(payInfo);
            if (json != null) {
                // A request is built only when return_code is exactly SUCCESS. Each getString
                // throws if its key is missing, which also ends in the catch.
                if ("SUCCESS".equals(json.getString("return_code"))) {
                    req = new PayReq();
                    req.appId = json.getString("appid");
                    req.partnerId = json.getString("partnerid");
                    req.prepayId = json.getString("prepayid");
                    req.nonceStr = json.getString("noncestr");
                    req.timeStamp = json.getString("timestamp");
                    req.packageValue = json.getString("package");
                    req.sign = json.getString("sign");
                    WeChatApiProvider.getApi(activity).sendReq(req);
                    // This is set only after sendReq returns, so an exception thrown while sending
                    // still counts as a failure.
                    result = true;
                } else {
                    Log.d("OrderHelper", "weixin pay return error:" + json.getString("return_msg"));
                }
            } else {
                Log.d("OrderHelper", "weixin pay return error.");
            }
        } catch (Exception e) {
            Log.d("OrderHelper", "weixin pay return error:" + e.getMessage());
        }
        // One toast covers every failure path: an error code, a parse error or a missing field.
        if (!result) {
            Toast.makeText(activity, activity.getString(R.string.wxpay_err), Toast.LENGTH_LONG).show();
        }
        return result;
    }

    /**
     * 订单的基本信息。
     */
    public static class OrderInfo {
        /**
         * 订单的类型。
         */
        public OrderType orderType = OrderType.vip;
    }

    /**
     * 订单的类型。
     */
    public enum OrderType {
        /**
         * The only order type, and the one OrderInfo starts with.
         */
        vip
    }
}
