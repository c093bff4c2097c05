package fi.valnotia.ai.spring.chat.evaluation.entity;

import fi.valnotia.ai.spring.util.Json;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.OffsetDateTime;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * JPA entity storing the result of a chat evaluator execution.
 *
 * <p>Contains the compressed evaluation data, evaluator metadata, and timing information.
 * Multiple evaluations of the same type can exist with different versions.</p>
 *
 * @see ChatAnalysis
 */
@Entity
@Table(name = "chat_evaluation")
public class ChatEvaluation {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "evaluator", length = 256, nullable = false)
  private String evaluator;

  @Column(name = "evaluator_version", nullable = false)
  private int evaluatorVersion;

  @Column(name = "data")
  private byte[] data;

  @Column(name = "start_time", nullable = false)
  private OffsetDateTime startTime;

  @Column(name = "end_time")
  private OffsetDateTime endTime;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "chat_analysis_id", nullable = false)
  private ChatAnalysis chatAnalysis;

  /**
   * Protected constructor for JPA.
   */
  protected ChatEvaluation() {

  }

  /**
   * Creates a new ChatEvaluation entry.
   *
   * @param startTime the evaluation start time
   * @param evaluator the evaluator name
   * @param evaluatorVersion the evaluator version
   * @param data the evaluation result data
   */
  public ChatEvaluation(OffsetDateTime startTime, String evaluator, int evaluatorVersion, Object data) {
    this.evaluator = evaluator;
    this.evaluatorVersion = evaluatorVersion;
    this.startTime = startTime;
    // endTime is taken when this object is constructed, not when it is persisted. It therefore
    // marks when the result was produced.
    this.endTime = OffsetDateTime.now();
    // The value is serialized right away. Changes made later to the passed object are not
    // reflected in the stored bytes.
    setData(data);
  }

  /**
   * Returns the entity ID.
   *
   * @return the primary key
   */
  public Long getId() {
    return id;
  }

  /**
   * Returns the parent chat analysis.
   *
   * @return the chat analysis
   */
  public ChatAnalysis getChatAnalysis() {
    return chatAnalysis;
  }

  /**
   * Sets the parent chat analysis.
   *
   * @param chatAnalysis the chat analysis
   */
  public void setChatAnalysis(ChatAnalysis chatAnalysis) {
    // Called by ChatAnalysis.addEvaluation(). chat_analysis_id is not nullable, so this must be
    // set before the entity is flushed.
    this.chatAnalysis = chatAnalysis;
  }

  /**
   * Returns the evaluator name.
   *
   * @return the evaluator name
   */
  public String getEvaluator() {
    return evaluator;
  }

  /**
   * Returns the evaluator version.
   *
   * @return the version number
   */
  public int getEvaluatorVersion() {
    return evaluatorVersion;
  }

  /**
   * Returns the compressed evaluation data deserialized as the given type.
   *
   * @param valueType the target class
   * @param <T> the data type
   * @return the deserialized data, or null if there is no data
   */
  public <T> T getData(Class<T> valueType) {
    // A null data column yields null instead of a decompression failure.
    if (data == null) {
      return null;
    }

    // Reads gzip-compressed JSON, which must match the format written by setData().
    try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
      return Json.JSON_MAPPER.readValue(in, valueType);
    } catch (IOException e) {
      throw new UncheckedIOException("Failed to deserialize evaluation data", e);
    }
  }

  private void setData(Object value) {
    // A null value is stored as a null column instead of a compressed JSON "null".
    if (value == null) {
      this.data = null;
      return;
    }

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // The try-with-resources block closes the gzip stream, which writes the gzip trailer. The
    // bytes are read from baos only after that. Reading them inside the block would give a
    // truncated stream that getData() cannot decompress.
    try (GZIPOutputStream gzip = new GZIPOutputStream(baos)) {
      Json.JSON_MAPPER.writeValue(gzip, value);
    } catch (IOException e) {
      throw new UncheckedIOException("Failed to serialize evaluation data", e);
    }
    this.data = baos.toByteArray();
  }

  /**
   * Returns the evaluation start time.
   *
   * @return the start timestamp
   */
  public OffsetDateTime getStartTime() {
    return startTime;
  }

  /**
   * Returns the evaluation end time.
   *
   * @return the end timestamp
   */
  public OffsetDateTime getEndTime() {
    return endTime;
  }

  @Override
  public String toString() {
    return "ChatEvaluation [id=%d, evaluator=%s, evaluatorVersion=%d, startTime=%s, endTime=%s]".formatted(id,
        evaluator,
        evaluatorVersion,
        startTime,
        endTime);
  }

}
