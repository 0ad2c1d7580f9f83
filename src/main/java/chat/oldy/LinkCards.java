package chat.oldy;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Links inside message texts: the profile's "Ссылки" tab and the saved links of the personal hub. */
final class LinkCards {
    /** An http(s) address runs up to whitespace, quotes or angle brackets. */
    static final Pattern LINK = Pattern.compile("(?i)\\bhttps?://[^\\s<>\"«»]+");

    /**
     * The first http(s) link of the text, or "" when there is none. Closing punctuation that ends
     * the sentence is not part of the link: "см. https://a.example/x)." gives "https://a.example/x".
     */
    static String first(String text) {
        if (text == null) return "";
        Matcher matcher = LINK.matcher(text);
        if (!matcher.find()) return "";
        String link = matcher.group();
        while (!link.isEmpty() && ".,;:!?)]}'".indexOf(link.charAt(link.length() - 1)) >= 0)
            link = link.substring(0, link.length() - 1);
        // A bare scheme such as "https://" is no link.
        return link.matches("(?i)https?://") ? "" : link;
    }
}
