package fi.valnotia.basics.spring.lock;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import fi.valnotia.TestApplication;

import java.time.Duration;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = TestApplication.class)
class LockServiceTest {

    @Autowired
    LockService lockService;

    @Test
    void heldLockMakesOthersWaitAndFailUntilReleased() throws Exception {
        String name = "LockServiceTest." + UUID.randomUUID();

        try (var held = lockService.takeLock(name, Duration.ofMinutes(1), Duration.ZERO)) {
            long start = System.nanoTime();
            assertThatThrownBy(() -> lockService.takeLock(name, Duration.ofMinutes(1), Duration.ofMillis(500)))
                    .isInstanceOf(LockException.class);
            assertThat(Duration.ofNanos(System.nanoTime() - start)).isGreaterThanOrEqualTo(Duration.ofMillis(500));
        }

        try (var again = lockService.takeLock(name, Duration.ofMinutes(1), Duration.ZERO)) {
            assertThat(again).isNotNull();
        }
    }

    @Test
    void expiredLeaseCanBeTakenOver() throws Exception {
        String name = "LockServiceTest." + UUID.randomUUID();

        var abandoned = lockService.takeLock(name, Duration.ofMillis(200), Duration.ZERO);

        try (var taken = lockService.takeLock(name, Duration.ofMinutes(1), Duration.ofSeconds(5))) {
            // The old holder's release does not free the new holder's lease.
            abandoned.close();
            assertThatThrownBy(() -> lockService.takeLock(name, Duration.ofMinutes(1), Duration.ZERO))
                    .isInstanceOf(LockException.class);
        }
    }
}
