/*
 * Persistent row for one embedded text of a data set, holding its identifier, type, source, model
 * name, text, hash and vector. The constructor packs the double vector into bytes with
 * convertDoubleArrayToByteArray, and convertByteArrayToDoubleArray turns stored bytes back into
 * doubles, so the two static helpers must stay exact inverses of each other.
 */
package fi.valnotia.ai.spring.embedding.entity;

import fi.valnotia.ai.spring.embedding.EmbeddingApi;
import fi.valnotia.ai.spring.model.Model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.nio.ByteBuffer;
import java.time.ZonedDateTime;

/**
 * One embedded text of a data set (type), stored with its vector for similarity search. The
 * vector is stored as bytes, eight per value.
 */
@Entity
@Table(name = "embedding")
public class Embedding {

  public enum Source {
    AMAZON,
    OPEN_AI
  }

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "data_identifier", nullable = false)
  private String dataIdentifier;

  @Column(name = "type", nullable = false)
  private String type;

  @Column(name = "source", nullable = false, length = 32)
  @Enumerated(EnumType.STRING)
  private Source source;

  @Column(name = "model", nullable = false)
  private String model;

  @Column(name = "data", nullable = false, columnDefinition = "text")
  private String data;

  @Column(name = "hash", nullable = false)
  private String hash;

  @Column(name = "vector", nullable = false)
  private byte[] vector;

  @Column(name = "creation_time", nullable = false)
  private ZonedDateTime creationTime;

  protected Embedding() {
  }

  public Embedding(String dataIdentifier, String type, Source source, Model<EmbeddingApi> model, String text,
      String hash, double[] vector) {
    this.dataIdentifier = dataIdentifier;
    this.type = type;
    this.source = source;
    // Only the model's name string is kept; the row holds no reference to the Model object.
    this.model = model.name();
    this.data = text;
    this.hash = hash;
    this.vector = convertDoubleArrayToByteArray(vector);
    // The creation time comes from the system clock and default zone when the object is built, not
    // when it is saved.
    this.creationTime = ZonedDateTime.now();
  }

  /**
   * The embedded text.
   */
  public String getData() {
    return data;
  }

  public static byte[] convertDoubleArrayToByteArray(double[] values) {
    // Values are written in big-endian order, ByteBuffer's default, eight bytes each: three values
    // give a 24-byte array. A null array throws NullPointerException.
    ByteBuffer buffer = ByteBuffer.allocate(values.length * Double.BYTES);
    buffer.asDoubleBuffer().put(values);
    return buffer.array();
  }

  public static double[] convertByteArrayToDoubleArray(byte[] bytes) {
    // The division floors, so trailing bytes that do not fill a whole double are ignored: 20 bytes
    // give two values.
    double[] values = new double[bytes.length / Double.BYTES];
    ByteBuffer.wrap(bytes).asDoubleBuffer().get(values);
    return values;
  }

  @Override
  public String toString() {
    return "Embedding [id=" + id + ", dataIdentifier=" + dataIdentifier + ", type=" + type + ", model=" + model
        + ", hash=" + hash + "]";
  }
}
