/*
 * Stores one regression conversation as a JPA row, with its message list kept as gzip-compressed
 * JSON bytes written by a mapper that has Message's own serializer and deserializer registered.
 * Both the public constructor and update go through setMessages, which rejects a null or empty
 * list, so every instance built in code holds at least one message. getMessages decompresses and
 * parses the bytes on every call, and getTurns and getStaticHistory build on its result, so each
 * of them parses the stored bytes again. Executions are child rows whose lifecycle follows the
 * case through cascade and orphan removal.
 */
package fi.valnotia.ai.spring.chat.regression.entity;

import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.chat.regression.model.TestCaseTurn;
import fi.valnotia.ai.spring.serialization.MessageDeserializer;
import fi.valnotia.ai.spring.serialization.MessageSerializer;
import fi.valnotia.ai.spring.util.Json;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.module.SimpleModule;

@Entity
@Table(name = "regression_test_case")
public class RegressionTestCase {

	/**
	 * The anonymous subclass keeps the element type List<Message> at runtime, so elements are read
	 * as Message objects rather than generic maps.
	 */
	private static final TypeReference<List<Message>> MESSAGE_LIST_TYPE = new TypeReference<>() {
	};

	/**
	 * getMessages and setMessages both use this mapper, so bytes written with the custom Message
	 * serializer are read back by the matching deserializer.
	 */
	private static final JsonMapper MESSAGE_MAPPER = Json.JSON_MAPPER.rebuild()
		.addModule(new SimpleModule().addSerializer(Message.class, new MessageSerializer())
			.addDeserializer(Message.class, new MessageDeserializer()))
		.build();

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "test_class", nullable = false, length = 128)
	private String testClass;

	@Column(name = "version", nullable = false)
	private int version;

	@Column(name = "tag", length = 256)
	private String tag;

	@Column(name = "title", length = 512)
	private String title;

	@Column(name = "category", length = 256)
	private String category;

	/**
	 * Holds gzip-compressed JSON, not plain text; it is written only through setMessages.
	 */
	@Column(name = "messages", nullable = false)
	private byte[] messages;

	@Column(name = "created_at", nullable = false)
	private OffsetDateTime createdAt;

	/**
	 * Rows come back in ascending id order. With cascade ALL plus orphanRemoval, an execution
	 * removed from this list is deleted along with it.
	 */
	@OrderBy("id")
	@OneToMany(mappedBy = "testCase", cascade = CascadeType.ALL, orphanRemoval = true,
			fetch = FetchType.LAZY)
	private List<RegressionTestExecution> executions = new ArrayList<>();

	/**
	 * Used by JPA, which fills the fields when loading; the fields stay unset until then.
	 */
	protected RegressionTestCase() {
	}

	public RegressionTestCase(String testClass, int version, String tag, String title, String category,
			List<Message> messages) {
		this.testClass = testClass;
		this.version = version;
		this.tag = tag;
		this.title = title;
		this.category = category;
		// Set only here; update leaves the creation time unchanged.
		this.createdAt = OffsetDateTime.now();
		setMessages(messages);
	}

	public Long getId() {
		return id;
	}

	public String getTestClass() {
		return testClass;
	}

	public int getVersion() {
		return version;
	}

	public String getTag() {
		return tag;
	}

	public String getTitle() {
		return title;
	}

	public String getCategory() {
		return category;
	}

	public OffsetDateTime getCreatedAt() {
		return createdAt;
	}

	public List<RegressionTestExecution> getExecutions() {
		// The view rejects add and remove, so callers cannot change the owned collection or
		// trigger orphan removal through it.
		return Collections.unmodifiableList(executions);
	}

	/**
	 * The version is taken as given, not incremented. If setMessages throws, tag, title and
	 * category have already been overwritten, but the version has not.
	 */
	public void update(String tag, String title, String category, List<Message> messages, int newVersion) {
		this.tag = tag;
		this.title = title;
		this.category = category;
		setMessages(messages);
		this.version = newVersion;
	}

	public List<Message> getMessages() {
		// Each call returns a freshly parsed list, so editing the result does not change the
		// stored bytes.
		try (var in = new GZIPInputStream(new ByteArrayInputStream(messages))) {
			return MESSAGE_MAPPER.readValue(in, MESSAGE_LIST_TYPE);
		}
		catch (IOException e) {
			throw new UncheckedIOException("Failed to deserialize test case messages", e);
		}
	}

	private void setMessages(List<Message> messages) {
		if (messages == null || messages.isEmpty()) {
			throw new IllegalArgumentException("Test case must contain at least one message");
		}
		var baos = new ByteArrayOutputStream();
		// The gzip stream must be closed before toByteArray, because closing writes the gzip
		// trailer; bytes taken earlier would be a truncated stream.
		try (var gzip = new GZIPOutputStream(baos)) {
			MESSAGE_MAPPER.writeValue(gzip, messages);
		}
		catch (IOException e) {
			throw new UncheckedIOException("Failed to serialize test case messages", e);
		}
		this.messages = baos.toByteArray();
	}

	/**
	 * Parses the stored messages into turns: each user+assistant pair becomes a
	 * {@link TestCaseTurn.StaticTurn}, and each user message without a following
	 * assistant reply becomes a {@link TestCaseTurn.TriggerTurn}.
	 */
	public List<TestCaseTurn> getTurns() {
		return TestCaseTurn.fromMessages(getMessages());
	}

	/**
	 * Returns only the leading static turns (user + assistant pairs that precede the
	 * first trigger turn).
	 */
	public List<TestCaseTurn.StaticTurn> getStaticHistory() {
		// Stops at the first non-static turn: for turns [Static, Static, Trigger, Static] the
		// result holds only the first two.
		List<TestCaseTurn> turns = getTurns();
		List<TestCaseTurn.StaticTurn> history = new ArrayList<>();
		for (TestCaseTurn turn : turns) {
			if (turn instanceof TestCaseTurn.StaticTurn s) {
				history.add(s);
			}
			else {
				break;
			}
		}
		return history;
	}

	@Override
	public String toString() {
		// Leaves out tag and messages, so printing never decompresses the blob; before persisting,
		// id is null and prints as "null".
		return "RegressionTestCase [id=%d, testClass=%s, version=%d, title=%s, category=%s]".formatted(id, testClass,
				version, title, category);
	}

}
