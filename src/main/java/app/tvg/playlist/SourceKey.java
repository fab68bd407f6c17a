package app.tvg.playlist;

import app.core.factory.Utils;

public class SourceKey {

    public final PlaylistType type;
    public final String name;
    public final int index;

    public SourceKey(PlaylistType type, String name, int index) {
        this.type = type;
        this.name = name;
        this.index = index;
    }

    public SourceKey withIndex(int index) {
        return new SourceKey(type, name, index);
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == this) {
            return true;
        }

        // Type is compared by identity, as enum constants are singletons. Name is compared
        // null-safely.
        if (obj instanceof SourceKey) {
            SourceKey key = (SourceKey) obj;
            return this.type == key.type
                    && this.index == key.index
                    && Utils.equalsNullSafe(this.name, key.name);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, with a null type or name adding 0. Example: ordinal 1,
        // index 2, null name gives (1*31+2)*31 = 1023.
        return ((type != null ? type.ordinal() : 0) * 31
                + index) * 31
                + (name != null ? name.hashCode() : 0);
    }

    @Override
    public String toString() {
        return type.name() + "|" + name + "|" + index;
    }
}
