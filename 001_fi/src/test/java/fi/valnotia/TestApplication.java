package fi.valnotia;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * The host that 001's Spring tests run in: it scans fi.valnotia as the web app does.
 */
@SpringBootApplication
@EnableAsync
@EnableScheduling
public class TestApplication {
}
