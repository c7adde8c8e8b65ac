/*
 * Lists the accounts known to ConfigCenter, marks the signed-in one, and shows status, last sync
 * and end date for the selected account. The signed-in account's details come from ConfigCenter.
 * The details for other accounts come from AccountStore, with the end date decrypted. Buttons
 * delete another account's data file, switch to it, open password editing in a browser, offer
 * purchase, or go back to login. selectedPosition links list highlighting, showAccount, saved
 * instance state and refresh after sync. The activity registers as a Sync listener in onCreate and
 * unregisters in onDestroy.
 */
package com.dranozo.android.phone.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.AThinkThingApp;
import com.dranozo.android.phone.app.AccountStore;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.SwipeBackActivity;
import com.dranozo.android.phone.app.Sync;
import com.dranozo.android.phone.utils.Tool;
import com.dranozo.utils.Crypter;
import com.dranozo.utils.DateTime;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * 我的帐户界面
 *
 */
public class MyAccountActivity extends SwipeBackActivity implements
        View.OnClickListener, Sync.SyncListener {
    private ArrayList<String> accountList;
    private String selectedAccount;
    private ListView listView;
    private Button btnDel, btnSignIn, btnEditPw;
    private ArrayAdapter<String> adapter;
    /**
     * Index into accountList of the highlighted account; loadAccounts overwrites it with the
     * signed-in account's index whenever that account is in the list.
     */
    private int selectedPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.my_account_activity);

        findViewById(R.id.pv_back).setOnClickListener(this);
        findViewById(R.id.btn_buy).setOnClickListener(this);
        findViewById(R.id.btn_re_sign_in).setOnClickListener(this);
        btnDel = (Button) findViewById(R.id.btn_del);
        btnDel.setOnClickListener(this);
        btnSignIn = (Button) findViewById(R.id.btn_sign_in);
        btnSignIn.setOnClickListener(this);
        btnEditPw = (Button) findViewById(R.id.btn_editPw);
        btnEditPw.setOnClickListener(this);

        // Paired with removeListener in onDestroy so sync callbacks stop once the screen is gone.
        Sync.addListener(this);

        if (savedInstanceState != null) {
            // Restored before loadAccounts runs; it only survives if the signed-in account is not
            // found in the list.
            selectedPosition = savedInstanceState.getInt("selectPostion");
        }

        this.loadAccounts();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selectPostion", selectedPosition);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Sync.removeListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pv_back:
                this.finish();
                break;
            case R.id.btn_editPw:
                changePassword();
                break;
            case R.id.btn_del:
                deleteAccount();
                break;
            case R.id.btn_sign_in:
                signIn();
                break;
            case R.id.btn_buy://购买/续费
                Tool.showBuyDialog(MyAccountActivity.this, getSupportFragmentManager(),"", false);
                break;
            case R.id.btn_re_sign_in:
                // checkStatus runs before isSyncing is read; leaving for login is refused while a
                // sync is running.
                Sync.checkStatus();
                if (Sync.isSyncing()) {
                    Toast.makeText(this, this.getString(R.string.syncIn), Toast.LENGTH_SHORT).show();
                } else {
                    new Tool().openLogin(this,false);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Refreshes the details of the still-selected account when request 20010 returns
                // RESULT_OK; other codes and results are ignored.
                case 20010:
                    showAccount(selectedPosition);
                    break;
            }
        }
    }

    /**
     * @功能描述 : 修改密码（往网站跳转）
     */
    private void changePassword() {
        ConfigCenter config = new ConfigCenter();
        // The must-web-verify flag is set before the account page URL is opened in a browser
        // through ACTION_VIEW.
        config.setMustWebVerify(true);
        Uri uri = Uri.parse(new ConfigCenter().getMyAccountUrl());
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * @功能描述 : 读取帐户信息
     */
    private void loadAccounts() {
        // accountListTemp is built in the same order as accountList, so list positions map
        // straight back to account names.
        accountList = new ConfigCenter().getAccountList();
        ArrayList<String> accountListTemp = new ArrayList<String>();
        String currentAccount = ConfigCenter.getDefUser();
        for (String s : accountList) {
            // Match ignores case. Example: accounts [a@x, b@x] with current user B@X give rows
            // "a@x" and "b@x(label)", and selectedPosition becomes 1.
            if (currentAccount.equalsIgnoreCase(s)) {
                accountListTemp.add(s + "(" + this.getString(R.string.currentAccount) + ")");
                selectedPosition = accountList.indexOf(s);
                showAccount(selectedPosition);
            } else
                accountListTemp.add(s);
        }
        listView = (ListView) findViewById(R.id.listview);
        // A new adapter is built on every load; getView paints the row at selectedPosition with
        // the active colour and every other row white, which also resets recycled rows.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, accountListTemp) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (selectedPosition == position)
                    view.setBackgroundColor(ContextCompat.getColor(MyAccountActivity.this, R.color.bg_item_dragging_active_state));
                else
                    view.setBackgroundColor(Color.WHITE);
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The details are shown first; then selectedPosition is updated and
                // notifyDataSetChanged moves the highlight.
                showAccount(position);
                selectedPosition = position;
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * @param position
     * @功能描述 : 显示指定帐户信息
     */
    private void showAccount(int position) {
        // position must be a valid index into accountList.
        selectedAccount = accountList.get(position);
        ((TextView) findViewById(R.id.email)).setText(this.getString(R.string.reg_email) + ": " + selectedAccount);
        // The signed-in account cannot be deleted or switched to, only have its password edited,
        // and its data is read from ConfigCenter.
        if (ConfigCenter.getDefUser().equalsIgnoreCase(selectedAccount)) {//当前登录帐户
            btnDel.setVisibility(View.GONE);
            btnSignIn.setVisibility(View.GONE);
            btnEditPw.setVisibility(View.VISIBLE);
            Calendar endDate;
            if (ConfigCenter.isFreeUser()) {
                showFreeLimit();
                ((TextView) findViewById(R.id.status)).setText(this.getString(R.string.status) + ": " + this.getString(R.string.freeAccount));
                ((Button)findViewById(R.id.btn_buy)).setText(this.getString(R.string.buyVip));
            } else {
                findViewById(R.id.tv_thingLimit).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.status)).setText(this.getString(R.string.status) + ": " + this.getString(R.string.vipAccount));
                ((Button)findViewById(R.id.btn_buy)).setText(this.getString(R.string.renew));
            }

            // The last sync time is shown in local time; a missing value shows str_null.
            endDate = ConfigCenter.getLastSyncTime();
            if (endDate != null) {
                endDate = DateTime.toLocalTime(endDate);
            }
            ((TextView) findViewById(R.id.lastSync)).setText(this.getString(R.string.syncData) + ": " + (endDate == null ? this.getString(R.string.str_null) : DateTime.toDateTimeString(endDate)));

            // A missing end date is shown as notBuy.
            endDate = ConfigCenter.getUserEndDate();
            ((TextView) findViewById(R.id.endDate)).setText(this.getString(R.string.accountEndDate) + ": " + (endDate == null ? this.getString(R.string.notBuy) : DateTime.toDateString(endDate)));
        } else {
            // Data for any other account comes from its stored user info, and both delete and
            // sign-in are offered.
            Map<String, String> userDataMap = new AccountStore().getUserInfo(selectedAccount);
            btnDel.setVisibility(View.VISIBLE);
            btnSignIn.setVisibility(View.VISIBLE);
            btnEditPw.setVisibility(View.GONE);
            try {
                Crypter c = new Crypter();
                Calendar endDate;
                // The stored EndDate is encrypted; decrypted text equal to "null" means the
                // account has no end date.
                String a = c.decrypt(userDataMap.get("EndDate"), Crypter.getKey());
                if ("null".equalsIgnoreCase(a))
                    endDate = null;
                else
                    endDate = DateTime.parse(a);

                // Free means no end date, or the current time is already past it. Example: an end
                // date of yesterday gives compareTo > 0, so the account is free.
                boolean isFreeAccount = endDate == null || (Calendar.getInstance().compareTo(endDate) > 0);
                if (isFreeAccount) {//免费帐户
                    showRemainingLimit(selectedAccount, endDate);
                    ((TextView) findViewById(R.id.status)).setText(this.getString(R.string.status) + ": " + this.getString(R.string.freeAccount));
                    ((Button)findViewById(R.id.btn_buy)).setText(this.getString(R.string.buyVip));
                } else {//付费帐户
                    findViewById(R.id.tv_thingLimit).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.status)).setText(this.getString(R.string.status) + ": " + this.getString(R.string.vipAccount));
                    ((Button)findViewById(R.id.btn_buy)).setText(this.getString(R.string.renew));
                }
                // LastSyncTime is parsed directly, without decryption.
                Calendar lastSync = DateTime.parse(userDataMap.get("LastSyncTime"));
                if (lastSync != null) {
                    lastSync = DateTime.toLocalTime(lastSync);
                }
                ((TextView) findViewById(R.id.lastSync)).setText(this.getString(R.string.syncData) + ": " + (lastSync == null ? this.getString(R.string.str_null) : DateTime.toDateTimeString(lastSync)));
                ((TextView) findViewById(R.id.endDate)).setText(this.getString(R.string.accountEndDate) + ": " + (endDate == null ? this.getString(R.string.notBuy) : DateTime.toDateString(endDate)));
            } catch (Exception ex) {
                // Any failure while decrypting or parsing is logged and reported with a long
                // toast; fields set before the failure keep their new text.
                ex.printStackTrace();
                Toast.makeText(MyAccountActivity.this, this.getString(R.string.accountDataError), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fills the free-user note with the remaining item count and the day of month of the aligned
     * calendar built from the signed-in user's end date.
     */
    private void showFreeLimit() {
        findViewById(R.id.tv_thingLimit).setVisibility(View.VISIBLE);
        Tool t=new Tool();
        String remainingCount = String.valueOf(t.getRemainingThingCount());
        String days = String.valueOf(t.getAlignedCalendar(ConfigCenter.getUserEndDate()).get(Calendar.DAY_OF_MONTH));
        ((TextView) findViewById(R.id.tv_thingLimit)).setText(String.format(this.getString(R.string.freeUserThingsLimitNote), remainingCount, days));
    }

    /**
     * Does the same as showFreeLimit for another account, using its email and its decrypted end
     * date, which may be null.
     */
    private void showRemainingLimit(String email, Calendar endDate) {
        findViewById(R.id.tv_thingLimit).setVisibility(View.VISIBLE);
        Tool t=new Tool();
        String remainingCount = String.valueOf(t.getRemainingThingCountOn(email,endDate));
        String days = String.valueOf(t.getAlignedCalendar(endDate).get(Calendar.DAY_OF_MONTH));
        ((TextView) findViewById(R.id.tv_thingLimit)).setText(String.format(this.getString(R.string.freeUserThingsLimitNote), remainingCount, days));
    }


    /**
     * @功能描述 : 删除帐户
     */
    private void deleteAccount() {
        // Deletion is refused while a sync is running.
        Sync.checkStatus();
        if (Sync.isSyncing()) {
            Toast.makeText(this, this.getString(R.string.syncIn), Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(this.getString(R.string.confirmDel) + " " + selectedAccount + " ?")
                .setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ConfigCenter cc = new ConfigCenter();
                        // An account's data lives in dataPath + email + ".db"; once the file is
                        // removed, the list is rebuilt from ConfigCenter.
                        File f = new File(cc.getDataPath() + selectedAccount + ".db");
                        if (f.exists())
                            f.delete();
                        loadAccounts();
                    }
                })
                .setNegativeButton(this.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cancel only closes the dialog and leaves everything unchanged.
                                dialog.dismiss();
                            }
                        })
                .create().show();
    }

    /**
     * @功能描述 : 登录所选帐户
     */
    private void signIn() {
        Sync.checkStatus();
        if (Sync.isSyncing()) {
            Toast.makeText(this, this.getString(R.string.syncIn), Toast.LENGTH_SHORT).show();
            return;
        }
        // Any running main activity is closed before the account changes.
        if (AThinkThingApp.mainActivity != null)
            AThinkThingApp.mainActivity.finish();
        ConfigCenter cc = new ConfigCenter();
        // Order matters: switch the account, make it the default user, reload the configuration,
        // then start the main activity and close this screen.
        cc.switchAccount(this, selectedAccount);
        cc = new ConfigCenter();
        cc.setDefUser(selectedAccount);

        cc.reload(this);
        AThinkThingApp.startMainActivity(this, false);
        this.finish();
    }

    @Override
    public void onSyncStatusChanged(Sync.SyncStatus syncStaus) {
        // Only successful syncs, with or without data changes, redraw the selected account; other
        // statuses are ignored.
        switch (syncStaus) {
            case succeed:
            case succeedNoDataChange:
                //重新显示
                showAccount(selectedPosition);
                break;
        }
    }

}
