// Stand-in for the app's hidden string table, which this source does not hold: a plain placeholder
// for each index, never a decoder.
package io.tables;

public final class LookupTable {
    public static String decodeString(int id) {
        return "#" + id;
    }
}
