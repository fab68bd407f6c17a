/*
 * Mutable playback settings: decoder for local and cast playback, aspect ratio, scale and selected
 * tracks. Both enums carry integer codes that PlaybackRequest stores in intent bundles and reads
 * back through fromCode.
 */
package app.playback.model;

import app.core.StringIds;

public class VideoOptions {

    public Codec codec;
    public Codec chromecastCodec;
    public AspectRatio aspectRatio;
    /**
     * Tracks default to -1 and scale to 100 when read from an intent without them.
     */
    public int audioTrack;
    public int subtitlesTrack;
    public int scale;

    public VideoOptions(Codec codec, Codec chromecastCodec, AspectRatio aspectRatio, int scale,
                        int audioTrack, int subtitlesTrack) {
        this.codec = codec;
        this.chromecastCodec = chromecastCodec;
        this.aspectRatio = aspectRatio;
        this.scale = scale;
        this.audioTrack = audioTrack;
        this.subtitlesTrack = subtitlesTrack;
    }

    public Codec pickCodec(boolean isCast) {
        return isCast ? chromecastCodec : codec;
    }

    public enum Codec {
        AUTO(0),
        HARDWARE(1),
        HARDWARE_PLUS(2),
        SOFTWARE(3);

        public int code;

        Codec(int code) {
            this.code = code;
        }

        /**
         * A linear search over the constants; a code matching none, such as 7, returns null, so
         * callers can receive a null codec.
         */
        public static Codec fromCode(int code) {
            for (int i = 0; i < Codec.values().length; i++) {
                if (Codec.values()[i].code == code)
                    return Codec.values()[i];
            }
            return null;
        }
    }

    public enum AspectRatio {
        BEST_FIT(0, StringIds.aspect_ratio_best_fit),
        SURFACE_16_9(1, StringIds.aspect_ratio_16_9),
        SURFACE_4_3(2, StringIds.aspect_ratio_4_3),
        CROP(3, StringIds.aspect_ratio_crop);

        public int code;
        public int labelResId;

        AspectRatio(int code, int labelResId) {
            this.code = code;
            this.labelResId = labelResId;
        }

        /**
         * Same lookup as Codec.fromCode; an unknown code returns null.
         */
        public static AspectRatio fromCode(int code) {
            for (int i = 0; i < AspectRatio.values().length; i++) {
                if (AspectRatio.values()[i].code == code)
                    return AspectRatio.values()[i];
            }

            return null;
        }
    }
}
