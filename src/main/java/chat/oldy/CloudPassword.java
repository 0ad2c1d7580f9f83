/*
 * Defines the cloud-password rule (5–128 Unicode code points with at least one uppercase letter)
 * and the matching English or Russian hint texts.
 */
package chat.oldy;

/** Cloud-password policy and its user-facing hints. */
final class CloudPassword {
    static boolean valid(String value) {
        // Counts code points rather than chars, so a surrogate pair counts as one character.
        return value != null && value.codePointCount(0, value.length()) >= 5
                && value.codePointCount(0, value.length()) <= 128
                && value.codePoints().anyMatch(Character::isUpperCase);
    }

    static String hint() {
        return I18n.english()
                ? "Cloud password · 5+ characters, one uppercase letter"
                : "Облачный пароль · от 5 символов, с заглавной буквой";
    }

    static String requirement() {
        return I18n.english()
                ? "Use 5–128 characters and at least one uppercase letter."
                : "От 5 до 128 символов и хотя бы одна заглавная буква.";
    }
}
