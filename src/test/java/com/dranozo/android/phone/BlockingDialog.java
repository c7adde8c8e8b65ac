package com.dranozo.android.phone;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;

import java.lang.reflect.Field;

/**
 * Answers a blocking dialog (ConfirmDialogUtil.confirm, RecurRangeDialog.selectDoRange) that an
 * action opens. Those dialogs run a nested Looper.loop() which a message ends by throwing; on a
 * device the exception leaves loop(), but Robolectric's paused main looper takes it for a crash
 * and parks the thread. Here the button's click is posted before the action, and once the looper
 * is parked a helper thread sets it back to paused and wakes it, so loop() returns and the
 * dialog's caller goes on with the answer.
 */
public final class BlockingDialog {

    /**
     * Runs the action, answering the dialog it opens with the button; returns that dialog.
     */
    public static AlertDialog answer(final int button, Runnable action) {
        final AlertDialog[] shown = new AlertDialog[1];
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                shown[0] = (AlertDialog) ShadowDialog.getLatestDialog();
                shown[0].getButton(button).performClick();
            }
        });
        final Object service = get(Shadow.extract(Looper.getMainLooper()), "looperControlService");
        final Thread main = Thread.currentThread();
        Thread rescue = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < 2000; i++) {
                        synchronized (get(service, "lock")) {
                            Field state = service.getClass().getDeclaredField("state");
                            state.setAccessible(true);
                            if (state.get(service).toString().equals("CRASHED")) {
                                state.set(service, valueOf(state.getType(), "PAUSED"));
                                main.interrupt();
                                return;
                            }
                        }
                        Thread.sleep(5);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        rescue.setDaemon(true);
        ShadowPausedLooper.setIgnoreUncaughtExceptions(true);
        rescue.start();
        try {
            action.run();
        } finally {
            ShadowPausedLooper.setIgnoreUncaughtExceptions(false);
            Thread.interrupted();
        }
        return shown[0];
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object valueOf(Class type, String name) {
        return Enum.valueOf(type, name);
    }

    private static Object get(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
