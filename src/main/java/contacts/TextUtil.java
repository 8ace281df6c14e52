package contacts;

public class TextUtil {
    // First letters of the first two words, upper-cased.
    public static String initials(String text) {
        // Collapsing runs of whitespace first keeps split from yielding empty words; blank input
        // still splits to one empty string.
        String[] parts = text.trim()
                .replaceAll("\\s+", " ")
                .split(" ");

        // Blank or all-whitespace input returns an empty string before charAt can be reached.
        if (parts.length == 0 || parts[0].isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        builder.append(parts[0].charAt(0));
        if (parts.length > 1 && parts[1].length() > 0) {
            builder.append(parts[1].charAt(0));
        }

        return builder.toString().toUpperCase();
    }

    // Picks a value by index, wrapping around the array.
    public static int getCyclic(int[] values, int index) {
        // A negative index keeps its sign under %, so getCyclic on index -1 throws; an empty array
        // divides by zero.
        return values[index % values.length];
    }
}
