package com.brabevia.kmeditor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Drives the app's blocking dialogs (show, then a nested Looper.loop() on the main thread that the button listener
 * leaves by throwing) in a test class with {@code @LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)}, where the main
 * looper runs on its own thread and the test thread taps as the user does. Robolectric takes the throw out of the
 * nested loop for a crash and parks the main thread (LooperControlService.crashed); answer() then marks the looper
 * running and wakes it, so the code after the dialog goes on as on the phone. Every wait is bounded (5 s).
 */
public final class BlockingDialogs {
    private static CountDownLatch tapDone;

    /** Runs the tap on the main thread without waiting for it; returns the dialog that it opens. */
    public static Dialog open(Runnable tap) throws Exception {
        ShadowDialog.reset();
        CountDownLatch done = tapDone = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                tap.run();
            } finally {
                done.countDown();
            }
        });
        for (int i = 0; i < 250; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing())
                return dialog;
            if (done.await(20, TimeUnit.MILLISECONDS))
                break;
        }
        throw new AssertionError("no dialog opened");
    }

    /** Presses the back key on the dialog and waits until the tap that opened it has ended. */
    public static void back(Dialog dialog) throws Exception {
        answer(dialog, 0);
    }

    /** Types texts into fields (id, text, ...), taps tapId (0: the back key), and waits until the tap that opened the dialog has ended. */
    public static void answer(Dialog dialog, int tapId, Object... typed) throws Exception {
        drive(dialog, () -> {
            for (int i = 0; i < typed.length; i += 2)
                ((TextView) dialog.findViewById((Integer) typed[i])).setText((String) typed[i + 1]);
            if (tapId == 0)
                dialog.onBackPressed();
            else
                dialog.findViewById(tapId).performClick();
        }, false);
        if (tapDone.getCount() > 0)
            throw new AssertionError("the dialog's caller did not go on");
    }

    /** Taps tapId on the dialog and returns the next blocking dialog that the same tap then opens. */
    public static Dialog answerThenNext(Dialog dialog, int tapId) throws Exception {
        Dialog next = drive(dialog, () -> dialog.findViewById(tapId).performClick(), true);
        if (next == null)
            throw new AssertionError("no next dialog opened");
        return next;
    }

    /**
     * Runs the tap on the main thread and waits until the tap that opened the dialog has ended, waking the main
     * looper when the dialog's throw parks it; with untilNext, returns as soon as another dialog shows.
     */
    private static Dialog drive(Dialog dialog, Runnable tap, boolean untilNext) throws Exception {
        Object control = field(ShadowPausedLooper.class, "looperControlService").get(Shadow.extract(Looper.getMainLooper()));
        Field state = field(control.getClass(), "state");
        ShadowPausedLooper.setIgnoreUncaughtExceptions(true);
        try {
            new Handler(Looper.getMainLooper()).post(tap);
            for (int i = 0; i < 250 && tapDone.getCount() > 0; i++) {
                if (String.valueOf(state.get(control)).equals("CRASHED")) {
                    synchronized (field(control.getClass(), "lock").get(control)) {
                        state.set(control, Enum.valueOf((Class) state.getType(), "UNPAUSED"));
                    }
                    shadowOf(Looper.getMainLooper()).idle();
                }
                if (untilNext) {
                    Dialog next = ShadowDialog.getLatestDialog();
                    if (next != dialog && next != null && next.isShowing())
                        return next;
                }
                tapDone.await(20, TimeUnit.MILLISECONDS);
            }
        } finally {
            ShadowPausedLooper.setIgnoreUncaughtExceptions(false);
        }
        return null;
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
