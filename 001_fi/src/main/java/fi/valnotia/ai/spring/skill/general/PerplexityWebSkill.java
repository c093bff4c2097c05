/*
 * Answers a free-text query through a chat model reached via ChatApi and returns the model's reply
 * as text content. The model name and provider come from configuration once, at construction. Each
 * apply call builds a fresh prompt: a fixed system instruction, the user's query, non-streaming
 * mode, temperature 0 and an optional domain filter. It sends the prompt synchronously and unwraps
 * the reply text. QueryFunction is the argument type handed to the Skill base class, and its
 * annotations supply the function name and the parameter descriptions.
 */
package fi.valnotia.ai.spring.skill.general;

import static fi.valnotia.ai.spring.provider.perplexity.PerplexityRequestParameters.SEARCH_DOMAIN_FILTER;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.function.annotation.FunctionName;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.chat.prompt.content.TextContent;
import fi.valnotia.ai.spring.json.annotation.Description;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.skill.Skill;
import fi.valnotia.ai.spring.skill.SkillException;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * This skill uses Perplexity API to do an online search for web domains and topics.
 */
@Component
public class PerplexityWebSkill extends Skill<PerplexityWebSkill.QueryFunction, TextContent> {

    private static final Logger LOG = LoggerFactory.getLogger(PerplexityWebSkill.class);

    /**
     * Fixed instruction sent as the system message on every call. It asks for comprehensive,
     * structured answers backed by sources, in neutral language.
     */
    private static final String PERPLEXITY_PROMPT = """
    Your task is to investigate the internet and find any information relevant to the given query. Make sure to keep the meaning of the information the same.
    
    # RESPONSE GUIDELINES:
    - Be comprehensive
    - Always provide structured responses supported by sources
    - Use clear, direct, and objective language, avoiding colourful or journalistic language.
    """;

    private final ChatApi chatApi;
    /**
     * Built once in the constructor and shared by every prompt this skill builds.
     */
    private final Model<ChatApi> model;

    /**
     * If the properties are unset, the model name defaults to "sonar" and the provider to
     * "perplexity".
     */
    public PerplexityWebSkill(ChatApi chatApi,
                              @Value("${perplexity.web-skill.model-name:sonar}") String modelName,
                              @Value("${perplexity.web-skill.provider:perplexity}") String provider) {
        // Gives the Skill base class the argument record type and the result content type.
        super(QueryFunction.class, TextContent.class);
        this.chatApi = chatApi;
        this.model = new Model<>(modelName, provider);
    }

    @Override
    public TextContent apply(QueryFunction query) throws SkillException {

        LOG.debug("Requesting \"{}\" from perplexity with sites: \"{}\"",
                query.queryRequest(), query.domainFilters());

        // Streaming is turned off so chatApi.send returns one complete response. Temperature 0
        // asks the model for its least random output.
        var perplexityPromptBuilder = ChatPrompt.builder(model)
                .setParameter("stream", false)
                .setParameter("temperature", 0)
                .add(Message.system(PERPLEXITY_PROMPT))
                .add(Message.user(query.queryRequest()));
        // Both a null list and an empty list leave the filter parameter out entirely. For example,
        // ["x", "-y"] is sent as the single string "x,-y".
        if (query.domainFilters() != null && !query.domainFilters().isEmpty()) {
            perplexityPromptBuilder = perplexityPromptBuilder
                    .setParameter(SEARCH_DOMAIN_FILTER, String.join(",", query.domainFilters()));
        }
        ChatPrompt perplexityPrompt = perplexityPromptBuilder.build();

        // Blocking call; any exception from chatApi propagates to the caller unchanged.
        ChatResponse response = chatApi.send(perplexityPrompt);

        // The trace log uses the placeholder "[Empty]", while the returned text uses "[No
        // results]".
        LOG.trace("Perplexity response:\n{}", response.getTextContent().orElse("[Empty]"));

        // A response without text content still yields a result rather than an error.
        return MessageContent.text(response.getTextContent().orElse("[No results]"));
    }

    @FunctionName("Web-search-tool")
    @Description("The Web-search-tool is an AI-powered search engine designed to provide users with concise, accurate answers to their queries. Best results are achieved with the use of domainFilters")
    protected record QueryFunction(
            @Description("The queryRequest describes what to search. Do not include confidential information in your search. Only conduct searches that staff can conduct without violating confidentiality agreements.")
            @NotNull String queryRequest,
            @Description("Given a list of domains, limit the search to URLs from the specified domains. For blacklisting add a - to the beginning of the domain string. Currently limited to only 3 domains.")
            List<String> domainFilters
    ){
        @NotNull
        public String queryRequest(){return queryRequest;}
    }

}
