/*
 * Sends requests through GenericProvider for models of the provider "recorded", then inspects the
 * "METHOD uri" lines kept by RecordingConnector. The checks cover which endpoint each model
 * resolves to, how error statuses surface, and which server resources an assistant removes on
 * close. The connector is one shared bean whose list keeps growing, so each test starts by
 * clearing it; assertions then see only that test's requests. Parsing of a failed response event
 * is also checked directly with the JSON mapper.
 */
package fi.valnotia.ai.spring.provider;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import fi.valnotia.ai.spring.ApiResponseException;
import fi.valnotia.ai.spring.assistant.Assistant;
import fi.valnotia.ai.spring.assistant.AssistantApi;
import fi.valnotia.ai.spring.assistant.AssistantPrompt;
import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.completion.prompt.CompletionPrompt;
import fi.valnotia.ai.spring.connector.RecordingConnector;
import fi.valnotia.ai.spring.file.AiFile;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.provider.openai.response.assistants.OTool;
import fi.valnotia.ai.spring.provider.openai.response.responses.stream.REvent;
import fi.valnotia.ai.spring.provider.openai.response.responses.stream.RFailed;
import fi.valnotia.ai.spring.util.Json;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The provider "recorded" is OpenAI sent through the RecordingConnector named by its
 * connector-class: the endpoint lookup, error statuses and the assistant's calls.
 */
class ConnectorRulesTest extends ProviderTestBase {

    @Autowired
    private RecordingConnector recorder;

    @Autowired
    private AssistantApi assistantApi;

    @BeforeEach
    void clearRecording() {
        // The same context and connector serve every test in the class. Without the clear, earlier
        // requests would remain and the containsExactly checks would fail.
        recorder.getRequests().clear();
    }

    @Test
    void endpointComesFromModelThenApiThenProvider() {
        // One request for each level of endpoint lookup: a model with its own endpoint, a model
        // using the chat API's endpoint, and an embedding model falling back to the provider's
        // endpoint. The level query parameter in each recorded URI shows which endpoint was
        // picked.
        provider.send(chat(new Model<>("model-level", "recorded"), "Hi", false));
        provider.send(chat(new Model<>("gpt-4o", "recorded"), "Hi", false));
        provider.createEmbeddingVectorBatch(new Model<>("text-embedding-3-small", "recorded"), List.of("Hi"), Duration.ofSeconds(30));

        assertThat(recorder.getRequests()).containsExactly(
                "POST " + stubUrl + "/v1/chat/completions?level=model",
                "POST " + stubUrl + "/v1/chat/completions?level=api",
                "POST " + stubUrl + "/v1/embeddings?level=provider");
    }

    @Test
    void legacyCompletionGoesToTheCompletionEndpoint() {
        // A legacy completion prompt must produce exactly one POST, to the completions path rather
        // than chat completions.
        provider.send(CompletionPrompt.builder(new Model<>("gpt-3.5-turbo-instruct", "recorded")).prompt("Hi").build());

        assertThat(recorder.getRequests()).containsExactly("POST " + stubUrl + "/v1/completions");
    }

    @Test
    void errorStatusBecomesApiResponseException() {
        // The stub server answers 404 for this model's request, as the assertions below expect.
        Model<ChatApi> model = new Model<>("missing-endpoint", "recorded");

        // A blocking send fails at once, with the status in the exception message.
        assertThatThrownBy(() -> provider.send(chat(model, "Hi", false)))
                .isInstanceOf(ApiResponseException.class)
                .hasMessageContaining("404");
        // In the streamed case, send returns first and the failure appears when the text is read.
        // The ApiResponseException then arrives wrapped, with another ApiResponseException as its
        // root cause.
        assertThatThrownBy(() -> provider.send(chat(model, "Hi", true)).getTextContent())
                .isInstanceOf(ApiResponseException.class)
                .hasRootCauseInstanceOf(ApiResponseException.class);
    }

    @Test
    void failedResponseEventKeepsItsError() {
        // A "response.failed" event must deserialise to the subtype RFailed and keep its error
        // object, so the error message text appears in the error's string form.
        REvent event = Json.JSON_MAPPER.readValue("""
                {"type":"response.failed","sequence_number":3,"response":{"id":"resp_1","status":"failed",
                "error":{"code":"server_error","message":"The model failed"}}}""", REvent.class);

        assertThat(String.valueOf(((RFailed) event).response().error())).contains("The model failed");
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void assistantAnswersFromUploadedFileAndCloseDeletesEverything(boolean stream) throws Exception {
        // Runs once blocking and once streamed through the "stream" parameter. Both runs go
        // through the same file upload and cleanup.
        AssistantPrompt prompt = AssistantPrompt.builder(new Model<>("gpt-4o", "recorded"))
                .setInstructions("Answer from the files.")
                .addTool(new OTool("file_search"))
                .setParameter("stream", stream)
                .build();

        // try-with-resources, because closing the assistant is what issues the DELETE requests
        // checked after the block.
        try (Assistant assistant = assistantApi.createAssistant(prompt)) {
            assistant.addFile(new AiFile("The coffee machine is on floor 3.\nThe office cat is called Mirri.".getBytes(StandardCharsets.UTF_8),
                    "text/plain", "office.txt"));

            assertThat(assistant.ask("What is the office cat called?").getMessage())
                    .map(Message::getContent)
                    .hasValueSatisfying(t -> assertThat(t).contains("Mirri"));
        }

        // Keeps only the DELETE lines and strips the method prefix, leaving absolute URIs that can
        // be requested again.
        List<String> deleted = recorder.getRequests().stream()
                .filter(r -> r.startsWith("DELETE "))
                .map(r -> r.substring("DELETE ".length()))
                .toList();
        // Exactly four deletions, one for each kind of resource created: assistant, thread,
        // uploaded file and vector store.
        assertThat(deleted).hasSize(4).anyMatch(u -> u.contains("/v1/assistants/")).anyMatch(u -> u.contains("/v1/threads/"))
                .anyMatch(u -> u.contains("/v1/files/")).anyMatch(u -> u.contains("/v1/vector_stores/"));
        // Each deleted URI is requested again with a plain GET outside the connector. A 404 shows
        // the server no longer has the resource.
        try (HttpClient client = HttpClient.newHttpClient()) {
            for (String uri : deleted) {
                int status = client.send(HttpRequest.newBuilder(URI.create(uri)).build(), HttpResponse.BodyHandlers.discarding()).statusCode();
                assertThat(status).as(uri).isEqualTo(404);
            }
        }
    }
}
