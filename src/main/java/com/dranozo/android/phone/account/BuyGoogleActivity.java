/*
 * Sells VIP months through Google Play in-app billing for the products att_m1 and att_m12.
 * onCreate turns the window into a full-width panel at the bottom and decrypts the billing public
 * key with Crypter. It then starts IabHelper setup, whose callback registers for purchase-update
 * broadcasts and queries the product details; inventoryListener writes the returned prices into
 * the fields and buttons. A buy click calls launchPurchaseFlow, and purchaseListener passes a
 * successful purchase to recordPurchase. recordPurchase extends the local VIP end date, saves an
 * order line as pending in ConfigCenter and posts it to the server for verification.
 * onActivityResult forwards billing results to iabHelper, and onDestroy unregisters the receiver
 * and disposes the helper.
 */
package com.dranozo.android.phone.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.googleutil.IabBroadcastReceiver;
import com.dranozo.android.phone.googleutil.IabHelper;
import com.dranozo.android.phone.googleutil.IabResult;
import com.dranozo.android.phone.googleutil.Inventory;
import com.dranozo.android.phone.googleutil.Purchase;
import com.dranozo.android.phone.googleutil.SkuDetails;
import com.dranozo.utils.Crypter;
import com.dranozo.utils.DateTime;
import com.dranozo.utils.HttpCallback;
import com.dranozo.utils.HttpHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * 用Google Play内购买VIP
 */

public class BuyGoogleActivity extends AppCompatActivity implements View.OnClickListener, IabBroadcastReceiver.BroadcastListener {

