package fi.valnotia.ai.vaadin.cs.util;

/**
 * Utility class providing various text cleaning and normalization methods.
 */
public class TextCleanupUtils {

    /**
     * Sanitizes a filename by simplifying whitespace variations, replacing invalid characters
     * with underscores, and truncating to a maximum length.
     * 
     * @param filename The original filename to be sanitized.
     * @param maxLen The maximum allowed length for the sanitized filename.
     * @return The sanitized filename.
     */
    public static String sanitizeFilename(String filename, int maxLen) {
        filename = simplifyWhiteSpaceVariations(filename);
        // Every character other than an ASCII letter, digit, dot or hyphen becomes one underscore,
        // for example "é.pdf" becomes "_.pdf".
        filename = filename.replaceAll("[^a-zA-Z0-9.-]", "_"); // Replace invalid characters with underscores
        if (filename.length() > maxLen) {
            // Truncation can cut off the extension: "report.pdf" with maxLen 5 becomes "repor". A
            // negative maxLen throws StringIndexOutOfBoundsException.
            filename = filename.substring(0, maxLen);
        }
        return filename;
    }

    public static String simplifyDoubleQuoteVariations(String text) {
        text = text.replaceAll("”", "\""); // U+201D → ASCII
        text = text.replaceAll("“", "\""); // U+201C → ASCII
        text = text.replaceAll("‟", "\""); // U+201F → ASCII (sometimes appears inverted)
        text = text.replaceAll("«", "\""); // U+00AB → ASCII
        text = text.replaceAll("»", "\""); // U+00BB → ASCII
        return text;
    }

    /**
     * Zero-width characters are replaced with a visible space, not removed, so the text length
     * does not change.
     */
    public static String simplifyWhiteSpaceVariations(String text) {
        text = text.replaceAll("\u00A0", " ");  // non-breaking space
        text = text.replaceAll("\u2009", " ");  // thin space
        text = text.replaceAll("\u200B", " ");  // zero-width space
        text = text.replaceAll("\u200C", " ");  // zero-width non-joiner
        text = text.replaceAll("\u200D", " ");  // zero-width joiner
        text = text.replaceAll("\u3000", " ");  // ideographic space
        text = text.replaceAll("\u2002", " ");  // en space
        text = text.replaceAll("\u2003", " ");  // em space
        text = text.replaceAll("\u200A", " ");  // hair space
        text = text.replaceAll("\u200B", " ");  // zero-width space (again)
        return text;
    }
}
