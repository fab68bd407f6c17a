/*
 * Stand-in for LibVLC (org.videolan.libvlc), written for running the app under Robolectric; it is
 * not the real renderer. Only the members the app calls are here.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;

/**
 * A dialog raised by a player (an error, or a question such as an insecure site), shown through
 * the Callbacks set on its LibVLC, on the main thread.
 */
public abstract class Dialog {

    public interface Callbacks {
        void onDisplay(ErrorMessage dialog);

        void onDisplay(LoginDialog dialog);

        void onDisplay(QuestionDialog dialog);

        void onDisplay(ProgressDialog dialog);

        void onCanceled(Dialog dialog);

        void onProgressUpdate(ProgressDialog dialog);
    }

    public static class ErrorMessage extends Dialog {
        ErrorMessage(String title, String text) {
            super(title, text);
        }
    }

    public static class LoginDialog extends Dialog {
        LoginDialog(String title, String text) {
            super(title, text);
        }
    }

    public static class QuestionDialog extends Dialog {
        QuestionDialog(String title, String text) {
            super(title, text);
        }
    }

    public static class ProgressDialog extends Dialog {
        ProgressDialog(String title, String text) {
            super(title, text);
        }
    }

    private final String title;
    private final String text;

    Dialog(String title, String text) {
        this.title = title;
        this.text = text;
    }

    public static void setCallbacks(LibVLC libVLC, Callbacks callbacks) {
        libVLC.dialogCallbacks = callbacks;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    /** Whatever the app shows this dialog with; the app sets none, so always null. */
    public Object getContext() {
        return null;
    }

    /** The stand-in shows nothing itself, so there is nothing to close. */
    public void dismiss() {
    }

    /** Hands the dialog to libVLC's callbacks on the main thread; none set, none shown. */
    static void display(final LibVLC libVLC, final Dialog dialog) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final Callbacks callbacks = libVLC.dialogCallbacks;
                if (callbacks == null) {
                    return;
                }
                if (dialog instanceof ErrorMessage) {
                    callbacks.onDisplay((ErrorMessage) dialog);
                } else if (dialog instanceof QuestionDialog) {
                    callbacks.onDisplay((QuestionDialog) dialog);
                }
            }
        });
    }
}
