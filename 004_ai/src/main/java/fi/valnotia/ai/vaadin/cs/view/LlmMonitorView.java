/*
 * Shows a monitor, for admin users only, of recent chat requests taken from the message log, and
 * lets one of them be edited and sent again. At construction the stored item count decides how
 * many log rows populateRequestSelect loads. Those rows are grouped by chat into the select.
 * Picking an entry fills the four text areas and records its chat id and message chain id. The
 * send button then parses the edited prompt and sends it within those same scopes. Changing the
 * item count saves the new value and reloads the select.
 */
package fi.valnotia.ai.vaadin.cs.view;

import static fi.valnotia.ai.spring.chat.prompt.ChatPromptTemplateParser.parse;
import static fi.valnotia.ai.vaadin.cs.component.AiChatComponent.ACTION;
import static fi.valnotia.ai.vaadin.cs.component.AiChatComponent.CHAT_ID;
import static fi.valnotia.ai.vaadin.cs.component.AiChatComponent.MODEL;
import static fi.valnotia.ai.vaadin.cs.component.AiChatComponent.TOOL;
import static fi.valnotia.basics.spring.util.MessageChainUtils.startMessageChain;

import com.vaadin.flow.component.AbstractField.ComponentValueChangeEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dependency.Uses;
import com.vaadin.flow.component.html.Hr;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.theme.lumo.LumoUtility.Gap;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.ChatLogService;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.vaadin.cs.translations.PageTitleTranslationKey;
import fi.valnotia.ai.vaadin.cs.util.AuthUtils;
import fi.valnotia.basics.spring.common.ControlValueRepository;
import fi.valnotia.basics.spring.log.MessageLogLiteRepository;
import fi.valnotia.basics.spring.log.entity.MessageLogLite;
import fi.valnotia.utils.DateUtils;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.security.PermitAll;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;

@Uses(Icon.class)
@PageTitleTranslationKey("nav.llmMonitor")
@PermitAll
public class LlmMonitorView extends VerticalLayout implements BeforeEnterObserver {

    private static final long serialVersionUID = 1L;

    private static final Logger LOG = LoggerFactory.getLogger(LlmMonitorView.class);

    /**
     * Orders chat groups newest first by the start time of each group's first entry. Because the
     * query sorts by id descending, that entry is the group's highest id. Each group is assumed
     * non-empty, which groupingBy guarantees.
     */
    private static final Comparator<Map.Entry<String, List<MessageLogLite>>> MESSAGE_LOG_COMPARATOR = (logA, logB) ->
        logB.getValue().get(0).getStartTime().compareTo(logA.getValue().get(0).getStartTime());

    /**
     * Key under which the chosen item count is saved in the control value repository, so it
     * survives across sessions.
     */
    private static final String CONTROL_VALUE_ITEM_COUNT = "LlmMonitorItemCount";

    /**
     * Holds the choices 25, 50, ..., 200 (eight values) in sorted order. The set is static, so
     * custom counts that any user adds are shared by every instance; the concurrent set tolerates
     * that access.
     */
    private static Set<Integer> itemCountCommonValues = IntStream
            .iterate(25, n -> n + 25)
            .limit(8)
            .boxed()
            .collect(Collectors.toCollection(ConcurrentSkipListSet::new));

    private final ChatApi chatApi;
    private final ChatLogService chatLogService;
    private final MessageLogLiteRepository messageLogLiteRepository;
    private final ControlValueRepository controlValueRepository;

    private final Select<MessageLogLite> chatMessageSelect = new Select<>();

    private final ComboBox<Integer> itemCountSelect = new ComboBox<>();

    private final TextArea requestPromptArea = new TextArea(
            getTranslation("view.llmMonitor.request"));
    private final TextArea llmResponseArea = new TextArea(
            getTranslation("view.llmMonitor.response"));
    private final TextArea requestJson = new TextArea(
            getTranslation("view.llmMonitor.requestJson"));
    private final TextArea responseJson = new TextArea(
            getTranslation("view.llmMonitor.responseJson"));

