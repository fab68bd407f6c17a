/*
 * Accumulates SQL WHERE conditions joined by AND, with positional arguments, and returns null for
 * empty parts, as ContentResolver queries accept.
 */
package app.tvg.query;

import app.util.StringUtils;

import java.util.ArrayList;

public class SelectionBuilder {
    public String sortOrder;
    public String selection = "";
    public final ArrayList<String> args = new ArrayList<>();

    public String getSelection() {
        return StringUtils.isEmpty(selection) ? null : selection;
    }

    public void addCondition(String selection) {
        // No parentheses are added, so a condition using OR must bring its own.
        this.selection = StringUtils.isEmpty(this.selection)
                ? selection
                : this.selection + " AND " + selection;
    }

    public String[] getArgs() {
        return args.isEmpty() ? null : args.toArray(new String[args.size()]);
    }
}
