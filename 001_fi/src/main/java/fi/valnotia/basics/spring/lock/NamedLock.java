package fi.valnotia.basics.spring.lock;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

/**
 * A lease on a named lock, held by owner until expires_at. Written by {@link LockService} only.
 */
@Entity
@Table(name = "named_lock")
public class NamedLock {

    @Id
    @Column(name = "name")
    private String name;

    @Column(name = "owner", nullable = false)
    private String owner;

    @Column(name = "expires_at", nullable = false)
    private OffsetDateTime expiresAt;

    protected NamedLock() {
    }
}