    private final Button sendRequestButton = new Button(
            getTranslation("view.llmMonitor.sendRequest"));

    /**
     * Set from the selected log entry and reused as scope values when the prompt is sent again.
     * Both are unset until the first selection, which is why the send button starts disabled.
     */
    private String chatId;
    private long messageChainId;

    private int itemCount;

    @PersistenceContext
    private EntityManager em;

    public LlmMonitorView(ChatApi chatApi, ChatLogService chatLogService,
            MessageLogLiteRepository messageLogLiteRepository, ControlValueRepository controlValueRepository) {
        this.chatApi = chatApi;
        this.chatLogService = chatLogService;
        this.messageLogLiteRepository = messageLogLiteRepository;
        this.controlValueRepository = controlValueRepository;
    }

    @PostConstruct
    public void init() {
        var columnLayout = new VerticalLayout();
        var actionLayout = new HorizontalLayout();
        var topRowLayout = new HorizontalLayout();
        var middleRowLayout = new HorizontalLayout();
        var bottomRowLayout = new HorizontalLayout();

        // Falls back to 50 when nothing is stored. The value is added to the shared choices so a
        // stored custom count still appears in the list. It is read before populateRequestSelect
        // because it sets the query page size.
        itemCount = controlValueRepository.getInteger(CONTROL_VALUE_ITEM_COUNT).orElse(50);
        itemCountCommonValues.add(itemCount);

        populateRequestSelect();

        chatMessageSelect.setLabel(getTranslation("view.llmMonitor.selectRequest"));
        chatMessageSelect.setWidthFull();
        chatMessageSelect.addValueChangeListener((e) -> handleChatSelection(e));
        chatMessageSelect.setItemLabelGenerator(e -> generateSelectItemLabel(e));

        sendRequestButton.addClickListener(e -> handleSendRequestClick(e));
        sendRequestButton.setEnabled(false);

        itemCountSelect.setLabel(getTranslation("view.llmMonitor.itemCount"));
        itemCountSelect.setAllowCustomValue(true);
        itemCountSelect.setItems(itemCountCommonValues);
        itemCountSelect.setValue(itemCount);
        // Typed text goes through parseCustomItemCount. Non-numeric input becomes null and is then
        // ignored by the handler.
        itemCountSelect.addCustomValueSetListener(e -> handleItemCountValueChange(parseCustomItemCount(e.getDetail()), true));
        itemCountSelect.addValueChangeListener(e -> handleItemCountValueChange(e.getValue(), false));

        setWidthFull();
        setFlexGrow(1);
        setFlexGrow(1, columnLayout);

        columnLayout.setWidthFull();
        columnLayout.setFlexGrow(1);
        columnLayout.setFlexGrow(1, topRowLayout);
        columnLayout.setFlexGrow(1, bottomRowLayout);

        actionLayout.setWidthFull();

        topRowLayout.setWidthFull();
        topRowLayout.addClassName(Gap.MEDIUM);
        topRowLayout.setFlexGrow(1);

        bottomRowLayout.addClassName(Gap.MEDIUM);
        bottomRowLayout.setWidthFull();

        requestPromptArea.setWidthFull();
        requestPromptArea.setMaxHeight("600px");

        llmResponseArea.setWidthFull();
        llmResponseArea.setMaxHeight("600px");

        requestJson.setWidthFull();
        requestJson.setMaxHeight("600px");

        responseJson.setWidthFull();
        responseJson.setMaxHeight("600px");

        // Rows from top to bottom: select and count, prompt and response text, send button, then
        // raw request and response JSON.
        actionLayout.add(chatMessageSelect, itemCountSelect);
        topRowLayout.add(requestPromptArea, llmResponseArea);
        middleRowLayout.add(sendRequestButton);
        bottomRowLayout.add(requestJson, responseJson);
        columnLayout.add(actionLayout, topRowLayout, middleRowLayout, bottomRowLayout);
        add(columnLayout);
    }

