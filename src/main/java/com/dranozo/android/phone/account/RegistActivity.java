/*
 * Registers a new account on the server from a checked e-mail and password, then signs into it
 * through LoginActivity.openAccount. Input is checked locally in a fixed order before any network
 * use, and the register button stays disabled while the request runs. On success the terms
 * agreement is saved, and a trial user's data file is moved to the new account's name so its
 * things carry over. Every refusal or failure re-enables the button and shows a message, leaving
 * the screen open for another try.
 */
package com.dranozo.android.phone.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.BaseActivity;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.sys.Database;
import com.dranozo.utils.HttpCallback;
import com.dranozo.utils.HttpHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Registration of a new account (e-mail and password) after agreeing to the terms. A new account
 * is free.
 *
 * Posts em, pw and client to ConfigCenter.getUserRegistUrl(); the answer is "1" when the account
 * was made, "-2" when the e-mail is already registered, another code otherwise. A trial user who
 * registers keeps the trial's things: they become the new account's data.
 */
public class RegistActivity extends BaseActivity implements View.OnClickListener {
    private EditText emailText;
    private EditText pwText;
    private EditText pw2Text;
    private CheckBox agreeBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regist_activity);

        emailText = (EditText) findViewById(R.id.et_email);
        pwText = (EditText) findViewById(R.id.et_pw);
        pw2Text = (EditText) findViewById(R.id.et_pw2);
        agreeBox = (CheckBox) findViewById(R.id.chk_agree);
        // The box starts ticked only when terms were agreed before, which is recorded after a
        // successful registration.
        agreeBox.setChecked(new ConfigCenter().isAgreeTerm());
        findViewById(R.id.btn_regist).setOnClickListener(this);
        findViewById(R.id.txt_login).setOnClickListener(this);
        findViewById(R.id.txt_serverTerm).setOnClickListener(this);
        findViewById(R.id.txt_privacyTerm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_regist:
                regist();
                break;
            case R.id.txt_login:
                startActivity(new Intent(this, LoginActivity.class));
                // Finishing here, as LoginActivity does for its register link, makes the two
                // screens replace each other instead of stacking.
                finish();
                break;
            case R.id.txt_serverTerm:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(new ConfigCenter().getServerTermsUrl())));
                break;
            case R.id.txt_privacyTerm:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(new ConfigCenter().getPrivacyTermsUrl())));
                break;
        }
    }

    private void regist() {
        // Trimmed and lowercased as in LoginActivity.signIn, so the same address typed in any case
        // gives one account and one data file name.
        final String user = emailText.getText().toString().trim().toLowerCase();
        final String pw = pwText.getText().toString();
        // The first failing check picks the message and 0 means all passed; e.g. a valid e-mail
        // with matching passwords but an unticked box gives regAgreeTerms.
        int error = !Patterns.EMAIL_ADDRESS.matcher(user).matches() ? R.string.regEmailError
                : pw.isEmpty() ? R.string.loginInputError
                : !pw.equals(pw2Text.getText().toString()) ? R.string.regPwNotSame
                : !agreeBox.isChecked() ? R.string.regAgreeTerms : 0;
        if (error != 0) {
            Toast.makeText(this, getString(error), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!HttpHelper.isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.not_connect), Toast.LENGTH_LONG).show();
            return;
        }
        final View button = findViewById(R.id.btn_regist);
        // Disabled so a second tap cannot post again while the request is running; every path
        // except success turns it back on.
        button.setEnabled(false);
        Map<String, String> data = new HashMap<>();
        data.put("em", user);
        data.put("pw", pw);
        // Same client tag format as the sign-in post.
        data.put("client", "note android:ver " + ConfigCenter.getSignKey());
        HttpHelper.post(new ConfigCenter().getUserRegistUrl(), data, new HttpCallback(this) {
            @Override
            public void onFailure(String message) {
                button.setEnabled(true);
                Toast.makeText(RegistActivity.this, getString(R.string.web_server_error), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(String content) {
                switch (content.trim()) {
                    case "1":
                        new ConfigCenter().setAgreeTerm(true);
                        // Only a trial user has data to keep; a first-start user has no database
                        // yet.
                        if (ConfigCenter.getUserType() == ConfigCenter.UserType.UserTypeTry) {
                            // The open database is closed first so no connection keeps using the
                            // trial file while it is moved.
                            Database.get().close();
                            // With the data file already named after the new account, openAccount
                            // finds it and does not ask for the first-run setup.
                            new File(ConfigCenter.getDataPath() + ConfigCenter.getDefUser() + ".db")
                                    .renameTo(new File(ConfigCenter.getDataPath() + user + ".db"));
                        }
                        // A new account has bought nothing, so the end date is the server's
                        // "null".
                        LoginActivity.openAccount(RegistActivity.this, user, pw, "null");
                        break;
                    case "-2":
                        button.setEnabled(true);
                        Toast.makeText(RegistActivity.this, getString(R.string.regExist), Toast.LENGTH_LONG).show();
                        break;
                    default:
                        button.setEnabled(true);
                        Toast.makeText(RegistActivity.this, getString(R.string.registFail), Toast.LENGTH_LONG).show();
                        break;
                }
            }
        });
    }
}
