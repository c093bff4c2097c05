/*
 * Records one run of a regression test case: when it ran, the app version, chat id, model and
 * status, plus optional model responses and prompt configuration. Both optional values are kept as
 * gzip-compressed JSON written by the shared Json mapper. The constructor copies the case's
 * current version and starts the run as PENDING, and callers then change it through the setters.
 * For both blobs a null column means absent: the setters clear the column on null input, and the
 * getters return an empty list or null.
 */
package fi.valnotia.ai.spring.chat.regression.entity;

import fi.valnotia.ai.spring.chat.regression.model.PromptConfiguration;
import fi.valnotia.ai.spring.chat.regression.model.TestExecutionStatus;
import fi.valnotia.ai.spring.util.Json;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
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
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import tools.jackson.core.type.TypeReference;

@Entity
@Table(name = "regression_test_execution")
public class RegressionTestExecution {

	/**
	 * Keeps the List<String> element type at runtime for Jackson.
	 */
	private static final TypeReference<List<String>> STRING_LIST_TYPE = new TypeReference<>() {
	};

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "execution_time", nullable = false)
	private OffsetDateTime executionTime;

	@Column(name = "app_version", length = 64)
	private String appVersion;

	@Column(name = "chat_id", length = 64)
	private String chatId;

	@Column(name = "model", length = 128)
	private String model;

	/**
	 * Stored by constant name, so reordering the enum keeps existing rows valid, but renaming a
	 * constant does not.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "status", nullable = false, length = 32)
	private TestExecutionStatus status;

	/**
	 * A gzip-compressed JSON array of strings, or null when no responses were recorded.
	 */
	@Column(name = "model_responses")
	private byte[] modelResponses;

	/**
	 * A gzip-compressed JSON object, or null when no configuration was recorded.
	 */
	@Column(name = "prompt_configuration")
	private byte[] promptConfiguration;

	/**
	 * A copy of the case's version taken at creation, kept separate because the case's own version
	 * can change later.
	 */
	@Column(name = "test_case_version", nullable = false)
	private int testCaseVersion;

	/**
	 * This side owns the test_case_id foreign key that RegressionTestCase's executions mapping
	 * refers to. EAGER loading means fetching an execution also loads its case.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "test_case_id", nullable = false)
	private RegressionTestCase testCase;

	protected RegressionTestExecution() {
	}

	public RegressionTestExecution(RegressionTestCase testCase, String appVersion) {
		this.testCase = testCase;
		// Example: if the case is at version 3, this run records 3; after the case is updated to
		// 4, the case reports 4 while this run still reports 3.
		this.testCaseVersion = testCase.getVersion();
		this.executionTime = OffsetDateTime.now();
		this.appVersion = appVersion;
		this.status = TestExecutionStatus.PENDING;
	}

	public Long getId() {
		return id;
	}

	public RegressionTestCase getTestCase() {
		return testCase;
	}

	public int getTestCaseVersion() {
		return testCaseVersion;
	}

	public void setTestCaseVersion(int testCaseVersion) {
		this.testCaseVersion = testCaseVersion;
	}

	public OffsetDateTime getExecutionTime() {
		return executionTime;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getChatId() {
		return chatId;
	}

	public void setChatId(String chatId) {
		this.chatId = chatId;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public TestExecutionStatus getStatus() {
		return status;
	}

	public void setStatus(TestExecutionStatus status) {
		this.status = status;
	}

	/**
	 * A null column gives an immutable empty list. Because the setter stores an empty list as
	 * null, an empty input also reads back as List.of().
	 */
	public List<String> getModelResponseList() {
		if (modelResponses == null) {
			return List.of();
		}
		try (var in = new GZIPInputStream(new ByteArrayInputStream(modelResponses))) {
			return Json.JSON_MAPPER.readValue(in, STRING_LIST_TYPE);
		}
		catch (IOException e) {
			throw new UncheckedIOException("Failed to deserialize model responses", e);
		}
	}

	/**
	 * Null and empty input both clear the column instead of compressing an empty array.
	 */
	public void setModelResponseList(List<String> responses) {
		if (responses == null || responses.isEmpty()) {
			this.modelResponses = null;
			return;
		}
		var baos = new ByteArrayOutputStream();
		// Closing the gzip stream before toByteArray writes the trailer; without it the bytes
		// would not decompress.
		try (var gzip = new GZIPOutputStream(baos)) {
			Json.JSON_MAPPER.writeValue(gzip, responses);
		}
		catch (IOException e) {
			throw new UncheckedIOException("Failed to serialize model responses", e);
		}
		this.modelResponses = baos.toByteArray();
	}

	/**
	 * Returns null when nothing was stored, so callers must handle a missing configuration.
	 */
	public PromptConfiguration getPromptConfiguration() {
		if (promptConfiguration == null) {
			return null;
		}
		try (var in = new GZIPInputStream(new ByteArrayInputStream(promptConfiguration))) {
			return Json.JSON_MAPPER.readValue(in, PromptConfiguration.class);
		}
		catch (IOException e) {
			throw new UncheckedIOException("Failed to deserialize prompt configuration", e);
		}
	}

	public void setPromptConfiguration(PromptConfiguration config) {
		if (config == null) {
			this.promptConfiguration = null;
			return;
		}
		var baos = new ByteArrayOutputStream();
		// Same compress-then-close order as the responses setter; the bytes are read only after
		// the stream is closed.
		try (var gzip = new GZIPOutputStream(baos)) {
			Json.JSON_MAPPER.writeValue(gzip, config);
		}
		catch (IOException e) {
			throw new UncheckedIOException("Failed to serialize prompt configuration", e);
		}
		this.promptConfiguration = baos.toByteArray();
	}

	@Override
	public String toString() {
		// The null check on testCase covers an instance made by the no-arg constructor before JPA
		// has filled it.
		return "RegressionTestExecution [id=%d, testCaseId=%d, status=%s, executionTime=%s, appVersion=%s, testCaseVersion=%d, chatId=%s, model=%s]"
			.formatted(id, testCase != null ? testCase.getId() : null, status, executionTime, appVersion,
					testCaseVersion, chatId, model);
	}

}
