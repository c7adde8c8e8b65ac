package com.dranozo.android.phone.account;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.AThinkThingApp;
import com.dranozo.android.phone.app.AccountStore;
import com.dranozo.android.phone.app.BaseActivity;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.utils.Crypter;
import com.dranozo.utils.HttpCallback;
import com.dranozo.utils.HttpHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Sign-in with e-mail and password, or (on a first start) a trial account.
 *
 * The server check posts em (e-mail), pw and client to ConfigCenter.getUserVerifyUrl() and is
 * answered "1&amp;endDate" (endDate "null" when nothing was bought) or a negative code (-5: wrong
 * e-mail or password). Without the extra "mustWebVerify" (and without ConfigCenter's must-verify
 * flag) an account this device knows signs in with its stored password, also offline.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The trial account: a local account without '@', which does not sync.
     */
    public static final String TRIAL_USER = "trial";

    private EditText emailText;
    private EditText pwText;
    private boolean mustWebVerify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        emailText = (EditText) findViewById(R.id.et_email);
        pwText = (EditText) findViewById(R.id.et_pw);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.txt_regist).setOnClickListener(this);
        findViewById(R.id.txt_lostPw).setOnClickListener(this);
        findViewById(R.id.btn_try).setOnClickListener(this);

        Bundle extras = getIntent().getExtras();
        mustWebVerify = (extras != null && extras.getBoolean("mustWebVerify")) || new ConfigCenter().isMustWebVerify();
        if (ConfigCenter.getDefUser().contains("@"))
            emailText.setText(ConfigCenter.getDefUser());
        // The trial is offered only before any account exists.
        findViewById(R.id.btn_try).setVisibility(ConfigCenter.getUserType() == ConfigCenter.UserType.UserTypeFirstOpen ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                signIn();
                break;
            case R.id.txt_regist:
                startActivity(new Intent(this, RegistActivity.class));
                finish();
                break;
            case R.id.txt_lostPw:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(new ConfigCenter().getLostPwUrl())));
                break;
            case R.id.btn_try:
                openAccount(this, TRIAL_USER, "", "null");
                break;
        }
    }

    private void signIn() {
        final String user = emailText.getText().toString().trim().toLowerCase();
        final String pw = pwText.getText().toString();
        if (!user.contains("@") || pw.isEmpty()) {
            Toast.makeText(this, getString(R.string.loginInputError), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!mustWebVerify && pw.equals(storedPassword(user))) {
            openAccount(this, user, pw, null);
            return;
        }
        if (!HttpHelper.isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.not_connect), Toast.LENGTH_LONG).show();
            return;
        }
        final View button = findViewById(R.id.btn_login);
        button.setEnabled(false);
        Toast.makeText(this, getString(R.string.signingIn), Toast.LENGTH_SHORT).show();
        Map<String, String> data = new HashMap<>();
        data.put("em", user);
        data.put("pw", pw);
        data.put("client", "note android:ver " + ConfigCenter.getSignKey());
        HttpHelper.post(new ConfigCenter().getUserVerifyUrl(), data, new HttpCallback(this) {
            @Override
            public void onFailure(String message) {
                button.setEnabled(true);
                Toast.makeText(LoginActivity.this, getString(R.string.web_server_error), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(String content) {
                String[] arr = content.trim().split("&");
                if (arr[0].equals("1") && arr.length > 1) {
                    new ConfigCenter().setMustWebVerify(false);
                    openAccount(LoginActivity.this, user, pw, arr[1]);
                } else {
                    button.setEnabled(true);
                    Toast.makeText(LoginActivity.this, getString(R.string.loginFail), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * The password this device holds for user, or null when it knows none.
     */
    private String storedPassword(String user) {
        if (user.equalsIgnoreCase(ConfigCenter.getDefUser()))
            return ConfigCenter.getUserPw();
        Map<String, String> info = new AccountStore().getUserInfo(user);
        try {
            return info == null ? null : new Crypter().decrypt(info.get("UserPw"), Crypter.getKey());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Makes user the signed-in account and opens the main screen. The settings of the account
     * signed in before stay in the account store; an account new to this device starts unsynced,
     * and one without data here gets the first-run setup. endDate is the server's ("null": none
     * bought); null keeps the stored one.
     */
    static void openAccount(Activity activity, String user, String pw, String endDate) {
        ConfigCenter config = new ConfigCenter();
        if (!new File(ConfigCenter.getDataPath() + user + ".db").exists())
            AThinkThingApp.setNeedInitSet(activity, true);
        if (!user.equalsIgnoreCase(ConfigCenter.getDefUser())) {
            if (ConfigCenter.getDefUser().isEmpty())
                config.setDefUser(user);
            else
                config.switchAccount(activity, user);
            if (new AccountStore().getUserInfo(user) == null)
                ConfigCenter.prefs.edit().remove("LastSyncTime").remove("ServerSyncTime").remove("AnnexLastSyncTime")
                        .remove("BuildNextRecurDate").remove("UserEndDate").commit();
            else
                config.restoreFromServer(activity);
        }
        config.setUserPw(pw);
        if (endDate != null)
            ConfigCenter.setUserEndDate(endDate);
        new AccountStore().initWithUser(activity, user);
        config.reload(activity);
        AThinkThingApp.startMainActivity(activity, false);
        activity.finish();
    }
}
