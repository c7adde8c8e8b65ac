/*
 * Speech settings screen: choose the speech language, see how much storage speech files use, and
 * delete old speech files. saveSpeechLanguage maps a language to a position in the speech_language
 * string array for the label and stores it through ConfigCenter. The dialog maps a tapped position
 * back to a language, so both switch statements and the array order must stay in step. The file
 * size is computed by an AsyncTask in the background and written to a label when it finishes, and
 * it is computed again after a deletion.
 */
package com.dranozo.android.phone.set;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.app.SwipeBackActivity;
import com.dranozo.android.phone.speech.Speech;
import com.dranozo.android.phone.utils.Tool;

public class SpeechSetActivity extends SwipeBackActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.speech_set_activity);

        findViewById(R.id.pv_back).setOnClickListener(this);
        findViewById(R.id.rl_delSpeech).setOnClickListener(this);
        findViewById(R.id.txt_note).setOnClickListener(this);
        findViewById(R.id.rl_lanage).setOnClickListener(this);

        // The stored language fills the label here, and the same call writes that language back to
        // config unchanged.
        saveSpeechLanguage(new ConfigCenter().getSpeechLanguage());

        // The string argument reaches calculateFileSize but is not used there.
        new SpeechFileSizeTask().execute("");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pv_back:
                finish();
                break;
            case R.id.txt_note: // 说明提示
                // Tapping the note title shows or hides the note body.
                findViewById(R.id.txt_noteBody).setVisibility(findViewById(R.id.txt_noteBody).getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                break;
            case R.id.rl_lanage: // 语言
                showLanguageDialog();
                break;
            case R.id.rl_delSpeech: // 清理语音文件
                confirmDeleteSpeech();
                break;
        }
    }

    /**
     * 语言选择提示框
     */
    private void showLanguageDialog() {
        // Positions 0 to 4 of this array must match the language order in the switch below and in
        // saveSpeechLanguage.
        final String[] dataList = getResources().getStringArray(R.array.speech_language);
        new AlertDialog.Builder(SpeechSetActivity.this).setTitle(getString(R.string.speechSet)).setItems(dataList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int selectIndex) {
                Speech.SpeechLanguage language;
                // Position 1 and any position not listed fall through to china. For example,
                // tapping position 3 gives siChuan, which is saved, and the label then shows array
                // entry 3.
                switch (selectIndex) {
                    case 0:
                        language = Speech.SpeechLanguage.english;
                        break;
                    case 2:
                        language = Speech.SpeechLanguage.yueYu;
                        break;
                    case 3:
                        language = Speech.SpeechLanguage.siChuan;
                        break;
                    case 4:
                        language = Speech.SpeechLanguage.heNan;
                        break;
                    default:
                        language = Speech.SpeechLanguage.china;
                        break;
                }
                saveSpeechLanguage(language);
                dialogInterface.dismiss();
            }
        }).create().show();

    }

    private void saveSpeechLanguage(Speech.SpeechLanguage language) {

        int selectIndex;
        // This is the reverse of the dialog's mapping; any other enum constant also shows position
        // 1.
        switch (language) {
            case english:
                selectIndex = 0;
                break;
            case china:
                selectIndex = 1;
                break;
            case yueYu:
                selectIndex = 2;
                break;
            case siChuan:
                selectIndex = 3;
                break;
            case heNan:
                selectIndex = 4;
                break;
            default:
                selectIndex = 1;
                break;
        }
        final String[] dataList = getResources().getStringArray(R.array.speech_language);
        ((TextView) findViewById(R.id.txt_lanage)).setText(dataList[selectIndex]);
        // The save happens on every call, including the first display from onCreate.
        new ConfigCenter().setSpeechLanguage(language);
    }

    /**
     * 询问删除语音
     */
    private void confirmDeleteSpeech() {
        new AlertDialog.Builder(this).setMessage(getString(R.string.delSpeechFileRemind)).setPositiveButton(getString(R.string.del), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The dialog closes before the delete call. A new task instance is then needed to
                // recount, because an AsyncTask can execute only once.
                dialogInterface.dismiss();
                new Tool().deleteOldSpeechFiles();
                new SpeechFileSizeTask().execute("");
            }
        }).setNegativeButton(getString(R.string.not), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).create().show();
    }

    /// <summary>
    /// 查看语音文件占用存储
    /// </summary>
    private class SpeechFileSizeTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // 后台耗时操作，返回更新结果
            return calculateFileSize(params);
        }

        @Override
        protected void onProgressUpdate(Integer... progresses) {
            // 更新进度
            updateProgress(progresses);
        }

        /**
         * onPostExecute runs on the main thread, which is why the label can be set there.
         */
        @Override
        protected void onPostExecute(String result) {
            // 更新结束
            showFileSize(result);
        }

        @Override
        protected void onCancelled() {
            // 操作被取消
        }

        /**
         * Any exception from the size lookup becomes the result through its message, so the label
         * shows that text in place of a size.
         */
        protected String calculateFileSize(String... path) {
            String result;
            try {
                result = new Tool().getSpeechCacheSize();
            } catch (Exception ex) {
                result = ex.getMessage();
            }
            return result;
        }

        protected void updateProgress(Integer... progresses) {
        }

        /// <summary>
        /// 显示语音文件占用的存储空间
        /// </summary>
        protected void showFileSize(String size) {
            ((TextView) findViewById(R.id.tvSpeechFileSize)).setText(size);
        }
    }
}
