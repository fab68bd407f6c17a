/*
 * Immutable value key made of playlist type, template and day count, usable in hash maps since
 * equals and hashCode use the same three fields.
 */
package app.tvg.playlist;

import app.core.factory.Utils;

public class SourceKey {

    public final PlaylistType type;
    public final String template;
    public final int days;

    public SourceKey(PlaylistType type, String template, int days) {
        this.type = type;
        this.template = template;
        this.days = days;
    }

    /**
     * Returns a copy differing only in days; this instance is unchanged.
     */
    public SourceKey withDays(int days) {
        return new SourceKey(type, template, days);
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == this) {
            return true;
        }

        if (obj instanceof SourceKey) {
            SourceKey key = (SourceKey) obj;
            // Types compare by identity, as enum constants are singletons; the template may be
            // null on both sides.
            return this.type == key.type
                    && this.days == key.days
                    && Utils.equalsNullSafe(this.template, key.template);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, with a null type or template adding 0. Example: ordinal 1,
        // days 2, null template gives (1*31+2)*31 = 1023.
        return ((type != null ? type.ordinal() : 0) * 31
                + days) * 31
                + (template != null ? template.hashCode() : 0);
    }

    @Override
    public String toString() {
        // Example: DEFAULT, a null template and 2 days give DEFAULT|null|2; a null type throws
        // here.
        return type.name() + "|" + template + "|" + days;
    }
}
