package fi.valnotia.ai.vaadin.cs.crawler;

import edu.uci.ics.crawler4j.parser.HtmlParseData;
import edu.uci.ics.crawler4j.url.WebURL;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.jsoup.nodes.Element;

/**
 * Writes the main content of each matching HTML page as markdown under outputDir and records it in
 * savedPages.
 */
public class ContentSavingCrawler extends AbstractPatternMatchingCrawler {

    protected final List<SavedPage> savedPages = new ArrayList<>();
    protected final Path outputDir;
    protected final boolean keepPaths;
    private boolean writeFailed;

    /**
     * Constructs a ContentSavingCrawler with the directory where the markdown files will be saved,
     * the pattern to match the URLs and whether to keep the paths of the URLs when saving.
     * 
     * @param outputDir The directory where the markdown files will be saved
     * @param matchPattern The pattern to match the URLs
     * @param keepPaths Whether to keep the path of the URL when saving the file
     */
    public ContentSavingCrawler(final Path outputDir, final Pattern matchPattern, final boolean keepPaths) {
        super(matchPattern);
        this.outputDir = outputDir;
        this.keepPaths = keepPaths;
    }

    /**
     * Constructs a ContentSavingCrawler with the directory where the markdown files will be saved and
     * the pattern to match the URLs. The paths of the URLs will not be kept when saving.
     *
     * @param outputDir The directory where the markdown files will be saved
     * @param matchPattern The pattern to match the URLs
     */
    public ContentSavingCrawler(final Path outputDir, final Pattern matchPattern) {
        this(outputDir, matchPattern, false);
    }

    @Override
    protected void visit(final HtmlParseData htmlParseData, final WebURL url) {
        Element content = extractBody(htmlParseData);
        // A page without extractable content is skipped and not recorded.
        if (content == null) {
            LOG.warn("No body found in page: {}", url);
            return;
        }

        String path = getOutputPath(url);
        // normalize() collapses ".." segments, so the prefix check in writeFile sees the final
        // location.
        final Path parsedOutputPath = outputDir.resolve(path).normalize();

        final String markdown = parseBody(content);
        writeFailed = false;
        writeFile(parsedOutputPath, markdown);

        // writeFile only logs when it skips or fails, so a page whose file was not written is not
        // recorded.
        if (writeFailed) {
            return;
        }
        savedPages.add(new SavedPage(url, htmlParseData.getTitle(), parsedOutputPath));
        LOG.debug("Crawled page: {}", url);
    }

    protected Element extractBody(final HtmlParseData htmlParseData) {
        return CrawlUtil.extractMainContent(htmlParseData.getHtml());
    }

    protected String parseBody(final Element body) {
        return CrawlUtil.convertToMarkdown(body);
    }

    public List<SavedPage> getSavedPages() {
        return savedPages;
    }

    protected String getOutputPath(final WebURL url) {
        if (!keepPaths) {
            // Each visit gets a new random name, so the same URL visited twice gives two files.
            return UUID.randomUUID().toString() + ".md";
        }
        // Use the path from the URL to determine the output file path
        String path = url.getPath();
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        // For example, "/" gives "index.md" and "/docs/" gives "docs/index.md". "/docs/a.html" is
        // kept as-is, so it is written without a .md name, while "/about" gives "about/index.md".
        // A dotted top-level name such as "/file.pdf" has no slash, so it becomes
        // "file.pdf/index.md".
        if (path.isEmpty() || path.endsWith("/")) {
            path = path + "index.md";
        } else if (path.contains("/") && path.lastIndexOf('.') >= path.lastIndexOf('/')) {
            // File already has an extension, use as-is
        } else {
            // Append /index.md for directory-like paths
            path = path + "/index.md";
        }
        return path;
    }

    protected void writeFile(final Path outputPath, final String content) {
        // This relies on the normalized path from visit to reject targets outside outputDir.
        if (!outputPath.toAbsolutePath().startsWith(outputDir.toAbsolutePath())) {
            LOG.warn("Skipping writing file outside of output directory: {}", outputPath);
            writeFailed = true;
            return;
        }
        // write content to outputPath
        try {
            Files.createDirectories(outputPath.getParent());
            // Overwrites an existing file, so two URLs that map to the same path keep only the
            // last page.
            Files.writeString(outputPath, content);
        } catch (IOException e) {
            // The error is logged and not rethrown, so the crawl goes on.
            LOG.error("Failed to write file: {}", outputPath, e);
            writeFailed = true;
        }
    }

    public record SavedPage(WebURL url, String title, Path path) {}

}