    private Button buy1Button;
    private Button buy12Button;
    private IabHelper iabHelper;
    /**
     * Assigned only after setup succeeds, so it can still be null in onDestroy.
     */
    IabBroadcastReceiver broadcastReceiver;
    // Google Play返回的价格
    private String price1 = "";
    /**
     * Both prices stay empty until the inventory query returns; recordPurchase copies the matching
     * one into the order line.
     */
    private String price12 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.buy_google_activity);
        Window window = this.getWindow();
        // These flags let the screen turn on and stay on, and let the window appear over the lock
        // screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        window.getDecorView().setPadding(0, 0, 0, 0);

        // Full width, content height and bottom gravity make the window sit as a panel along the
        // bottom edge.
        android.view.WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);

        buy1Button = (Button) findViewById(R.id.btn_buy1);
        buy1Button.setOnClickListener(this);
        buy12Button = (Button) findViewById(R.id.btn_buy12);
        buy12Button.setOnClickListener(this);
        findViewById(R.id.pv_back).setOnClickListener(this);

        // 获取传入的参数
        String msg = "";
        // Reads the "msg" and "disAlarmAlgin" extras; a missing intent or extra leaves the prompt
        // hidden and the no-remind view gone.
        Intent intent = getIntent();
        if (intent != null) {
            msg = intent.getStringExtra("msg");
        }
        if (msg == null || msg.isEmpty()) {
            findViewById(R.id.txt_msg).setVisibility(View.GONE);
        } else {
            TextView tvPromptView = (TextView) findViewById(R.id.txt_msg);
            tvPromptView.setText(msg);
        }
        boolean noRemind = false;
        if (intent != null) {
            noRemind = intent.getBooleanExtra("disAlarmAlgin", false);
        }

        View txtNoRemindView = findViewById(R.id.txt_noRemind);
        if (noRemind) {
            txtNoRemindView.setOnClickListener(this);
        } else {
            txtNoRemindView.setVisibility(View.GONE);
        }

        String base64EncodedPublicKey;
        // If decryption throws, no helper is created: the error dialog is shown and the activity
        // finishes before setup starts.
        try {
            // 提高安全性，把key编码后保存，这里运行时进行解码
            base64EncodedPublicKey = new Crypter().decrypt("7t5NpTcHO85AL2pGQtTt5BeUGORkAtJFmQ6fA1fwVoQlCAj7fdecS7ERU1WnJ8zlDwK4aJHEGxk9Tl792VyTnRraB42dA9LpqwXEFrT9Lk4x68XAEeMsBuBZpRyzRqCpK9y+iGBJx6CDZTwmVbz5TdMLaiu+RKv3UJCs4ESiX8pY5aDx2TM8q16I9ydq6TFJlJ9OMzh+invyJ93QFtT6DkwX33e+c/bm6yk9mpNSvmZU+C+R7U1JTcLR4wy7fkRRYfaA1+adiysfHtIT1RKkbsGg1/4UBdGzLnCvRn+dIFIzo3D4v4OcoFJ35UabDemko4RGR7qyts8Lxrtq5sKhLGZKJDSJOxMlkdhEYrwmi+ejMTao1PJ9bZBANemJq+3hZ4AeANgax3iFLSX9oKFw8RcVRVgBddS1QUS9Fd/7eLjaDsYw6B9F0ViLj93XKR14yKw6A4K+XJ7/jkicMZ+Zeq1Ku4+2u+kiVrbp/gfoCU5SoPJL/JqIk2vg9QCOjKB72r7gWVowuadX6uhFyiOqjQ==", Crypter.getKey());
        } catch (Exception e) {
            e.printStackTrace();

            showErrorDialog(getString(R.string.toGooglePlayFail));
            finish();
            return;
        }
        iabHelper = new IabHelper(this, base64EncodedPublicKey);

        iabHelper.enableDebugLogging(true);

        // Setup runs asynchronously, and everything that needs a working helper happens inside its
        // callback.
        iabHelper.startSetup(new IabHelper.OnSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    showErrorDialog(getString(R.string.toGooglePlayFail));
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (iabHelper == null) return;

                // Register for purchase update broadcasts once the helper is set up.
                broadcastReceiver = new IabBroadcastReceiver(BuyGoogleActivity.this);
                // Purchase-update broadcasts lead to receivedBroadcast, which runs the same
                // inventory query again.
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(broadcastReceiver, broadcastFilter);

                // Query the details of the VIP products.
                try {
                    // Asks for the same two product IDs that inventoryListener reads; if another
                    // async operation is already running, the exception is reported as a Play
                    // failure.
                    List<String> moreSkus = new ArrayList<>();
                    moreSkus.add("att_m1");
                    moreSkus.add("att_m12");
                    iabHelper.queryInventoryAsync(true, null, moreSkus, inventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    showErrorDialog(getString(R.string.toGooglePlayFail));
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Only warns when there is no network; the billing flow is not blocked.
        if (!HttpHelper.isNetworkAvailable(this)) {
            Toast.makeText(this,
                    getString(R.string.not_connect),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The receiver is registered only after successful setup, so it is unregistered only when
        // it exists.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }

        if (iabHelper != null) {
            // Setting the field to null is what the listeners check, so callbacks that arrive
            // after destruction return at once.
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        try {
            // Re-queries the two products so that prices and buttons reflect the updated
            // inventory.
            List<String> moreSkus = new ArrayList<>();
            moreSkus.add("att_m1");
            moreSkus.add("att_m12");
            iabHelper.queryInventoryAsync(true, null, moreSkus, inventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            showErrorDialog(getString(R.string.toGooglePlayFail));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // This screen offers only 1 and 12 months.
            case R.id.btn_buy1:
                startPurchase(1);
                break;
            case R.id.btn_buy12:
                startPurchase(12);
                break;
            case R.id.pv_back:
                finish();
                break;
            case R.id.txt_noRemind:
                ConfigCenter config = new ConfigCenter();
                config.setAlarmBought(false);
                finish();
                break;
            default:
                break;
        }
    }

    private void startPurchase(int count) {
        // The payload has the form "att_<count>_<yyyyMMdd'T'HHmmss>_<0-999>", e.g. "att_12_…_457".
        // recordPurchase reads it back as attId through getDeveloperPayload.
        String attId = "att_" + count + "_" + new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(DateTime.now().getTime()) + "_" + new Random().nextInt(1000);
        // The wait layout is shown before launching, and hidden again if the launch throws or the
        // purchase fails.
        showLoading(true);
        try {
            // A count of 12 selects att_m12; any other count selects att_m1.
            iabHelper.launchPurchaseFlow(this,
                    count == 12 ? "att_m12" : "att_m1",
                    10001, purchaseListener, attId);
        } catch (Exception e) {
            showLoading(false);
            showErrorDialog(getString(R.string.buyFail));
        }
    }

    //显示加载提示
    private void showLoading(boolean loading) {
        // The buy layout and the wait layout swap visibility, so exactly one of them is visible.
        findViewById(R.id.ly_buy).setVisibility(loading ? View.GONE : View.VISIBLE);
        findViewById(R.id.ly_wait).setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Built when the field is initialised, which happens before onCreate, so it is ready when
     * setup finishes.
     */
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Have we been disposed of in the meantime? If so, quit.
            if (iabHelper == null) return;

            if (result.isFailure()) {
                Log.d("BuyGoogleActivity", "Error onQueryInventoryFinished: " + result.getMessage());
                showErrorDialog(getString(R.string.toGooglePlayFail));
                showLoading(false);
            } else {
                // 获取M1信息
                SkuDetails m1Sku = inventory.getSkuDetails("att_m1");
                if (m1Sku != null) {
                    price1 = m1Sku.getPrice();
                    buy1Button.setText(String.format(getString(R.string.price1), m1Sku.getPrice()));
                }
                // 获取M12信息
                SkuDetails m12Sku = inventory.getSkuDetails("att_m12");
                if (m12Sku != null) {
                    price12 = m12Sku.getPrice();
                    buy12Button.setText(String.format(getString(R.string.price12), m12Sku.getPrice()));
                }

                showLoading(false);
            }
        }
    };

    IabHelper.OnPurchaseFinishedListener purchaseListener = new IabHelper.OnPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (iabHelper == null) return;
            // On success the purchase is recorded, the caller gets RESULT_OK and the activity
            // closes. On failure the wait layout is hidden so the user can try again.
            if (result.isFailure()) {
                Log.d("BuyGoogleActivity", "Error purchasing: " + result);
                showErrorDialog(getString(R.string.buyFail));
                showLoading(false);
            } else {
                // 记录购买信息到本地
                recordPurchase(purchase);

                Toast.makeText(BuyGoogleActivity.this, getString(R.string.buySucceed),
                        Toast.LENGTH_LONG).show();
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (iabHelper != null && !iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the helper
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showErrorDialog(String msg) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(msg);
        bld.setPositiveButton(getString(R.string.ok), null);
        bld.create().show();
    }

    private void recordPurchase(Purchase purchase) {
        // The SKU decides the months: att_m12 gives 12 and anything else gives 1.
        int buySum = 1;
        if (purchase.getSku().equals("att_m12")) {
            buySum = 12;
        }
        // 本地先扩展VIP期限
        extendVip(buySum);

        // 记录待验证的订单信息
        String notifyInfo = "t=order,";// 第1个为消息类型
        // Builds a comma-separated key=value line that starts with t=order and ends with a
        // trailing comma. It is handed to setPendingOrders, and verifyPendingOrders then posts
        // whatever getPendingOrders returns.
        notifyInfo += "userEmail=" + ConfigCenter.getDefUser() + ",";
        notifyInfo += "googleId=" + purchase.getOrderId() + ",";
        notifyInfo += "attId=" + purchase.getDeveloperPayload() + ",";
        notifyInfo += "buySum=" + buySum + ",";
        notifyInfo += "price=" + (buySum == 1 ? price1 : price12) + ",";
        notifyInfo += "googleToken=" + purchase.getToken() + ",";
        notifyInfo += "status=" + purchase.getPurchaseState() + ",";
        notifyInfo += "payTime=" + purchase.getPurchaseTime() + ",";
        ConfigCenter c = new ConfigCenter();
        c.setPendingOrders(notifyInfo);

        // 直接委托服务器端进行验证
        verifyPendingOrders();
    }

    private void extendVip(int month) {
        Calendar vipLastDate;
        // Free users count from now; others count from their stored end date. One extra day is
        // added after the months, so a paid user whose end date is the 15th and who buys 12 months
        // ends on the 16th of the same month a year later.
        if (ConfigCenter.isFreeUser()) {
            // VIP到期日从今天算起
            vipLastDate = Calendar.getInstance();
        } else {
            // VIP到期日从上次结束日算起
            vipLastDate = ConfigCenter.getUserEndDate();
        }
        vipLastDate.add(Calendar.MONTH, month);
        vipLastDate.add(Calendar.DATE, 1); // 还要加上购买成功后的1天时间
        ConfigCenter.setUserEndDate(DateTime.format(vipLastDate));
    }

    /**
     * Static, so no activity instance is needed. It posts the stored pending text as is and clears
     * it only when the server answers exactly "1". A failure or any other answer leaves the orders
     * pending for a later call.
     */
    public static void verifyPendingOrders() {
        ConfigCenter c = new ConfigCenter();
        String orderInfos = c.getPendingOrders();
        if (orderInfos.isEmpty()) {
            // 没有未验证的订单
            return;
        }

        HttpHelper.postText(new ConfigCenter().getVerifyOrderUrl(), orderInfos, new HttpCallback() {
            @Override
            public void onFailure(String statusCode) {
                Log.d("BuyGoogleActivity", "serverVerifyGoogleOrder error:" + statusCode);
            }

            @Override
            public void onSuccess(String responseString) {
                switch (responseString) {
                    case "1": {
                        // 验证订单成功
                        ConfigCenter c = new ConfigCenter();
                        c.setPendingOrders("");
                        break;
                    }
                }
            }
        });
    }
}
