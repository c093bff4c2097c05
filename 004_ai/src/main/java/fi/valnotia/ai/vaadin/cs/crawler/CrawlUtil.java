/*
 * Helpers that take crawled HTML toward Markdown text. A page body is parsed with jsoup and
 * stripped of non-text elements, converted to Markdown with flexmark, given a quoted title and URL
 * header, and cut into overlapping chunks. A regex matches the URLs of one domain.
 */
package fi.valnotia.ai.vaadin.cs.crawler;

import com.vladsch.flexmark.html2md.converter.FlexmarkHtmlConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

public class CrawlUtil {
    private CrawlUtil(){}

    private static final FlexmarkHtmlConverter MARKDOWN_CONVERTER = FlexmarkHtmlConverter.builder().build();

    public static final Set<String> NON_TEXTUAL_TAGS = Set.of(
            "audio", "figure", "footer", "form", "header", "img", "nav", "noscript", "picture", "script", "source", "style", "svg", "meta", "video"
    );

    public static Element extractMainContent(String html) {
        return extractMainContent(html, NON_TEXTUAL_TAGS);
    }

    public static Element extractMainContent(String html, Set<String> nonTextualTags) {
        if (html == null) {
            return null;
        }

        Element body = Jsoup.parse(html).body();
        // Removes every element with a listed tag from the parsed body, its children included.
        nonTextualTags.stream().map(body::getElementsByTag).flatMap(Collection::stream).forEach(Node::remove);

        return body;
    }

    public static String convertToMarkdown(Element content) {
        return MARKDOWN_CONVERTER.convert(content);
    }

    /**
     * The window of chunkMaxSize characters moves forward by chunkMaxSize - overlapBy, which the
     * check keeps at least 1. For 10 characters with size 4 and overlap 1, starts 0, 3, 6 and 9
     * give chunks of 4, 4, 4 and 1 characters; empty text gives no chunks.
     */
    public static List<String> createChunks(String markdownContent, int chunkMaxSize, int overlapBy) {
        if (overlapBy >= chunkMaxSize) {
            throw new IllegalArgumentException("overlapBy must be less than chunkMaxSize");
        }

        List<String> parts = new ArrayList<>();

        for (int start = 0; start < markdownContent.length(); start += chunkMaxSize - overlapBy) {
            int end = Math.min(markdownContent.length(), start + chunkMaxSize);
            parts.add(markdownContent.substring(start, end));
        }
        return parts;
    }

    public static String formatMarkdown(String title, String url, String markdownContent) {
        return """
                ---
                title: "%s"
                url: "%s"
                ---

                %s
                """.formatted(escapeQuoted(title), url, markdownContent);
    }

    private static String escapeQuoted(String value) {
        // Backslashes are escaped before quotes so that the backslashes added for quotes are not
        // doubled.
        return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public static Pattern createDomainMatchPattern(String domain) {
        return Pattern.compile("^https?://(www\\.)?" + Pattern.quote(domain) + "([:/?#].*)?$");
    }
}
