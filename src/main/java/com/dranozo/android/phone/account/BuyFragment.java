/*
 * Shows a dialog that offers VIP membership for 1, 12 or 36 months and starts payment for the
 * chosen option. onCreateView wires the three buy buttons, the back view and the optional
 * no-remind view to onClick. It then shows the prices stored in ConfigCenter and asks the server
 * for fresh ones through loadPrices. The msg and noRemind values set by newInstance are written to
 * the saved-state bundle and read back when the fragment is recreated. A buy click goes through
 * pay, which uses WeChat payment when WeChatApiProvider returned an API and otherwise opens the
 * account web page.
 */
package com.dranozo.android.phone.account;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.OrderHelper;
import com.dranozo.android.phone.utils.DensityUtils;
import com.dranozo.android.phone.wxapi.WeChatApiProvider;
import com.dranozo.utils.HttpCallback;
import com.dranozo.utils.HttpHelper;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.HashMap;
import java.util.Map;

/**
 * 充值VIP会员
 */

public class BuyFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Prompt shown above the buttons; null or empty hides the prompt view.
     */
    private String msg = "";
    /**
     * When true the no-remind view is shown and clickable; when false it is hidden, so its click
     * case in onClick cannot fire.
     */
    private boolean noRemind = false;
    private Button buy1Button;
    private Button buy12Button;
    private Button buy36Button;
    /**
     * Read by showPrices: index 0 goes on the 36-month button, index 1 on the 12-month button and
     * index 2 on the 1-month button.
     */
    private int[] prices;
    /**
     * Null selects the web payment path in pay and changes the pay-mode label in onCreateView.
     */
    private IWXAPI wxApi;

    /**
     * The values go straight into fields rather than an arguments bundle, so onSaveInstanceState
     * must store them for a recreated fragment, which starts with "" and false.
     */
    public static BuyFragment newInstance(String _msg, boolean _noRemind) {
        BuyFragment f = new BuyFragment();
        f.msg = _msg;
        f.noRemind = _noRemind;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Asks for a window without a title; this has to happen before the dialog shows its
        // content.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.buy_fragment, container, false);
        view.findViewById(R.id.pv_back).setOnClickListener(this);
        buy36Button = (Button) view.findViewById(R.id.btn_buy36);
        buy36Button.setOnClickListener(this);
        buy12Button = (Button) view.findViewById(R.id.btn_buy12);
        buy12Button.setOnClickListener(this);
        buy1Button = (Button) view.findViewById(R.id.btn_buy1);
        buy1Button.setOnClickListener(this);

        // Locally stored prices give the buttons text right away, before any server answer.
        ConfigCenter config = new ConfigCenter();
        prices = config.getPrice();

        // After recreation the fields hold their defaults, so the saved values replace them here,
        // before they are used below.
        if (savedInstanceState != null) {
            this.noRemind = savedInstanceState.getBoolean("disNotAlarm");
            this.msg = savedInstanceState.getString("key_msg");
        }
        View tvPromptView = view.findViewById(R.id.txt_msg);
        if (msg == null || msg.isEmpty()) {
            tvPromptView.setVisibility(View.GONE);
        } else {
            ((TextView) tvPromptView).setText(msg);
        }
        View txtNoRemindView = view.findViewById(R.id.txt_noRemind);
        if (noRemind) {
            txtNoRemindView.setOnClickListener(this);
        } else {
            txtNoRemindView.setVisibility(View.GONE);
        }
        // Shows the stored prices first; loadPrices may replace them later from its async
        // callback.
        showPrices();
        loadPrices();

        // 微信支付相关
        wxApi = WeChatApiProvider.getApi(getContext());
        // With no WeChat API the label switches to the web-purchase text, which matches the
        // fallback in pay.
        if (wxApi == null) {
            TextView txtPayMode = (TextView) view.findViewById(R.id.txt_payMode);
            txtPayMode.setText(getString(R.string.toweb_buy));
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        Window window = getDialog().getWindow();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams params = window.getAttributes();
        // Width is the screen width minus 50 px, so a 1080 px wide screen gives a 1030 px dialog;
        // height is 400 dp converted to pixels.
        params.width = dm.widthPixels - 50;
        params.height = DensityUtils.dp2px(getContext(), 400.0F);
        // A transparent window background leaves only the inflated layout visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setAttributes(params);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read back in onCreateView.
        outState.putString("key_msg", this.msg);
        outState.putBoolean("disNotAlarm", this.noRemind);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_buy1:
                pay(1);
                break;
            case R.id.btn_buy12:
                pay(12);
                break;
            case R.id.btn_buy36:
                pay(36);
                break;
            case R.id.pv_back:
                dismiss();
                break;
            // Stores false through setAlarmBought, then closes the dialog.
            case R.id.txt_noRemind:
                ConfigCenter c = new ConfigCenter();
                c.setAlarmBought(false);
                dismiss();
                break;
            default:
                break;
        }
    }

    private void loadPrices() {
        // Offline: shows a toast and keeps the prices already on screen.
        if (!HttpHelper.isNetworkAvailable(getContext())) {
            Toast.makeText(getContext(),
                    getString(R.string.not_connect),
                    Toast.LENGTH_LONG).show();
            return;
        }

        ConfigCenter c = new ConfigCenter();
        HttpHelper.post(c.getPriceUrl(), null,
                new HttpCallback(getContext()) {
                    @Override
                    public void onFailure(String statusCode) {
                        Log.e("BuyFragment", "onFailure: get server price fail.");
                    }

                    @Override
                    public void onSuccess(String responseString) {
                        ConfigCenter c = new ConfigCenter();
                        // The raw response is stored and then parsed back through getPrice, so
                        // prices and the stored config stay in step.
                        c.setPrice(responseString);
                        prices = c.getPrice();
                        // The dialog may be closed before the prices arrive.
                        if (isAdded())
                            showPrices();
                    }
                });
    }

    private void showPrices() {
        buy1Button.setText(String.format(getString(R.string.price1), String.valueOf(prices[2])));
        buy12Button.setText(String.format(getString(R.string.price12), String.valueOf(prices[1])));
        buy36Button.setText(String.format(getString(R.string.price36), String.valueOf(prices[0])));
    }

    /**
     * buySum is the number of months: 1, 12 or 36, as sent by onClick.
     */
    private void pay(int buySum)  {
        if (wxApi != null) {
            payWithWeixin(buySum);
        } else {
            payWithWeb();
        }
    }

    private void payWithWeb() {
        ConfigCenter config = new ConfigCenter();
        // Opens the account page in an external viewer, then closes the dialog.
        Uri uri = Uri.parse(config.getMyAccountUrl());
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
        dismiss();
    }

    private void payWithWeixin(int buySum) {
        Toast.makeText(getContext(), getString(R.string.wxpay_begin), Toast.LENGTH_SHORT).show();

        Map<String, Object> params = new HashMap<>();
        // The server receives the default user and the month count as a string, e.g. "12".
        params.put("user", ConfigCenter.getDefUser());
        params.put("count", String.valueOf(buySum));
        ConfigCenter config = new ConfigCenter();
        HttpHelper.post(config.getWxOrderUrl(), params, new HttpCallback(getContext()) {
            @Override
            public void onFailure(String statusCode) {
                Log.e("BuyFragment", "get server order fail.");
                // On failure the user is told and moved to the web payment path.
                Toast.makeText(BuyFragment.this.getContext(), getString(R.string.wxpay_err), Toast.LENGTH_LONG).show();
                payWithWeb();
            }

            @Override
            public void onSuccess(String responseString) {
                // Registers a VIP order with OrderHelper before the server's order response is
                // handed to payByWeixin. The dialog closes only when payByWeixin returns true;
                // otherwise it stays open so the user can try again.
                OrderHelper.OrderInfo orderInfo = new OrderHelper.OrderInfo();
                orderInfo.orderType = OrderHelper.OrderType.vip;
                OrderHelper.setCurrentOrder(orderInfo);
                if (OrderHelper.payByWeixin(BuyFragment.this.getContext(), responseString)) {
                    dismiss();
                }
            }
        });
    }

}
