/*
 * A HashMap from String to String whose only addition is a constructor that takes the initial
 * capacity.
 */
package app.names;

import java.util.HashMap;

public class NameMap extends HashMap<String, String> {
    public NameMap(int capacity) {
        super(capacity);
    }
}
