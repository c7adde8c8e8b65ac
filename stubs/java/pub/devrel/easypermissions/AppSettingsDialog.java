/*
 * OK opens the settings page with plain startActivity, whereas the library starts it for a result
 * under its own request code, so here no onActivityResult follows when the user returns from
 * settings.
 */
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

/**
 * Stands in for AppSettingsDialog of pub.devrel:easypermissions: explains why a permanently
 * denied permission is needed and opens the app's page of the system settings.
 */
public class AppSettingsDialog {
    private final Activity activity;
    private final int titleRes;
    private final String rationale;

    private AppSettingsDialog(Activity activity, int titleRes, String rationale) {
        this.activity = activity;
        this.titleRes = titleRes;
        this.rationale = rationale;
    }

    public void show() {
        new AlertDialog.Builder(activity).setTitle(titleRes).setMessage(rationale)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static class Builder {
        private final Activity activity;
        private int titleRes;
        private String rationale;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTitle(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public Builder setRationale(String rationale) {
            this.rationale = rationale;
            return this;
        }

        public AppSettingsDialog build() {
            return new AppSettingsDialog(activity, titleRes, rationale);
        }
    }
}
