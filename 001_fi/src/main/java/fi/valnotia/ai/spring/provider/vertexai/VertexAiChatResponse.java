/*
 * Turns one Vertex AI generateContent reply into the library's chat response. The constructor
 * reads only the first candidate and extracts its function calls first. It then builds a single
 * assistant message from getContents and records token usage under the prompt's model. Every
 * accessor reads back that message or those stored values: getTextContent renders text plus
 * reference links, addSubscriber replays the finished reply at once, and isSuccess checks the
 * stored finish reason against VertexAiService.FINISH_REASONS_OK.
 */
package fi.valnotia.ai.spring.provider.vertexai;

import fi.valnotia.ai.spring.ContentSubscriber;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.chat.prompt.content.ReasoningContent;
import fi.valnotia.ai.spring.chat.prompt.content.ReferencesContent;
import fi.valnotia.ai.spring.chat.prompt.content.TextContent;
import fi.valnotia.ai.spring.file.AiFile;
import fi.valnotia.ai.spring.log.entity.TokenLogRequest;
import fi.valnotia.ai.spring.provider.vertexai.response.VCandidate;
import fi.valnotia.ai.spring.provider.vertexai.response.VCitationMetadata;
import fi.valnotia.ai.spring.provider.vertexai.response.VGenerateContentResponse;
import fi.valnotia.ai.spring.provider.vertexai.response.VGroundingMetadata;
import fi.valnotia.ai.spring.provider.vertexai.response.VPart;
import fi.valnotia.ai.spring.provider.vertexai.response.VUsageMetadata;
import fi.valnotia.ai.spring.util.MimeUtil;
import fi.valnotia.utils.NullSafetyUtils;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class VertexAiChatResponse extends ChatResponse {

    private static final Logger LOG = LoggerFactory.getLogger(VertexAiChatResponse.class);

    private final String finishReason;
    private final Message message;
    private final List<VertexAiFunctionCall> functionCalls;
    private final TokenLogRequest tokenLog;

    public VertexAiChatResponse(ChatPrompt prompt, VGenerateContentResponse response) {
        super(prompt);
        // Only the first candidate is used; getFirst throws NoSuchElementException when the
        // candidates list is empty.
        VCandidate candidate = response.candidates().getFirst();
        this.finishReason = NullSafetyUtils.denull(candidate.finishReason(), "error");
        // Function calls are extracted before the message is built, so the same objects appear
        // both in getFunctionCalls and in the message's tool-calls content.
        this.functionCalls = candidate.content().parts().stream()
            .filter(Objects::nonNull)
            .map(VPart::functionCall)
            .filter(Objects::nonNull)
            .map(VertexAiFunctionCall::new)
            .toList();
        this.message = Message.assistant(getContents(candidate, functionCalls));
        // When the reply carries no usage metadata, the token log gets an empty usage list instead
        // of failing.
        this.tokenLog = new TokenLogRequest(prompt.model(), Optional.ofNullable(response.usageMetadata())
            .map(VUsageMetadata::createTokenUsageLog)
            .orElseGet(List::of));
    }

    /**
     * Contents come in a fixed order: one entry per classified part, then a citations references
     * entry, then a grounding references entry, and tool calls last. Each part is tested in turn.
     * A part flagged as thought with text becomes reasoning, and other text becomes text. Inline
     * data is base64-decoded into an image named "response." plus its MIME extension, or
     * "response.bin". A part matching none of these, such as a bare function call, adds nothing
     * here.
     */
    private static List<MessageContent> getContents(VCandidate candidate, List<VertexAiFunctionCall> functionCalls) {
        List<MessageContent> contents = new ArrayList<>();
        for (VPart part : candidate.content().parts()) {
            if (part.thought() != null && part.thought() && StringUtils.hasText(part.text()))
                contents.add(MessageContent.reasoning(part.text()));
            else if (StringUtils.hasText(part.text()))
                contents.add(MessageContent.text(part.text()));
            else if (part.inlineData() != null)
                contents.add(MessageContent.image(new AiFile(
                    Base64.getDecoder().decode(part.inlineData().data()),
                    part.inlineData().mimeType(),
                    "response." + MimeUtil.tryGetFileExtension(part.inlineData().mimeType()).orElse("bin"))));
            else if (part.fileData() != null)
                try {
                    // A file URI becomes an image through AiFile.fromUrl; if it cannot form a URL,
                    // the part is logged and dropped while the rest of the reply still loads.
                    contents.add(MessageContent.image(AiFile.fromUrl(URI.create(part.fileData().fileUri()).toURL())));
                } catch (MalformedURLException e) {
                    LOG.error("Got malformed url in response: {}", part.fileData().fileUri());
                }
        }

        // References are keyed by title, or by URI when the title is missing, and citations
        // without a URI are skipped. A repeated key keeps the later URI. toMap builds a
        // HashMap, so the order is not the citation order.
        if (candidate.citationMetadata() != null && candidate.citationMetadata().citations() != null)
            contents.add(MessageContent.references(candidate.citationMetadata().citations().stream()
                .filter(c -> c.uri() != null)
                .collect(Collectors.toMap(
                    c -> c.title() != null ? c.title() : c.uri(),
                    VCitationMetadata.VCitation::uri,
                    (a, b) -> b))));

        // Grounding chunks become a separate references entry, keyed by title.
        if (candidate.groundingMetadata() != null && candidate.groundingMetadata().groundingChunks() != null)
            contents.add(MessageContent.references(
                candidate.groundingMetadata().groundingChunks().stream()
                    .map(VGroundingMetadata.VGroundingChunk::chunk)
                    .collect(Collectors.toMap(
                        VGroundingMetadata.VGroundingChunk.VChunk::title,
                        VGroundingMetadata.VGroundingChunk.VChunk::uri,
                        (a, b) -> b))));
        // Only logs URL-context retrieval results at debug level; nothing from them enters the
        // message.
        printUrlContext(candidate);

        if (!functionCalls.isEmpty())
            contents.add(MessageContent.toolCalls(functionCalls));

        return contents;
    }

    private static void printUrlContext(VCandidate candidate) {
        if (candidate.urlContextMetadata() == null || candidate.urlContextMetadata().urlMetadata() == null)
            return;
        candidate.urlContextMetadata().urlMetadata()
            .forEach(u -> LOG.debug("URL Context: {} => {}", u.retrievedUrl(), u.urlRetrievalStatus()));
    }

    /**
     * The reply is already complete, so a new subscriber receives the first reasoning text, then
     * the joined text, then onComplete with the finish reason, all before this returns.
     */
    @Override
    public synchronized void addSubscriber(ContentSubscriber subscriber) {
        getReasoningContent().ifPresent(subscriber::onReasoning);
        getTextContent().ifPresent(subscriber::onContent);
        subscriber.onComplete(getResultState());
    }

    /**
     * Only the first reasoning part is reported; later ones stay in the message but are not sent
     * to subscribers.
     */
    private Optional<String> getReasoningContent() {
        return message.getContents(ReasoningContent.class).stream().map(MessageContent::asText).findFirst();
    }

    @Override
    public String getResultState() {
        return finishReason;
    }

    @Override
    public boolean isSuccess() {
        return VertexAiService.FINISH_REASONS_OK.contains(getResultState());
    }

    /**
     * Text parts are joined with newlines, and the entries of every references content follow a
     * blank line as one Markdown link per line. Example: text parts "A" and "B" with reference Doc
     * to u give "A\nB\n\n[Doc](u)". References alone yield an empty Optional, since they are only
     * appended to existing text.
     */
    @Override
    public Optional<String> getTextContent() {
        Optional<String> content = Optional.of(message.getContents().stream()
            .filter(TextContent.class::isInstance)
            .map(MessageContent::asText)
            .collect(Collectors.joining("\n"))).filter(StringUtils::hasText);
        Optional<String> references = Optional.of(message.getContents().stream()
            .filter(ReferencesContent.class::isInstance)
            .map(ReferencesContent.class::cast)
            .map(ReferencesContent::getReferences)
            .flatMap(r -> r.entrySet().stream().map(e -> "[%s](%s)".formatted(e.getKey(), e.getValue())))
            .collect(Collectors.joining("\n"))).filter(StringUtils::hasText);
        return content.map(c -> references.map(r -> c + "\n\n" + r).orElse(c));
    }

    @Override
    public Message getResponseMessage() {
        return message;
    }

    @Override
    public List<VertexAiFunctionCall> getFunctionCalls() {
        return Collections.unmodifiableList(functionCalls);
    }

    @Override
    public TokenLogRequest getTokenLogRequest() {
        return tokenLog;
    }

}
