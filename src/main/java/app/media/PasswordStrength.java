package app.media;

/**
 * Rates a password for the sign-up screen's strength marker, from 0 (empty) to 5. Length and each
 * kind of character (lower case, upper case, digits, others) add to the score; a password that
 * holds the user name, or the part of an email before the @, scores 1 at most.
 */
public final class PasswordStrength {

    private PasswordStrength() {
    }

    public static int evaluate(String userName, String password) {
        if (password == null || password.isEmpty()) {
            return 0;
        }
        int score = password.length() >= 10 ? 2 : password.length() >= 6 ? 1 : 0;
        if (!password.equals(password.toUpperCase())) score++;
        if (!password.equals(password.toLowerCase())) score++;
        if (password.matches(".*\\d.*")) score++;
        if (password.matches(".*[^\\p{L}\\d].*")) score++;
        String name = userName == null ? "" : userName.split("@")[0].trim().toLowerCase();
        if (name.length() >= 3 && password.toLowerCase().contains(name)) {
            return 1;
        }
        return Math.max(1, Math.min(5, score));
    }
}