    /**
     * Returns null rather than throwing, so bad input such as "abc" is treated the same as an
     * empty selection.
     */
    private static Integer parseCustomItemCount(String value) {
        try {
            return Integer.parseInt(value.trim());
        }
        catch(NumberFormatException e) {
            return null;
        }
    }

    /**
     * Ignores null and values below 1. Values above 500 trigger a notice but are still applied,
     * capped: entering 750 stores 500. A custom value is added to the shared choices and selected,
     * so it stays listed. The count is saved before the select is reloaded with it.
     */
    private void handleItemCountValueChange(Integer value, boolean isCustom) {
        if(value == null || value < 1) {
            return;
        }
        else if(value > 500) {
            Notification.show(getTranslation("view.llmMonitor.itemCount.tooLarge", value, 500), 5000, Notification.Position.MIDDLE);
        }

        value = Math.min(value, 500);

        if(isCustom) {
            itemCountCommonValues.add(value);
            itemCountSelect.setItems(itemCountCommonValues);
            itemCountSelect.setValue(value);
        }

        this.itemCount = value;
        controlValueRepository.setValue(CONTROL_VALUE_ITEM_COUNT, this.itemCount);

        populateRequestSelect();
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        // Authorization happens here rather than through the annotation: any signed-in user passes
        // @PermitAll, but non-admins are redirected to the root route.
        if(!AuthUtils.isAdminUser()) {
            event.forwardTo("/");
        }
    }

    /**
     * Builds a label such as "date: tool (model) ⇨ system (status) - chain text (action)". A
     * missing tool uses a translated placeholder, a missing model shows "-", and the action suffix
     * is omitted entirely when absent.
     */
    private String generateSelectItemLabel(MessageLogLite messageLogLite) {
        return "%s: %s (%s) ⇨ %s (%s) - %s%s".formatted(messageLogLite.getStartTime().format(DateUtils.FORMAT_DATE_TIME_FI),
                messageLogLite.getMetadata().getOrDefault(TOOL.name(), getTranslation("view.llmMonitor.unknownTool")),
                messageLogLite.getMetadata().getOrDefault(MODEL.name(), "-"),
                messageLogLite.getRespondingSystem(), messageLogLite.getStatusCode(),
                getTranslation("view.llmMonitor.messageChain", messageLogLite.getMessageChainId()),
                Optional.ofNullable(messageLogLite.getMetadata().get(ACTION.name())).map(action -> " (%s)".formatted(action)).orElse(""));
    }

    private void handleChatSelection(ComponentValueChangeEvent<Select<MessageLogLite>, MessageLogLite> event) {
        try {
            MessageLogLite messageLogLite = event.getValue();

            // A null value, for example when the items are replaced, is ignored so the fields keep
            // their last contents.
            if (messageLogLite == null) {
                return;
            }

            sendRequestButton.setEnabled(true);
            chatId = messageLogLite.getMetadata().get(CHAT_ID.name());
            messageChainId = messageLogLite.getMessageChainId();

            // The service resolves the full log entry by id. Its prompt template goes in the
            // editable area, its parsed response in the response area, and its filtered JSON in
            // the lower areas. Streamed responses are raw text, so that area's label changes.
            ChatLogService.ChatLogData chatLogData = chatLogService.handle(messageLogLite.getId());

            requestPromptArea.setValue(chatLogData.toPromptTemplate());
            llmResponseArea.setValue(printChatResponse(chatLogData.parseResponseContent()));
            requestJson.setValue(chatLogData.getFilteredRequest());
            responseJson.setValue(chatLogData.getFilteredResponse());
            responseJson.setLabel(chatLogData.isStreamResponse() ? getTranslation("view.llmMonitor.responseRaw") : getTranslation("view.llmMonitor.responseJson"));
        }
        catch(RuntimeException e) {
            LOG.error("Failed handling chat selection", e);
            Notification.show(getTranslation("view.llmMonitor.handlingFailed"), 5000, Notification.Position.MIDDLE);
        }
    }

