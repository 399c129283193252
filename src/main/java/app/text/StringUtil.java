/*
 * Static helpers that join strings, numbers and a Fragment's string form, either by `+`
 * concatenation or through StringBuilder, plus one float scale-and-offset calculation; no state is
 * kept between calls.
 */
package app.text;

import androidx.fragment.app.Fragment;

/**
 * Helpers for building strings by concatenation.
 */
public class StringUtil {

    /**
     * Subtracts offset, multiplies by scale, then adds preScale; e.g. value 10, offset 2, scale 3,
     * preScale 1 gives 1 + 8*3 = 25.
     */
    public static float scaleAndOffset(float value, float offset, float scale, float preScale) {
        return preScale + ((value-offset)*scale);
    }

    public static String appendInt(String toConcat, int value) {
        return toConcat + value;
    }

    public static String appendLong(String toConcat, long value) {
        return toConcat + value;
    }

    /**
     * The Fragment is appended through its string conversion, which gives "null" for a null
     * reference.
     */
    public static String concatWithFragment(String firstPart, Fragment fragment, String lastPart) {
        return firstPart + fragment + lastPart;
    }

    public static String concat(String firstPart, String secondPart) {
        return firstPart + secondPart;
    }

    public static String concat3(String firstPart, String secondPart, String thirdPart) {
        return firstPart + secondPart + thirdPart;
    }

    /**
     * Mutates the passed builder: both strings stay appended after return, and the result also
     * includes whatever the builder held before.
     */
    public static String appendBoth(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }

    public static StringBuilder newBuilder(String str) {
        return new StringBuilder().append(str);
    }

    /**
     * The int is appended in decimal between the two strings, e.g. ("a", 7, "b") builds "a7b".
     */
    public static StringBuilder newBuilderWithInt(String firstPart, int value, String thirdString) {
        return new StringBuilder().append(firstPart).append(value).append(thirdString);
    }

    public static StringBuilder newBuilderConcat(String firstPart, String secondPart) {
        return new StringBuilder().append(firstPart).append(secondPart);
    }
}
