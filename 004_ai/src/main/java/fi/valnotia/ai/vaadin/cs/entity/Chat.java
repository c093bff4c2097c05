/*
 * JPA entity for one chat session owned by a user profile, holding its messages and key-value
 * parameters as child rows. A new chat gets a random UUID string as chatId, the current time and
 * the running app version, while id comes from the database. The getters expose both child lists
 * read-only, so children are added through the add methods, which set each child's back-reference
 * first. Deleting a chat only sets a flag.
 */
package fi.valnotia.ai.vaadin.cs.entity;

import fi.valnotia.ai.vaadin.cs.VersionInfoConfigurator;
import fi.valnotia.utils.format.FormatUtils;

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

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

@Entity
@Table(name="chat")
public class Chat {

	@Id
    @GeneratedValue(strategy=GenerationType.IDENTITY)
    private long id;

	@Column(name="chat_id")
    private String chatId;
	
	@Column(name="start_time")
	private LocalDateTime startTime;

	@Column(name="chat_type")
	private String chatType;

	@Column(name="summary")
	private String summary;

	@Column(name="favorite")
	private boolean favorite;

	@Column(name="chat_rating")
	private Integer chatRating;

	@Column(name="app_version")
	private String appVersion;

	@Column(name = "deleted")
	private boolean deleted;

	/**
	 * Children are saved and deleted with the chat and removed when dropped from the list.
	 * SUBSELECT loads the children of all chats fetched by one query with a second query, ordered
	 * by id.
	 */
	@OneToMany(mappedBy = "chat", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	@OrderBy("id")
	@Fetch(FetchMode.SUBSELECT)
	private List<ChatMessage> chatMessages = new ArrayList<>();

	@OneToMany(mappedBy = "chat", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	@OrderBy("id")
	@Fetch(FetchMode.SUBSELECT)
	private List<ChatParameter> chatParameters = new ArrayList<>();

	@ManyToOne(fetch=FetchType.EAGER)
	@JoinColumn(name="user_profile_id")
	private UserProfile userProfile;
	
	public Chat() {}

	public Chat(UserProfile userProfile, String chatType) {
		this.userProfile = userProfile;
		this.chatId = UUID.randomUUID().toString() ;
		this.chatType = chatType;
		startTime = LocalDateTime.now();
		// The app version is stored through FormatUtils.truncatePretty with a limit of 64.
		appVersion = FormatUtils.truncatePretty(VersionInfoConfigurator.appVersion, 64);
		this.deleted = false;
	}
	
	public long getId() {
		return id;
	}

	public String getChatId() {
		return chatId;
	}

	public String getChatType() {
		return chatType;
	}

	public void setChatType(String chatType) {
		this.chatType = chatType;
	}

	public LocalDateTime getStartTime() {
		return startTime;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		// Keeps at most the first 350 characters; null is stored as it is.
		this.summary = summary != null ? summary.substring(0, Math.min(350, summary.length())) : summary;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public Integer getChatRating() {
		return chatRating;
	}

	public void setChatRating(Integer rating) {
		this.chatRating = rating;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public UserProfile getUserProfile() {
		return userProfile;
	}

	public void setUserProfile(UserProfile userProfile) {
		this.userProfile = userProfile;
	}

	/**
	 * A read-only view of the live list, so later additions show through it.
	 */
	public List<ChatMessage> getChatMessages() {
		return Collections.unmodifiableList(chatMessages);
	}

	public boolean hasMessages() {
		return !chatMessages.isEmpty();
	}

	/**
	 * Each message is pointed at this chat before it is added, because the chat field on
	 * ChatMessage is the mapped side that holds the link.
	 */
	public void addChatMessages(List<ChatMessage> chatMessages) {
		for (ChatMessage chatMessage : chatMessages) {
			chatMessage.setChat(this);
			this.chatMessages.add(chatMessage);
		}
	}

	public void addChatMessage(ChatMessage chatMessage) {
		addChatMessages(Collections.singletonList(chatMessage));
	}

	public List<ChatParameter> getChatParameters() {
		return Collections.unmodifiableList(chatParameters);
	}

	public void addChatParameters(List<ChatParameter> chatParameters) {
		for (ChatParameter chatParameter : chatParameters) {
			chatParameter.setChat(this);
			this.chatParameters.add(chatParameter);
		}
	}

	public void addChatParameter(ChatParameter chatParameter) {
		addChatParameters(Collections.singletonList(chatParameter));
	}

	public boolean hasParameter(String key) {
		return chatParameters.stream().anyMatch(p -> p.getKey().equals(key));
	}

	/**
	 * Returns the value of the first parameter with the key; later duplicates are ignored.
	 */
	public Optional<String> getParameter(final String key) {
		return chatParameters.stream().filter(p -> p.getKey().equals(key)).map(ChatParameter::getValue).findFirst();
	}

	/**
	 * Removes only the first parameter with the key; orphanRemoval deletes its row when the change
	 * is flushed.
	 */
	public void removeParameter(final String key) {
		chatParameters.stream().filter(p -> p.getKey().equals(key)).findFirst().ifPresent(chatParameters::remove);
	}

	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * Soft delete: the row stays and only the flag changes.
	 */
	public void setDeleted(final boolean isDeleted) {
		deleted = isDeleted;
	}

	@Override
	public String toString() {
		// Needs userProfile to be set, since its id is read, and prints every message.
		return "Chat [id=" + id + ", chatId=" + chatId + ", startTime=" + startTime + ", chatType=" + chatType
				+ ", summary=" + summary + ", favorite=" + favorite + ", chatMessages=" + chatMessages + ", userProfile=" + userProfile.getId()
				+ ", chatRating=" + chatRating + ", appVersion=" + appVersion + "]";
	}

}
