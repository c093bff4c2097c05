package fi.valnotia;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The host that 003's Spring tests run in: it scans fi.valnotia (001's beans and the task chains).
 */
@SpringBootApplication
public class TaskChainTestApplication {
}
