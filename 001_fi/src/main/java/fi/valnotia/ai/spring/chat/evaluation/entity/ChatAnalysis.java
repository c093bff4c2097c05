package fi.valnotia.ai.spring.chat.evaluation.entity;

import fi.valnotia.ai.spring.chat.persistence.entity.UserIdentity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * JPA entity representing a chat conversation to be analyzed.
 *
 * <p>Stores metadata about a chat conversation including its ID, type, timestamps,
 * turn count, and any evaluations that have been performed.</p>
 *
 * @see ChatEvaluation
 */
@Entity
@Table(name = "chat_analysis")
public class ChatAnalysis {
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "chat_id", length = 64, nullable = false)
  private String chatId;

  @Column(name = "chat_type", length = 256)
  private String chatType;

  @Column(name = "chat_start_time", nullable = false)
  private OffsetDateTime chatStartTime;

  /**
   * Stays null until update() records the end of the chat.
   */
  @Column(name = "chat_end_time")
  private OffsetDateTime chatEndTime;

  /**
   * This is a primitive, so it is never null. It reads 0 until update() is called.
   */
  @Column(name = "turn_count", nullable = false)
  private int turnCount;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "user_identity_id")
  private UserIdentity userIdentity;

  /**
   * Ordering by id keeps evaluations in the order they were inserted whenever the collection is
   * loaded. CascadeType.ALL saves evaluations together with this analysis, and orphanRemoval
   * deletes any evaluation that drops out of the list.
   */
  @OrderBy("id")
  @OneToMany(fetch = FetchType.LAZY, mappedBy = "chatAnalysis", cascade = CascadeType.ALL, orphanRemoval = true)
  private List<ChatEvaluation> evaluations = new ArrayList<>();

  /**
   * Protected constructor for JPA.
   */
  protected ChatAnalysis() {

  }

  /**
   * Creates a new ChatAnalysis entry.
   *
   * @param chatId the unique chat identifier
   * @param userIdentity the user identity, may be null
   * @param chatType the chat type, may be null
   * @param chatStartTime the chat start time
   */
  public ChatAnalysis(String chatId, UserIdentity userIdentity, String chatType, OffsetDateTime chatStartTime) {
    this.chatId = chatId;
    this.userIdentity = userIdentity;
    this.chatType = chatType;
    this.chatStartTime = chatStartTime;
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
   * Returns the chat identifier.
   *
   * @return the unique chat ID
   */
  public String getChatId() {
    return chatId;
  }

  /**
   * Returns the user identity.
   *
   * @return the user identity, may be null
   */
  public UserIdentity getUserIdentity() {
    return userIdentity;
  }

  /**
   * Returns the chat type.
   *
   * @return the chat type, may be null
   */
  public String getChatType() {
    return chatType;
  }

  /**
   * Returns the chat start time.
   *
   * @return the start timestamp
   */
  public OffsetDateTime getChatStartTime() {
    return chatStartTime;
  }

  /**
   * Returns the chat end time.
   *
   * @return the end timestamp, may be null if not yet updated
   */
  public OffsetDateTime getChatEndTime() {
    return chatEndTime;
  }

  /**
   * Returns the number of conversation turns.
   *
   * @return the turn count
   */
  public int getTurnCount() {
    return turnCount;
  }

  /**
   * Returns all evaluations for this chat.
   *
   * @return unmodifiable list of evaluations
   */
  public List<ChatEvaluation> getEvaluations() {
    // This is a read-only view. New evaluations must go through addEvaluation(), which also sets
    // the back-reference.
    return Collections.unmodifiableList(evaluations);
  }

  /**
   * Adds an evaluation result to this chat analysis.
   *
   * @param evaluation the evaluation to add
   */
  public void addEvaluation(ChatEvaluation evaluation) {
    // ChatEvaluation.chatAnalysis is the owning side, and its chat_analysis_id column is not
    // nullable. Setting the back-reference first is what lets the foreign key be written. Adding
    // to the list alone would not persist the link.
    evaluation.setChatAnalysis(this);
    evaluations.add(evaluation);
  }

  /**
   * Updates the chat analysis with final turn count and end time.
   *
   * @param turnCount the total number of turns
   * @param chatEndTime the chat end time
   */
  public void update(int turnCount, OffsetDateTime chatEndTime) {
    // Overwrites both values on every call, so the last call wins.
    this.turnCount = turnCount;
    this.chatEndTime = chatEndTime;
  }

  @Override
  public String toString() {
    // The id is null before the first persist, and %d prints it as "null".
    return "ChatAnalysis [id=%d, chatId=%s, chatType=%s, chatStartTime=%s, chatEndTime=%s, turnCount=%d]".formatted(id,
        chatId,
        chatType,
        chatStartTime,
        chatEndTime,
        turnCount);
  }

}
