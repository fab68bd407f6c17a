/*
 * Runs PlayerTasks for one controller on a background looper. Each task is wrapped in a Runnable
 * and sent as a message whose what is the PlayerMessage ordinal. Sending a task therefore first
 * removes any pending message of the same kind. postTaskNow uses a separate what value, so its
 * tasks are never replaced. cancelAll drops the background kinds and those immediate tasks.
 */
package app.core.playback;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class PlayerHandler {

    /**
     * One past the number of messages, so it never equals an ordinal.
     */
    public static final int EXTRA_MESSAGE_WHAT = PlayerMessage.values().length + 1;

    public final PlaybackController controller;
    public final Handler handler;

    public PlayerHandler(PlaybackController controller, Looper backgroundLooper) {
        this.controller = controller;
        this.handler = new Handler(backgroundLooper, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                ((Runnable) msg.obj).run();
                return true;
            }
        });
    }

    public void cancelMessage(PlayerMessage message) {
        handler.removeMessages(message.ordinal());
    }

    public void cancelAll() {
        handler.removeMessages(EXTRA_MESSAGE_WHAT);

        // Messages whose background flag is false, the activity lifecycle ones, are left queued.
        for (var m : PlayerMessage.values()) {
            if (m.background) {
                handler.removeMessages(m.ordinal());
            }
        }
    }

    public void postTask(PlayerMessage message, PlayerTask task) {
        handler.removeMessages(message.ordinal());

        // On the looper's own thread the task runs inline, right after any queued task of the same
        // kind is removed.
        if (Looper.myLooper() == handler.getLooper()) {
            task.run(controller);
            return;
        }
        handler.sendMessage(handler.obtainMessage(message.ordinal(), new Runnable() {
            @Override
            public void run() {
                task.run(controller);
            }
        }));
    }

    public void postTaskDelayed(PlayerMessage message, PlayerTask task, long delayMillis) {
        handler.removeMessages(message.ordinal());
        // Always queued, even on the looper thread, so the delay applies.
        handler.sendMessageDelayed(handler.obtainMessage(message.ordinal(), new Runnable() {
            @Override
            public void run() {
                task.run(controller);
            }
        }), delayMillis);
    }

    public void postTaskNow(PlayerTask task) {
        // Runs inline on the looper thread. Otherwise it is queued without removing anything.
        if (Looper.myLooper() == handler.getLooper()) {
            task.run(controller);
            return;
        }
        handler.sendMessage(handler.obtainMessage(EXTRA_MESSAGE_WHAT, new Runnable() {
            @Override
            public void run() {
                task.run(controller);
            }
        }));
    }
}
