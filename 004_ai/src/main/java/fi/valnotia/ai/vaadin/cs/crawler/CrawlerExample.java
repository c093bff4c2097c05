package fi.valnotia.ai.vaadin.cs.crawler;

import edu.uci.ics.crawler4j.crawler.CrawlConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Example use of the crawler API: crawls one site, saves each page's main content as Markdown,
 * removes the text every page shares (banners, contact lines) and splits the pages into chunks
 * with a front matter of title and URL, one file per chunk.
 * <p>
 * Arguments: seed URL (default http://localhost:8089/site/index.html, the stand-in server's
 * example site), output directory (default ./crawl-output). Only URLs under the seed's folder are
 * followed.
 */
public class CrawlerExample {

    private static final int CHUNK_SIZE = 1000;
    private static final int CHUNK_OVERLAP = 100;

    public static void main(String[] args) throws IOException {
        String seed = args.length > 0 ? args[0] : "http://localhost:8089/site/index.html";
        Path outputDir = Path.of(args.length > 1 ? args[1] : "crawl-output").toAbsolutePath();
        List<Path> chunks = crawlToChunks(seed, outputDir);
        chunks.forEach(System.out::println);
        System.out.printf("%d chunks written under %s%n", chunks.size(), outputDir);
    }

    /**
     * Pages go to outputDir/pages, chunks to outputDir/chunks; returns the chunk files.
     */
    public static List<Path> crawlToChunks(String seed, Path outputDir) throws IOException {
        Path pagesDir = outputDir.resolve("pages");
        Path chunksDir = outputDir.resolve("chunks");
        Files.createDirectories(pagesDir);
        Files.createDirectories(chunksDir);
        Pattern sameFolder = Pattern.compile(Pattern.quote(seed.substring(0, seed.lastIndexOf('/') + 1)) + ".*");

        List<ContentSavingCrawler.SavedPage> pages = new ArrayList<>();
        try (var engine = new AbstractCrawlerEngine<ContentSavingCrawler>() {
            @Override
            protected ContentSavingCrawler createCrawler() {
                return new ContentSavingCrawler(pagesDir, sameFolder);
            }

            @Override
            protected void configure(CrawlConfig config) {
                super.configure(config);
                // A local site needs no politeness delay.
                config.setPolitenessDelay(0);
            }
        }) {
            engine.crawl(seed);
            engine.getCrawlers().forEach(c -> pages.addAll(c.getSavedPages()));
        }

        // Text that at least two page pairs share at their start or end is boilerplate.
        CrawlOutputCleaner.FILE_CLEANER.removeCommonStartAndEnd(pages.stream().map(ContentSavingCrawler.SavedPage::path).toList(), 2, 100);

        List<Path> result = new ArrayList<>();
        for (ContentSavingCrawler.SavedPage page : pages) {
            List<String> parts = CrawlUtil.createChunks(Files.readString(page.path()).strip(), CHUNK_SIZE, CHUNK_OVERLAP);
            for (int i = 0; i < parts.size(); i++) {
                Path chunk = chunksDir.resolve("%s-%d.md".formatted(page.path().getFileName().toString().replace(".md", ""), i + 1));
                Files.writeString(chunk, CrawlUtil.formatMarkdown(page.title(), page.url().getURL(), parts.get(i)));
                result.add(chunk);
            }
        }
        return result;
    }
}