    private void populateRequestSelect() {
        // Loads at most 500 chat requests, newest id first. They are grouped by the "ChatId"
        // metadata, with missing ids collected under "DEFAULT". Groups are ordered by
        // MESSAGE_LOG_COMPARATOR into a LinkedHashMap so that order survives. The merge function
        // is never reached, since the grouping keys are unique.
        Map<String, List<MessageLogLite>> messageLogItemsByChat = messageLogLiteRepository
                .findAll(isChatRequest(), PageRequest.of(0, Math.min(itemCount, 500), Sort.by("id").descending()))
                .stream()
                .collect(Collectors.groupingBy(m -> m.getMetadata().getOrDefault("ChatId", "DEFAULT")))
                .entrySet()
                .stream()
                .sorted(MESSAGE_LOG_COMPARATOR)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));

        // The flattened list keeps the group order, and each group's own entries stay newest
        // first.
        chatMessageSelect.setItems(messageLogItemsByChat.values().stream().flatMap(Collection::stream).toList());
        messageLogItemsByChat.entrySet().forEach(e -> {
            var hr = new Hr();

            hr.setHeight("3px");
            // Places a separator after each group's last, and thus oldest, entry so chats are
            // visually split in the dropdown.
            chatMessageSelect.addComponents(e.getValue().get(e.getValue().size() - 1), hr);
        });
        // Pushes the refreshed items to the browser when the view is attached; before attachment
        // there is no UI and nothing is pushed.
        getUI().ifPresent(UI::push);
    }

    private void handleSendRequestClick(ClickEvent<Button> event) {
        // The edited text is parsed as a prompt template with no variables and no extra list
        // entries. Only closing the reader can raise the IOException.
        try(var r = new StringReader(requestPromptArea.getValue())) {
            sendChatRequest(parse(r, Map.of(), List.of()));
        }
        catch(IOException e) {
            LOG.error("Failed closing reader", e);
        }
    }

    private void sendChatRequest(ChatPrompt chatPrompt) {
        // Model, chat id, tool name (the class's simple name) and the original message chain are
        // set as scopes only for this send. Try-with-resources closes them in reverse order
        // afterwards, so the resent request is logged alongside the original chain.
        try(var modelScope = MODEL.setForScope(chatPrompt.model().name());
                var chatIdScope = CHAT_ID.setForScope(chatId);
                var toolScope = TOOL.setForScope(getClass().getSimpleName());
                var messageChain = startMessageChain(messageChainId)) {
            var response = chatApi.send(chatPrompt);

            if(response.isSuccess()) {
                Notification.show(getTranslation("view.llmMonitor.requestSent"), 5000, Notification.Position.MIDDLE);
            }
            else {
                Notification.show(getTranslation("component.baseAi.error"), 5000, Notification.Position.MIDDLE);
            }
        }
    }

    /**
     * Appends the text content first, then each function call as "Function call:" followed by a
     * newline and "name arguments". A separator precedes a call only when something is already
     * written. For example, text "Hi" plus a call f with {"a":1} gives "Hi\n\n---\nFunction
     * call:\nf {"a":1}".
     */
    private static String printChatResponse(Optional<ChatResponse> chatResponse) {
        if(chatResponse.isEmpty()) {
            return "";
        }

        var builder = new StringBuilder();
        var response = chatResponse.get();

        response.getTextContent().ifPresent(builder::append);
        response.getFunctionCalls().forEach(fc -> {
            if(!builder.isEmpty()) {
                builder.append("\n\n---\n");
            }

            builder.append("Function call:").append('\n')
                .append(fc.getFunctionName()).append(' ').append(fc.getArgumentData());
        });

        return builder.toString();
    }

    private static Specification<MessageLogLite> isChatRequest() {
        // The intersection cast makes the lambda serializable as well as a Specification. The
        // query matches only log rows whose messageType equals "ChatRequest".
        return (Specification<MessageLogLite> & Serializable) (messageLog, query, builder) -> {
            return builder.equal(messageLog.get("messageType"), "ChatRequest");
        };
    }
}
