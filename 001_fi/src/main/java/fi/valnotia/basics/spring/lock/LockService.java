package fi.valnotia.basics.spring.lock;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Named locks shared by every instance using the same database. A lock is a lease: it is held
 * until released or until its validity runs out, so a crashed holder cannot block others forever.
 */
@Service
public class LockService {

    private static final Logger LOG = LoggerFactory.getLogger(LockService.class);

    private static final Duration RETRY_INTERVAL = Duration.ofMillis(200);

    private final TransactionTemplate transactionTemplate;

    @PersistenceContext
    private EntityManager em;

    public LockService(PlatformTransactionManager transactionManager) {
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        this.transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    }

    /**
     * Takes the named lock for at most validity, waiting up to tryFor while another holder has it.
     *
     * @throws LockException when the lock is still held by another after tryFor
     */
    public Lock takeLock(String name, Duration validity, Duration tryFor) throws LockException {
        String owner = UUID.randomUUID().toString();
        long deadline = System.nanoTime() + tryFor.toNanos();
        while (true) {
            if (tryTake(name, owner, validity)) {
                return new Lock(name, owner);
            }
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                throw new LockException("Lock '%s' not obtained within %s".formatted(name, tryFor));
            }
            try {
                Thread.sleep(Math.min(RETRY_INTERVAL.toMillis(), Math.max(1, remaining / 1_000_000)));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new LockException("Interrupted while waiting for lock '%s'".formatted(name));
            }
        }
    }

    /**
     * Inserts the lease, or takes over one that has expired, in one statement.
     */
    private boolean tryTake(String name, String owner, Duration validity) {
        OffsetDateTime now = OffsetDateTime.now();
        Integer updated = transactionTemplate.execute(_ -> em.createNativeQuery("""
                INSERT INTO named_lock (name, owner, expires_at) VALUES (:name, :owner, :expiresAt)
                ON CONFLICT (name) DO UPDATE SET owner = EXCLUDED.owner, expires_at = EXCLUDED.expires_at
                WHERE named_lock.expires_at < :now""")
                .setParameter("name", name)
                .setParameter("owner", owner)
                .setParameter("expiresAt", now.plus(validity))
                .setParameter("now", now)
                .executeUpdate());
        return updated != null && updated > 0;
    }

    private void release(String name, String owner) {
        try {
            transactionTemplate.executeWithoutResult(_ -> em.createNativeQuery("DELETE FROM named_lock WHERE name = :name AND owner = :owner")
                    .setParameter("name", name)
                    .setParameter("owner", owner)
                    .executeUpdate());
        } catch (RuntimeException e) {
            // The lease still runs out by itself.
            LOG.warn("Failed releasing lock {}", name, e);
        }
    }

    /**
     * A held lock; closing releases it.
     */
    public class Lock implements AutoCloseable {

        private final String name;
        private final String owner;

        private Lock(String name, String owner) {
            this.name = name;
            this.owner = owner;
        }

        @Override
        public void close() {
            release(name, owner);
        }
    }
}
