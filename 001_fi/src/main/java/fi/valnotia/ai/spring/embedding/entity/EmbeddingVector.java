/*
 * Persistent cache row holding one model's vector for one text hash, with the vector kept as a
 * double array rather than packed bytes. The constructor stamps lastAccessed with the current
 * time, and setLastAccessed lets callers refresh it when the row is used again.
 */
package fi.valnotia.ai.spring.embedding.entity;

import fi.valnotia.ai.spring.embedding.EmbeddingApi;
import fi.valnotia.ai.spring.model.Model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

/**
 * A cached embedding vector of one text (by hash) for one model. lastAccessed tells which rows are
 * stale.
 */
@Entity
@Table(name = "embedding_vector")
public class EmbeddingVector {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "model", nullable = false)
  private String model;

  @Column(name = "hash", nullable = false)
  private String hash;

  @Column(name = "vector", nullable = false)
  private double[] vector;

  @Column(name = "last_accessed", nullable = false)
  private OffsetDateTime lastAccessed;

  protected EmbeddingVector() {
  }

  public EmbeddingVector(Model<EmbeddingApi> model, String hash, double[] vector) {
    this.model = model.name();
    this.hash = hash;
    // The array passed in is stored as is, not copied, and getVector returns that same array, so a
    // change made by either side shows in the other.
    this.vector = vector;
    // The offset is taken from the system default zone at construction time.
    this.lastAccessed = OffsetDateTime.now();
  }

  public Long getId() {
    return id;
  }

  public String getModelName() {
    return model;
  }

  public String getHash() {
    return hash;
  }

  public double[] getVector() {
    return vector;
  }

  public OffsetDateTime getLastAccessed() {
    return lastAccessed;
  }

  public void setLastAccessed(OffsetDateTime lastAccessed) {
    this.lastAccessed = lastAccessed;
  }

  @Override
  public String toString() {
    return "EmbeddingVector [id=" + id + ", model=" + model + ", hash=" + hash + ", lastAccessed=" + lastAccessed + "]";
  }
}
