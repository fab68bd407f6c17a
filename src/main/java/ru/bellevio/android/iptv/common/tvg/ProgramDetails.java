package ru.bellevio.android.iptv.common.tvg;

import app.core.factory.Utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Parcelable programme entry. The category list travels through the parcel as one joined string.
 */
public class ProgramDetails implements Parcelable {

    public final String title;
    public final String subtitle;
    public final String description;
    public final long startTime;
    public final long endTime;
    public final String iconUrl;
    public final List<String> categories;

    public static final Creator<ProgramDetails> CREATOR = new Creator<ProgramDetails>() {
        @Override
        public ProgramDetails createFromParcel(Parcel in) {
            return new ProgramDetails(in);
        }

        @Override
        public ProgramDetails[] newArray(int size) {
            return new ProgramDetails[size];
        }
    };

    /**
     * The read order must match writeToParcel exactly: title, subtitle, description, start, end,
     * icon, categories.
     */
    public ProgramDetails(Parcel in) {
        title = in.readString();
        subtitle = in.readString();
        description = in.readString();
        startTime = in.readLong();
        endTime = in.readLong();
        iconUrl = in.readString();
        // Categories are rebuilt with splitToList from the string that joinWithSeparator wrote. A
        // round trip only holds while these two stay inverse.
        categories = Utils.splitToList(in.readString());
    }

    public ProgramDetails(String title, String subtitle, String description, long startTime, long endTime, String iconUrl, String categories) {
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
        this.startTime = startTime;
        this.endTime = endTime;
        this.iconUrl = iconUrl;
        this.categories = Utils.splitToList(categories);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any new field must be written here and read in the Parcel constructor at the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(description);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeString(iconUrl);
        dest.writeString(Utils.joinWithSeparator(categories));
    }
}
