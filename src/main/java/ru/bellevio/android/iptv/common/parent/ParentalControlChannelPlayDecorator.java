/*
 * Guards channel playback with a PIN check by wrapping another PlayerHost and forwarding each
 * other call to it unchanged. Only play differs: a request flagged for parental control is not
 * passed on, and a PIN dialog is shown instead. The dialog gets a parcelable ChannelViewListener
 * that holds the command packed into an Intent. Once the PIN is accepted, the listener extends the
 * long lock, rebuilds the command and plays it on the host it is handed.
 */
package ru.bellevio.android.iptv.common.parent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.core.PlayerHost;
import e.a.a.a.a.dialogs.DialogHelper;
import e.a.a.a.a.parentalcontrol.LockTimer;
import e.a.a.a.a.parentalcontrol.PinCodeDialogFragment;
import app.playback.model.PlayCommand;

import java.util.List;

public class ParentalControlChannelPlayDecorator implements PlayerHost {

    private final PlayerHost delegate;

    public ParentalControlChannelPlayDecorator(@NonNull PlayerHost delegate) {
        this.delegate = delegate;
    }

    @Override
    @NonNull
    public DialogHelper getDialogHelper() {
        return delegate.getDialogHelper();
    }

    @Override
    public void play(@NonNull PlayCommand command) {
        // Flagged commands never reach the delegate from here, so playback can resume only through
        // ChannelViewListener.onPinAccepted.
        if (command.request.parentalControl) {
            ChannelViewListener listener = new ChannelViewListener(command);
            // The dialog is shown through getDialogHelper, which is the delegate's helper.
            getDialogHelper().show(PinCodeDialogFragment.newInstance(listener, false));
        } else {
            delegate.play(command);
        }
    }

    @Override
    public boolean canChangeChannelIcon() {
        return delegate.canChangeChannelIcon();
    }

    @Override
    public boolean hasChannelContextMenu() {
        return delegate.hasChannelContextMenu();
    }

    @Override
    public long getCurrentSourceId() {
        return delegate.getCurrentSourceId();
    }

    @Override
    public void changeChannelIcon(@Nullable String channelName) {
        delegate.changeChannelIcon(channelName);
    }

    @Override
    public void onLogoLoaded(@Nullable String logoUrl) {
        delegate.onLogoLoaded(logoUrl);
    }

    @Override
    public void onPlayStarted() {
        delegate.onPlayStarted();
    }

    @Override
    public void toggleParentalControl(@NonNull List<Integer> positions) {
        delegate.toggleParentalControl(positions);
    }

    @Override
    public void showSchedule(long channelId, int channelNumber, @Nullable String channelName) {
        delegate.showSchedule(channelId, channelNumber, channelName);
    }

    public static class ChannelViewListener implements PinCodeHelper.PinCodeDialogListener<PlayerHost> {
        /**
         * The command is kept in Intent form so that it can be written to a Parcel and later
         * rebuilt with PlayCommand.fromIntent.
         */
        private final Intent intent;

        public ChannelViewListener(PlayCommand command) {
            intent = new Intent();
            command.request.writeToIntent(intent); // saves request into the intent
            intent.setData(command.uri);
            intent.putExtra("startPosition", command.startPosition);
        }

        @Override
        public void onPinAccepted(PlayerHost playerHost, Context context) {
            // The lock is extended before the command is rebuilt, so it is extended even when
            // rebuilding yields nothing.
            LockTimer.getLongLockInstance(context).extendLock();
            PlayCommand command = PlayCommand.fromIntent(intent, context);
            // If fromIntent returns null, nothing is played and onPlayStarted is not called.
            if(command != null) {
                playerHost.play(command);
                playerHost.onPlayStarted();
            }
        }

        @Override
        public void onPinDismissed(PlayerHost playerHost) {
            // do nothing
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel parcel, int i) {
            // The bundle is written before the URI string, and the parcel constructor must read
            // them back in that same order.
            parcel.writeBundle(intent.getExtras());
            parcel.writeString(intent.getData().toString());
        }

        public static final Creator<ChannelViewListener> CREATOR = new Creator<ChannelViewListener>() {
            @Override
            public ChannelViewListener createFromParcel(Parcel source) {
                return new ChannelViewListener(source);
            }

            @Override
            public ChannelViewListener[] newArray(int size) {
                return new ChannelViewListener[size];
            }
        };

        /**
         * Only the extras and the data URI are restored. Anything else set on the original Intent
         * does not survive the parcel round trip.
         */
        private ChannelViewListener(Parcel parcel) {
            Intent intent = new Intent();
            intent.putExtras(parcel.readBundle());
            intent.setData(Uri.parse(parcel.readString()));
            this.intent = intent;
        }

    }
}
