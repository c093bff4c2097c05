/*
 * Base crawler4j crawler that follows only URLs whose full text matches a given regex. It hands
 * each HTML page's parsed data, with its URL, to a subclass; pages parsed as anything else are
 * skipped.
 */
package fi.valnotia.ai.vaadin.cs.crawler;

import edu.uci.ics.crawler4j.crawler.Page;
import edu.uci.ics.crawler4j.crawler.WebCrawler;
import edu.uci.ics.crawler4j.parser.HtmlParseData;
import edu.uci.ics.crawler4j.url.WebURL;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPatternMatchingCrawler extends WebCrawler {
    protected static final Logger LOG = LoggerFactory.getLogger(AbstractPatternMatchingCrawler.class);

    private final Pattern matchPattern;

    public AbstractPatternMatchingCrawler(Pattern matchPattern) {
        this.matchPattern = matchPattern;
    }

    @Override
    public boolean shouldVisit(Page referringPage, WebURL url) {
        return matchPattern.matcher(url.getURL()).matches();
    }

    @Override
    public void visit(final Page page) {
        // Other parse results are logged at debug level and dropped without reaching the subclass.
        if (!(page.getParseData() instanceof HtmlParseData)) {
            LOG.debug("Page {} is not HTML, was {}", page.getWebURL().getURL(), page.getParseData().getClass().getSimpleName());
            return;
        }
        final HtmlParseData htmlParseData = (HtmlParseData) page.getParseData();

        visit(htmlParseData, page.getWebURL());
    }

    protected abstract void visit(final HtmlParseData htmlParseData, WebURL url);

}
