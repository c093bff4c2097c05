/*
 * Wraps a complete, non-streamed Bedrock reply. The constructor merges every returned result into
 * one AResult and derives the assistant message and token logs from it. The other methods read
 * only these fields. Success is decided by checking the merged completion reason against
 * AmazonService.FINISH_REASONS_OK.
 */
package fi.valnotia.ai.spring.provider.amazon;

import fi.valnotia.ai.spring.ApiResponseException;
import fi.valnotia.ai.spring.ContentSubscriber;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.log.entity.Direction;
import fi.valnotia.ai.spring.log.entity.Modality;
import fi.valnotia.ai.spring.log.entity.TokenLog;
import fi.valnotia.ai.spring.log.entity.TokenLogRequest;
import fi.valnotia.ai.spring.log.entity.TokenType;
import fi.valnotia.ai.spring.provider.amazon.response.AResponse;
import fi.valnotia.ai.spring.provider.amazon.response.AResult;
import fi.valnotia.ai.spring.util.Ref;
import fi.valnotia.utils.string.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class AmazonChatResponse extends ChatResponse {

    private final AResult result;
    private final TokenLogRequest tokenLog;
    private final Message message;

    public AmazonChatResponse(ChatPrompt prompt, AResponse res) {
        super(prompt);
        // A null response or a null results list throws ApiResponseException here. Because of
        // this, createTokenLogs below can read res without a null check.
        this.result = Optional.ofNullable(res)
                .map(AResponse::results)
                .map(AmazonChatResponse::merge)
                .orElseThrow(() -> new ApiResponseException("No message returned from bedrock"));
        this.tokenLog = new TokenLogRequest(prompt.model(), createTokenLogs(res));
        this.message = Message.assistant(result.outputText());
    }

    /**
     * The whole text is delivered in one onContent call and then onComplete follows. This is done
     * synchronously because the reply is already complete.
     */
    @Override
    public void addSubscriber(ContentSubscriber subscriber) {
        getTextContent().ifPresent(subscriber::onContent);
        subscriber.onComplete(getResultState());
    }

    @Override
    public Optional<String> getTextContent() {
        return Optional.ofNullable(result.outputText());
    }

    @Override
    public Message getResponseMessage() {
        return message;
    }

    @Override
    public String getResultState() {
        return result.completionReason();
    }

    @Override
    public boolean isSuccess() {
        return AmazonService.FINISH_REASONS_OK.contains(getResultState());
    }

    @Override
    public TokenLogRequest getTokenLogRequest() {
        return tokenLog;
    }

    /**
     * Folds partial results into one. Token counts are summed, output texts are concatenated in
     * order, and the last non-blank completion reason wins. For example, (5,"Hel","") and
     * (3,"lo","FINISH") become (8,"Hello","FINISH"). An empty list gives (0,"",""), and isSuccess
     * reports that as false.
     */
    private static AResult merge(List<AResult> results) {
        Ref<Integer> tokenCount = new Ref<>(0);
        StringBuilder sb = new StringBuilder();
        Ref<String> resultState = new Ref<>("");
        results.forEach(r -> {
            tokenCount.set(tokenCount.get() + r.tokenCount());
            sb.append(r.outputText());
            if (StringUtils.hasText(r.completionReason())) {
                resultState.set(r.completionReason());
            }
        });
        return new AResult(tokenCount.get(), sb.toString(), resultState.get());
    }

    /**
     * Always produces two entries: prompt tokens from inputTextTokenCount, and response tokens as
     * the sum over all results, the same total merge computes.
     */
    private static List<TokenLog> createTokenLogs(AResponse res) {
        List<TokenLog> logs = new ArrayList<>(2);
        logs.add(new TokenLog(Modality.TEXT, Direction.PROMPT, TokenType.BASIC, res.inputTextTokenCount()));
        int totalOut = res.results().stream().mapToInt(r -> r.tokenCount()).sum();
        logs.add(new TokenLog(Modality.TEXT, Direction.RESPONSE, TokenType.BASIC, totalOut));
        return logs;
    }
}
