/*
 * Crawls a site served on localhost port 8089 into a temporary directory and checks the Markdown
 * chunk files the crawl returns.
 */
package fi.valnotia.ai.vaadin.cs.crawler;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The example crawls the stand-in server's site into Markdown chunks with a front matter.
 */
class CrawlerExampleTest {

    @Test
    void crawlsTheSiteIntoMarkdownChunks(@TempDir Path dir) throws IOException {
        List<Path> chunks = CrawlerExample.crawlToChunks("http://localhost:8089/site/index.html", dir);

        // Every chunk must exist under the chunks folder, and at least one must carry the bread
        // page's URL in its front matter along with that page's text.
        assertThat(chunks).isNotEmpty().allSatisfy(c -> assertThat(c).exists().startsWith(dir.resolve("chunks")))
                .anySatisfy(c -> assertThat(c).content().contains("url: \"http://localhost:8089/site/bread.html\"", "Cardamom bun"));
    }
}
