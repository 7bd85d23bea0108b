/*
 * Joins three texts in order, or a text followed by a number's decimal digits.
 */
package unnamed;

public final class Texts {

    private Texts() {}

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    public static String concatInt(String text, int number) {
        return text + number;
    }
}
