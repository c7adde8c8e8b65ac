/*
 * Shows the price of each membership period and starts a purchase either in the browser or through
 * WeChat Pay. onCreate first shows the prices already stored by ConfigCenter, then fetchPrices
 * asks the server for new ones and shows them again when they arrive. The WeChat button posts the
 * user and the chosen month count to the order endpoint and gives the server's reply to
 * OrderHelper. The WeChat button is hidden when no WeChat API is available, and also after an
 * order request fails.
 */
package com.dranozo.android.phone.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.BaseActivity;
import com.dranozo.android.phone.app.OrderHelper;
import com.dranozo.android.phone.wxapi.WeChatApiProvider;
import com.dranozo.utils.HttpCallback;
import com.dranozo.utils.HttpHelper;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.HashMap;
import java.util.Map;

public class BuyActivity extends BaseActivity implements View.OnClickListener
{
    private RadioButton twelveMonthButton;
    private RadioButton sixMonthButton;
    private RadioButton oneMonthButton;
    /**
     * Prices read from ConfigCenter; index 0 is shown for twelve months, 1 for six months and 3
     * for one month.
     */
    private int prices[];
    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_activity);
        findViewById(R.id.btn_web).setOnClickListener(this);
        findViewById(R.id.btn_weixin).setOnClickListener(this);
        findViewById(R.id.pv_back).setOnClickListener(this);
        twelveMonthButton = (RadioButton)findViewById(R.id.rbtn_12);
        sixMonthButton = (RadioButton)findViewById(R.id.rbtn_6);
        oneMonthButton = (RadioButton)findViewById(R.id.rbtn_1);

        // The stored prices are shown before the network request, so the radio buttons have text
        // even when offline or when the fetch fails.
        ConfigCenter settings=new ConfigCenter();
        prices=settings.getPrice();
        showPrices();
        fetchPrices();
        wxApi=WeChatApiProvider.getApi(this);
        if(wxApi==null)
            findViewById(R.id.btn_weixin).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.pv_back:
                finish();
                break;
            case R.id.btn_weixin:
                payWithWeixin();
                break;
            // Opens the web purchase page in an external viewer and closes this screen.
            case R.id.btn_web:
                ConfigCenter settings = new ConfigCenter();
                Uri uri = Uri.parse(settings.getWebUrl());
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
                finish();
                break;
        }
    }


    private void fetchPrices()
    {
        // With no network only a toast is shown and the stored prices stay on screen.
        if (!HttpHelper.isNetworkAvailable(this))
        {
            Toast.makeText(this, getString(R.string.not_connect), Toast.LENGTH_LONG).show();
        }
        else
        {
            ConfigCenter settings=new ConfigCenter();
            String url=settings.getPriceUrl();

            HttpHelper.post(url, (Map<String, Object>) null, new HttpCallback(this)
            {
                @Override
                public void onFailure(String reason)
                {
                    Log.e("BuyActivity","onFailure: get server price fail.");
                }

                @Override
                public void onSuccess(String content)
                {
                    // The raw reply is stored first and then read back through getPrice, so the
                    // screen shows ConfigCenter's parsed form and later launches start from it.
                    ConfigCenter settings=new ConfigCenter();
                    settings.setPrice(content);
                    prices=settings.getPrice();
                    showPrices();
                }
            });
        }
    }
    private void showPrices()
    {
        oneMonthButton.setText(String.format(getString(R.string.price1),String.valueOf(prices[3])));
        sixMonthButton.setText(String.format(getString(R.string.price6),String.valueOf(prices[1])));
        twelveMonthButton.setText(String.format(getString(R.string.price12),String.valueOf(prices[0])));
    }
    private void payWithWeixin()
    {
        final Button button=(Button)findViewById(R.id.btn_weixin);
        // Disabled until the order request answers, so repeated taps cannot send several orders at
        // once.
        button.setEnabled(false);
        Toast.makeText(BuyActivity.this,getString(R.string.wxpay_begin),Toast.LENGTH_SHORT).show();
        final Map<String,Object> param=new HashMap<>();
        String user=ConfigCenter.getDefUser();
        param.put("user",user);
        // The month count falls through the radio buttons: twelve if that one is checked, else six
        // if checked, else one.
        param.put("count",String.valueOf(twelveMonthButton.isChecked()?12:sixMonthButton.isChecked()?6:1));
        ConfigCenter settings=new ConfigCenter();
        String url=settings.getWxOrderUrl();

        HttpHelper.post(url, param, new HttpCallback(this)
        {
            @Override
            public void onFailure(String reason)
            {
                Log.e("BuyActivity","get server order fail.");
                // On failure the button is hidden, not re-enabled, so WeChat Pay cannot be retried
                // from this screen instance.
                button.setVisibility(View.GONE);
                Toast.makeText(BuyActivity.this,BuyActivity.this.getString(R.string.wxpay_err),Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(String content)
            {
                // The current order is marked as a vip order before payment starts, so the later
                // payment result can be matched to it.
                OrderHelper.OrderInfo orderInfo=new OrderHelper.OrderInfo();
                orderInfo.orderType= OrderHelper.OrderType.vip;
                OrderHelper.setCurrentOrder(orderInfo);
                if(OrderHelper.payByWeixin(BuyActivity.this, content))
                {
                    BuyActivity.this.finish();
                }
                // Runs whether or not payment started, so the button can be tapped again when the
                // activity stays open.
                button.setEnabled(true);
            }
        });
    }
}
