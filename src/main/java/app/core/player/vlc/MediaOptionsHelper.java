package app.core.player.vlc;

import android.content.Context;

import org.videolan.libvlc.Media;

import app.playback.model.VideoOptions;

/**
 * Sets the decoder options of one media.
 */
public class MediaOptionsHelper {

    /**
     * HARDWARE_PLUS decodes with the device's codecs, falling back to software ones; any other
     * codec decodes in software.
     *
     * @return whether hardware decoding is on
     */
    public static boolean applyOptions(Context context, Media media, VideoOptions.Codec codec) {
        boolean hardware = codec == VideoOptions.Codec.HARDWARE_PLUS;
        media.addOption(hardware ? ":codec=mediacodec_ndk,mediacodec_jni,all" : ":codec=avcodec,all");
        return hardware;
    }
}
