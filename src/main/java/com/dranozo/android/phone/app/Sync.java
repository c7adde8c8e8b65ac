/*
 * Runs one sync at a time across the app and reports its progress to registered listeners.
 * startSync checks the network, sets the shared syncing flag and broadcasts begin. It then either
 * verifies the account over HTTP first (syncViaWeb) or goes straight to syncData. A finished,
 * error-free data sync with syncFile set chains into syncAnnex for attachments. Each engine
 * callback clears syncing and broadcasts a status, and most toasts appear only when simpleMsg is
 * false. scheduleSync and scheduleSyncIfAllowed arm a two-second timer that calls startSync
 * quietly, and timerScheduled keeps it to one pending timer.
 */
package com.dranozo.android.phone.app;

import com.dranozo.utils.HttpHelper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.utils.Tool;
import com.dranozo.utils.DateTime;
import com.dranozo.utils.HttpCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Sync {

    /**
     * Set before a run starts and cleared in each engine callback. startSync refuses to start
     * while it is true.
     */
    public static boolean syncing = false;
    /**
     * Set when a delayed sync is armed. It is cleared by any broadcast other than begin, or when
     * startSync finds no network, which lets scheduling arm again.
     */
    public static boolean timerScheduled = false;

    public enum SyncStatus {
        begin, fail, succeed, succeedNoDataChange, annexSyncBegin, annexSyncFail, annexSyncSucceed,
    }

    public static Sync instance = new Sync();
    /**
     * Listeners stay here until removed. Broadcasts walk a copy of the list, so a listener may
     * unregister itself from inside its callback.
     */
    public static List<SyncListener> listeners = new ArrayList<>();

    public static void addListener(SyncListener l) {
        listeners.add(l);
    }

    public static void removeListener(SyncListener l) {
        listeners.remove(l);
    }

    public static Sync getInstance() {
        return instance;
    }

    public static boolean isSyncing() {
        return syncing;
    }

    /**
     * Brings the syncing flag in line with the data and attachment engines.
     */
    public static void checkStatus() {
        syncing = SyncManager.isSyncing() || AccountSync.isSyncing();
    }

    /**
     * Holds the most recently armed delayed sync so that startSync can cancel it.
     */
    public Timer timer;

    /**
     * Clears only the flag and both engines; listeners and timerScheduled are left as they are.
     */
    public static void resetState() {
        syncing = false;
        SyncManager.reset();
        AccountSync.reset();
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Any status but begin means the run ended and re-opens scheduling. A null entry found in the
     * snapshot is removed from the real list, and the loop moves on.
     */
    public static void notifyListeners(SyncStatus status, boolean hasInform) {
        if (status != SyncStatus.begin) timerScheduled = false;
        for (SyncListener listener : new ArrayList<>(listeners)) {
            if (listener == null) {
                listeners.remove(listener);
                continue;
            }
            try {
                listener.onSyncStatusChanged(status);
            } catch (ClassCastException e) {

            }
        }
    }

    /**
     * Cancelling the pending timer first means a manual sync is not followed two seconds later by
     * a scheduled one. With simpleMsg true, the early exits below stay silent.
     */
    public void startSync(final Context context, final boolean simpleMsg, final boolean webSync,
                          final boolean syncFile) {
        if (timer != null)
            timer.cancel();

        if (syncing) {
            if (!simpleMsg)
                Toast.makeText(context, context.getString(R.string.syncIn), Toast.LENGTH_SHORT).show();
            return;
        }
        // No network also clears timerScheduled, so a later schedule call can arm a new timer.
        if (!HttpHelper.isNetworkAvailable(context)) {
            if (!simpleMsg)
                Toast.makeText(context, context.getString(R.string.not_connect), Toast.LENGTH_LONG).show();
            timerScheduled = false;
            return;
        }
        if (context == null)
            return;
        // The flag is set before the begin broadcast, so a listener that calls isSyncing during
        // that broadcast sees true.
        syncing = true;

        notifyListeners(SyncStatus.begin, false);

        // webSync adds a server-side account check, which stores the end date and then runs the
        // same data sync.
        if (webSync)
            syncViaWeb(context, simpleMsg, syncFile);
        else
            syncData(context, simpleMsg, syncFile);

    }

    /**
     * Arms at most one sync 2000 ms later. It runs quietly (simpleMsg true), skips the web check,
     * and runs on the UI thread of AThinkThingApp.currentActivity.
     */
    public void scheduleSync(final boolean syncFile) {
        if (timerScheduled) return;
        timerScheduled = true;

        timer = new Timer();
        TimerTask tk = new TimerTask() {
            @Override
            public void run() {
                try {
                    AThinkThingApp.currentActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            Sync.getInstance()
                                    .startSync(AThinkThingApp.currentActivity, true, false, syncFile);
                        }
                    });

                } catch (Exception e) {
                    // Exceptions thrown while handing the task to the activity are only printed.
                    e.printStackTrace();
                }
            }
        };
        timer.schedule(tk, 2000);
    }

    /**
     * Like scheduleSync, but users whose type value is at or below the trial type get nothing.
     * startSync runs on the main thread with the given context.
     */
    public void scheduleSyncIfAllowed(final Context c, final boolean syncFile) {
        if (timerScheduled) return;
        if (ConfigCenter.getUserType().value() <= ConfigCenter.UserType.UserTypeTry.value())
            return;
        timerScheduled = true;

        timer = new Timer();
        TimerTask tk = new TimerTask() {
            @Override
            public void run() {
                try {
                    // The timer fires on its own thread; posting to the main looper keeps
                    // startSync and its toasts on the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            Sync.getInstance()
                                    .startSync(c, true, false, syncFile);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        timer.schedule(tk, 2000);
    }

    /**
     * Returns the value it stored, so a call can sit inside an expression.
     */
    public static boolean setSyncing(boolean val) {
        syncing = val;
        return val;
    }

    public static void broadcastStatus(SyncStatus status, boolean hasInform) {
        notifyListeners(status, hasInform);
    }

    /**
     * Sends the default user name and a client string that carries the sign key. On success it
     * hands over to syncData, so the syncing flag stays true across both requests.
     */
    public final void syncViaWeb(final Context context, final boolean simpleMsg, final boolean syncFile) {
        String userName = ConfigCenter.getDefUser();

        Map<String, String> data = new HashMap<String, String>();
        data.put("em", userName);
        data.put("client", "note android:ver " + ConfigCenter.getSignKey());
        HttpHelper.post(ConfigCenter.getUserSyncVerifyUrl(),
                data, new HttpCallback(context) {
                    @Override
                    public void onFailure(String content) {
                        // A failed verify request ends the whole run as fail, and the data sync
                        // never starts.
                        setSyncing(false);
                        if (!simpleMsg)
                            Toast.makeText(context, context.getString(R.string.web_server_error), Toast.LENGTH_LONG)
                                    .show();
                        Sync.broadcastStatus(SyncStatus.fail, true);
                    }

                    @Override
                    public void onSuccess(String content) {
                        try {
                            // Response: result code, then the user's end date, separated by '&'
                            String[] arr = content.split("&");
                            // -5 and -1 count as a verification failure. -3 shows a server error
                            // and reports a failure. Every other code
                            // proceeds.
                            int result = Integer.valueOf(arr[0]);
                            if (result == -5 || result == -1) {
                                setSyncing(false);
                                if (!simpleMsg)
                                    Toast.makeText(context, context.getString(R.string.UserVerifyError), Toast.LENGTH_LONG)
                                            .show();
                                Sync.broadcastStatus(SyncStatus.fail, true);
                                return;
                            } else if (result == -3) {
                                setSyncing(false);
                                if (!simpleMsg)
                                    Toast.makeText(context, context.getString(R.string.web_server_error), Toast.LENGTH_LONG)
                                            .show();
                                Sync.broadcastStatus(SyncStatus.fail, true);
                                return;
                            }

                            // For a reply such as code 0, arr[1] is saved as the end date before
                            // the data sync. A reply without '&' throws here and is reported
                            // through the catch below.
                            ConfigCenter.setUserEndDate(arr[1]);
                            syncData(context, simpleMsg, syncFile);

                        } catch (Exception ex) {
                            // Parse errors, such as a non-numeric code, end the run as fail, with
                            // the exception message in the toast.
                            ex.printStackTrace();
                            setSyncing(false);
                            if (!simpleMsg)
                                Toast
                                        .makeText(context,
                                                context.getString(R.string.syncFail)
                                                        + ": " + ex.getMessage(), Toast.LENGTH_LONG)
                                        .show();
                            Sync.broadcastStatus(SyncStatus.fail, true);
                        }
                    }
                });
    }

    /**
     * Returns right after handing the work to SyncManager, and results arrive in the callback.
     * Because the callback clears the flag first, a sync that a listener starts is not refused.
     */
    public final void syncData(final Context context, final boolean simpleMsg, final boolean syncFile) {
        Log.d("Sync", "sync syncData: " + Thread.currentThread().getId());
        boolean suc = SyncManager.getInstance().sync(context, new SyncCallback() {
            @Override
            public void onSuccess(SyncResult syncResult) {
                boolean noError = true;
                setSyncing(false);

                // Stays fail for -5 and for unknown codes; only 0, 1 and 5 change it.
                SyncStatus s = SyncStatus.fail;

                switch (syncResult.code) {
                    // -5: user verification failed
                    case -5:
                        noError = false;
                        showVerifyErrorDialog(context);
                        break;
                    case 0:
                        s = SyncStatus.succeedNoDataChange;
                        if (AThinkThingApp.isActive() && !simpleMsg)
                            Toast.makeText(context, context.getString(R.string.syncSuccess), Toast.LENGTH_LONG).show();
                        break;
                    // Codes 1 and 5 both count as a change to the data.
                    case 1:
                    case 5:
                        s = SyncStatus.succeed;
                        if (AThinkThingApp.isActive()) {
                            // An unfinished run shows the in-progress toast even when simpleMsg is
                            // set.
                            if (!syncResult.finished) {
                                Toast.makeText(context, context.getString(R.string.syncDataing), Toast.LENGTH_LONG).show();
                            } else if (!simpleMsg) {
                                Toast.makeText(context, context.getString(R.string.syncSuccess), Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    default:
                        noError = false;
                        if (AThinkThingApp.isActive() && !simpleMsg)
                            Toast.makeText(context, context.getString(R.string.syncFail) + ". " + syncResult.message, Toast.LENGTH_LONG).show();
                        break;
                }

                // Sync times are copied into ConfigCenter only for a finished run without error,
                // so a partial run does not move them forward.
                if (noError && syncResult.finished) {
                    ConfigCenter.setLastSyncTime(SyncManager.getInstance().getLastSyncTime());
                    ConfigCenter.setServerSyncTime(SyncManager.getInstance().getServerSyncTime());
                }

                // The broadcast comes before the attachment sync, so listeners see the data result
                // first and then annexSyncBegin.
                Sync.broadcastStatus(s, syncResult.finished);

                if (noError && syncResult.finished) {
                    if (syncFile) {
                        syncAnnex(context, simpleMsg);
                    }
                }
            }

            @Override
            public void onFailure(SyncResult syncResult) {
                setSyncing(false);
                Log.e("Sync", "syncData: " + syncResult.message);
                // For -5 the verify dialog opens only while the app is active, and it opens
                // regardless of simpleMsg.
                if (syncResult.code == -5) {
                    if (AThinkThingApp.isActive()) {
                        showVerifyErrorDialog(context);
                    }
                } else if (AThinkThingApp.isActive() && !simpleMsg) {
                    Toast.makeText(context,
                            context.getString(R.string.syncFail) + ". " + syncResult.message,
                            Toast.LENGTH_LONG).show();
                }
                Sync.broadcastStatus(SyncStatus.fail, true);
            }
        });
        // False means SyncManager did not take the request. The flag is then copied from the
        // engine, because another run may still be active, and listeners get fail.
        if (!suc) {
            syncing = SyncManager.isSyncing();
            Sync.broadcastStatus(SyncStatus.fail, true);
        }

        if (!suc)
            if (!simpleMsg)
                Toast.makeText(context, context.getString(R.string.syncIn), Toast.LENGTH_SHORT).show();
    }

    public final void syncAnnex(final Context context, final boolean simpleMsg) {
        // Sets the flag again because syncData's callback cleared it before calling here.
        // AccountSync then reports through the callback.
        syncing = true;
        boolean suc = AccountSync.getInstance().sync(context, new SyncCallback() {
            @Override
            public void onSuccess(SyncResult syncResult) {
                setSyncing(false);

                SyncStatus s = SyncStatus.annexSyncFail;
                switch (syncResult.code) {
                    // Code 0 is reported as an attachment failure, not as "no change".
                    case 0:
                        if (AThinkThingApp.isActive() && !simpleMsg)
                            Toast.makeText(context,
                                    context.getString(R.string.syncAnnexFail) + ". " + syncResult.message,
                                    Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                        if (AThinkThingApp.isActive() && !simpleMsg)
                            Toast.makeText(context,
                                    context.getString(R.string.syncAnnexSuccess),
                                    Toast.LENGTH_SHORT).show();
                        s = SyncStatus.annexSyncSucceed;
                        break;
                    default:
                        if (AThinkThingApp.isActive() && !simpleMsg)
                            Toast.makeText(context,
                                    context.getString(R.string.syncAnnexFail) + ". " + syncResult.message,
                                    Toast.LENGTH_LONG).show();
                        break;
                }

                Sync.broadcastStatus(s, true);
            }

            @Override
            public void onFailure(SyncResult syncResult) {
                setSyncing(false);
                if (AThinkThingApp.isActive() && !simpleMsg)
                    Toast.makeText(context,
                            context.getString(R.string.syncAnnexFail) + ". " + syncResult.message,
                            Toast.LENGTH_LONG).show();
                Sync.broadcastStatus(SyncStatus.annexSyncFail, true);
            }
        });
        // When a run starts, listeners get annexSyncBegin, which leaves timerScheduled unchanged.
        // If AccountSync refused the request, the flag follows the engine's own state.
        if (suc) {
            if (AThinkThingApp.isActive() && !simpleMsg)
                Toast.makeText(context, context.getString(R.string.syncAnnex), Toast.LENGTH_SHORT)
                        .show();
            Sync.broadcastStatus(SyncStatus.annexSyncBegin, false);
        } else
            syncing = AccountSync.isSyncing();

    }

    /**
     * Confirm opens the login screen through Tool.openLogin with true; cancel only closes the
     * dialog.
     */
    public final void showVerifyErrorDialog(final Context context) {
        new AlertDialog.Builder(context).setMessage(context.getString(R.string.UserVerifyError))
                .setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new Tool().openLogin(context, true);
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Receives every status broadcast, including begin and annexSyncBegin.
     */
    public interface SyncListener {
        public void onSyncStatusChanged(SyncStatus event);
    }

}
