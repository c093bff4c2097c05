/*
 * Maps the usage block of a response, with its optional prompt and completion detail objects, and
 * splits it into TokenLog entries by modality, direction and token type. Specialised counts are
 * logged on their own. The plain text tokens are what is left of each total after subtracting
 * those counts, so when the details fit within a total, the entries for that direction add up to
 * it.
 */
package fi.valnotia.ai.spring.provider.openai.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import fi.valnotia.ai.spring.log.entity.Direction;
import fi.valnotia.ai.spring.log.entity.Modality;
import fi.valnotia.ai.spring.log.entity.TokenLog;
import fi.valnotia.ai.spring.log.entity.TokenType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

@JsonIgnoreProperties(ignoreUnknown = true)
public record OUsage(@JsonProperty("prompt_tokens") Integer promptTokens,
                     @JsonProperty("completion_tokens") Integer completionTokens,
                     @JsonProperty("total_tokens") Integer totalTokens,
                     @JsonProperty("prompt_tokens_details") OUsage.RPromptTokenDetails promptTokensDetails,
                     @JsonProperty("completion_tokens_details") OUsage.RCompletionTokenDetails completionTokensDetails) {

    public List<TokenLog> createTokenUsageLog() {

        List<TokenLog> usages = new ArrayList<>();

        // A missing details object and a null field inside it both end as 0, since map on a null
        // result gives an empty Optional.
        int cachedTokens = Optional.ofNullable(promptTokensDetails())
            .map(RPromptTokenDetails::cachedTokens)
            .orElse(0);

        int audioTokens = Optional.ofNullable(promptTokensDetails())
            .map(RPromptTokenDetails::audioTokens)
            .orElse(0);

        if (cachedTokens > 0) {
            usages.add(new TokenLog(Modality.TEXT, Direction.PROMPT, TokenType.CACHED, cachedTokens));
        }
        if (audioTokens > 0) {
            usages.add(new TokenLog(Modality.AUDIO, Direction.PROMPT, TokenType.BASIC, audioTokens));
        }
        if (this.promptTokens() != null) {
            // Plain text prompt tokens are the remainder: 100 prompt tokens with 40 cached and 10
            // audio yield a BASIC text entry of 60.
            int count = this.promptTokens() - cachedTokens - audioTokens;
            // A zero or negative remainder adds no entry, so zero counts never appear in the list.
            if (count > 0) {
                usages.add(new TokenLog(Modality.TEXT, Direction.PROMPT, TokenType.BASIC, count));
            }
        }

        Optional<RCompletionTokenDetails> completionDetails = Optional.ofNullable(completionTokensDetails());

        int reasoningTokens = completionDetails.map(RCompletionTokenDetails::reasoningTokens).orElse(0);
        int outputAudioTokens = completionDetails.map(RCompletionTokenDetails::audioTokens).orElse(0);
        int acceptedPrediction = completionDetails.map(RCompletionTokenDetails::acceptedPredictionTokens).orElse(0);
        int rejectedPrediction = completionDetails.map(RCompletionTokenDetails::rejectedPredictionTokens).orElse(0);

        if (reasoningTokens > 0) {
            usages.add(new TokenLog(Modality.TEXT, Direction.RESPONSE, TokenType.REASONING, reasoningTokens));
        }
        if (outputAudioTokens > 0) {
            usages.add(new TokenLog(Modality.AUDIO, Direction.RESPONSE, TokenType.BASIC, outputAudioTokens));
        }
        if (acceptedPrediction > 0) {
            // OTHER entries carry a label naming which prediction count they hold.
            usages.add(new TokenLog(Modality.TEXT, Direction.RESPONSE, TokenType.OTHER, "accepted_prediction", acceptedPrediction));
        }
        if (rejectedPrediction > 0) {
            usages.add(new TokenLog(Modality.TEXT, Direction.RESPONSE, TokenType.OTHER, "rejected_prediction", rejectedPrediction));
        }

        if (this.completionTokens() != null) {
            // The completion remainder subtracts all four detail counts: 50 completion tokens with
            // 20 reasoning and nothing else leave 30 BASIC text tokens.
            int count = this.completionTokens() - reasoningTokens - acceptedPrediction - rejectedPrediction - outputAudioTokens;
            if (count > 0) {
                usages.add(new TokenLog(Modality.TEXT, Direction.RESPONSE, TokenType.BASIC, count));
            }
        }

        // The list is empty when every count is absent or zero.
        return usages;
    }


    /**
     * Each count in these nested detail records may be null when its field is absent.
     */
    public record RPromptTokenDetails(@JsonProperty("cached_tokens") Integer cachedTokens,
                                      @JsonProperty("audio_tokens") Integer audioTokens) {
    }

    public record RCompletionTokenDetails(@JsonProperty("reasoning_tokens") Integer reasoningTokens,
                                          @JsonProperty("audio_tokens") Integer audioTokens,
                                          @JsonProperty("accepted_prediction_tokens") Integer acceptedPredictionTokens,
                                          @JsonProperty("rejected_prediction_tokens") Integer rejectedPredictionTokens) {
    }

}
