package fi.valnotia.ai.vaadin.cs.crawler;

import edu.uci.ics.crawler4j.crawler.CrawlConfig;
import edu.uci.ics.crawler4j.crawler.CrawlController;
import edu.uci.ics.crawler4j.crawler.WebCrawler;
import edu.uci.ics.crawler4j.fetcher.PageFetcher;
import edu.uci.ics.crawler4j.robotstxt.RobotstxtConfig;
import edu.uci.ics.crawler4j.robotstxt.RobotstxtServer;

import fi.valnotia.utils.TemporaryDirectory;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a crawler4j crawl and keeps each crawler it creates so their results can be read
 * afterwards. It owns a temporary directory used as crawl storage, which close() releases.
 */
public abstract class AbstractCrawlerEngine<T extends WebCrawler> implements Closeable {

    protected TemporaryDirectory tempDir;

    /**
     * This list is never cleared, so a second crawl adds its crawlers to those of the first.
     */
    protected List<T> crawlers = new ArrayList<>();

    protected AbstractCrawlerEngine() throws IOException {
        // Created here so that configure(CrawlConfig) can point crawl storage at it.
        tempDir = new TemporaryDirectory(this.getClass().getSimpleName());
    }

    @Override
    public void close() throws IOException {
        tempDir.close();
    }

    public void crawl(final String seedSite) {
        // A null seed throws NullPointerException from List.of.
        crawl(List.of(seedSite));
    }

    public void crawl(final String... seedSites) {
        crawl(List.of(seedSites));
    }

    public void crawl(final List<String> seedSites) {

        try {
            final CrawlController controller = createCrawlController();
            // Add seed URLs
            seedSites.forEach(controller::addSeed);
            // Start the crawl with the desired number of threads
            controller.start(this::createCrawlerAndAddToList, getNumberOfCrawlers());
        } catch (final Exception e) {
            // Checked exceptions from controller setup or start reach callers as RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<T> getCrawlers() {
        return crawlers;
    }

    protected abstract T createCrawler();

    /**
     * Overrides should call super, or the crawl storage folder is not set to tempDir.
     */
    protected void configure(final CrawlConfig config) {
        config.setCrawlStorageFolder(tempDir.getPath().toAbsolutePath().toString());
        config.setCookiePolicy("ignoreCookies");
        config.setMaxDepthOfCrawling(-1); // no limit
        config.setPolitenessDelay(1000); // Be polite: Wait a bit between requests to avoid overloading servers
        config.setThreadMonitoringDelaySeconds(1); // The Duration to check the status of crawling threads
        config.setThreadShutdownDelaySeconds(1); // Duration to wait before termination idle crawling threads.
        config.setCleanupDelaySeconds(1); // Duration to wait before cleaning (deleting) the frontier folder
        config.setMaxDownloadSize(10 * 1024 * 1024); // 10 MB
        config.setMaxPagesToFetch(-1); // no limit
    }

    /**
     * Empty hook for subclasses.
     */
    protected void configure(final PageFetcher pageFetcher) {
    }

    protected void configure(final RobotstxtConfig robotstxtConfig) {
        robotstxtConfig.setUserAgentName("Mylly.AI");
        robotstxtConfig.setIgnoreUADiscrimination(true);
    }

    protected int getNumberOfCrawlers() {
        // The controller starts this many crawlers, and each one comes from createCrawler.
        return 1; // Number of threads for the crawler
    }

    /**
     * Configures the CrawlController with options like politeness and robots.txt compliance.
     */
    protected CrawlController createCrawlController() throws Exception {
        // Configuration
        CrawlConfig config = new CrawlConfig();
        // configure(config) runs before the fetcher and controller are built from this config.
        configure(config);
        // Robots.txt compliance
        final PageFetcher pageFetcher = new PageFetcher(config);
        configure(pageFetcher);
        final RobotstxtConfig robotstxtConfig = new RobotstxtConfig();
        configure(robotstxtConfig);
        RobotstxtServer robotstxtServer = new RobotstxtServer(robotstxtConfig, pageFetcher);

        // Initialize the CrawlController with the config and other components
        return new CrawlController(config, pageFetcher, robotstxtServer);
    }

    /**
     * The factory handed to the controller also records each crawler so that getCrawlers can
     * return it.
     */
    private T createCrawlerAndAddToList() {
        final T crawler = createCrawler();
        crawlers.add(crawler);
        return crawler;
    }
}
