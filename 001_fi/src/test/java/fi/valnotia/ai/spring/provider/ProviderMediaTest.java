/*
 * Covers the non-chat paths through GenericProvider: image generation, batch embeddings, a
 * document sent as file content to an OCR model, and a legacy text completion. The parameterised
 * tests take "provider:model" strings, so one method runs once for each listed provider key.
 */
package fi.valnotia.ai.spring.provider;

import static org.assertj.core.api.Assertions.assertThat;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.completion.CompletionResponse;
import fi.valnotia.ai.spring.completion.prompt.CompletionPrompt;
import fi.valnotia.ai.spring.embedding.EmbeddingApi;
import fi.valnotia.ai.spring.file.AiFile;
import fi.valnotia.ai.spring.image.ImageApi;
import fi.valnotia.ai.spring.image.ImageResponse;
import fi.valnotia.ai.spring.image.prompt.ImageGenerationPrompt;
import fi.valnotia.ai.spring.model.Model;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Images, embeddings, OCR and the legacy completion, each through GenericProvider.
 */
class ProviderMediaTest extends ProviderTestBase {

    @ParameterizedTest
    @ValueSource(strings = {"openai:gpt-image-1", "vertex:gemini-2.5-flash-image", "replicate:black-forest-labs/flux-schnell"})
    void imageIsGenerated(String providerAndModel) throws IOException {
        // "openai:gpt-image-1" splits into "openai" and "gpt-image-1". Model takes the name first
        // and the provider second, hence the swapped indexes.
        String[] parts = providerAndModel.split(":");
        Model<ImageApi> model = new Model<>(parts[1], parts[0]);

        ImageResponse response = provider.send(ImageGenerationPrompt.builder(model).setPrompt("A red barn").build());

        // ImageIO.read returns null for bytes it cannot decode, so a non-null result shows the
        // returned data is a readable image.
        assertThat(ImageIO.read(new ByteArrayInputStream(response.getImage().data()))).isNotNull();
    }

    @ParameterizedTest
    @ValueSource(strings = {"openai:text-embedding-3-small", "amazon:amazon.titan-embed-text-v2"})
    void embeddingsComeOnePerText(String providerAndModel) {
        String[] parts = providerAndModel.split(":");
        Model<EmbeddingApi> model = new Model<>(parts[1], parts[0]);

        // Two texts in, so exactly two vectors must come back, each with at least one value.
        List<double[]> vectors = provider.createEmbeddingVectorBatch(model, List.of("a cat", "a dog"), Duration.ofSeconds(30));

        assertThat(vectors).hasSize(2).allSatisfy(v -> assertThat(v).isNotEmpty());
    }

    @Test
    void ocrReadsTheDocument() {
        // A plain-text file is enough to exercise the path: it travels as file content in a user
        // message.
        AiFile document = new AiFile("Invoice 42\nTotal 10 EUR".getBytes(StandardCharsets.UTF_8), "text/plain", "invoice.txt");

        ChatResponse response = provider.send(ChatPrompt.builder(new Model<ChatApi>("mistral-ocr-latest", "mistral"))
                .add(Message.user(MessageContent.file(document)))
                .build());

        // The text read from the file must be in the answer.
        assertThat(response.getTextContent()).hasValueSatisfying(t -> assertThat(t).contains("Invoice 42"));
    }

    @Test
    void legacyCompletionAnswers() {
        CompletionResponse response = provider.send(CompletionPrompt.builder(new Model<>("gpt-3.5-turbo-instruct", "openai"))
                .prompt("Say hello")
                .build());

        // The answer is expected to contain the prompt text.
        assertThat(response.getCompletionContent()).hasValueSatisfying(t -> assertThat(t).contains("Say hello"));
    }
}
