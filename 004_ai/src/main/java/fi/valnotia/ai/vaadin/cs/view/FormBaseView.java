/*
 * Builds a chat view from a form definition. setParameter takes the form name from the route and
 * loads "<form>.yaml" through FormHandler. It then adds the form's components, a submit button, a
 * message list and the chat component. On submit, the component values are filled into the form's
 * prompt template, the prompt is stored and sent through ChatApi, and the streamed reply is
 * redrawn chunk by chunk. Follow-up chat prompts are built by createChatPrompt on top of the
 * prompt from the last submit, so they rely on a submit having happened first.
 */
package fi.valnotia.ai.vaadin.cs.view;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.messages.MessageList;
import com.vaadin.flow.component.messages.MessageListItem;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.dom.Element;
import com.vaadin.flow.router.BeforeEvent;
import com.vaadin.flow.router.HasDynamicTitle;
import com.vaadin.flow.router.HasUrlParameter;
import com.vaadin.flow.router.Location;
import com.vaadin.flow.router.OptionalParameter;
import com.vaadin.flow.router.QueryParameters;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.persistence.ChatRepository;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.provider.openai.OpenAiRequestGenerator;
import fi.valnotia.ai.vaadin.cs.PromptRepository;
import fi.valnotia.ai.vaadin.cs.component.AiChatComponent;
import fi.valnotia.ai.vaadin.cs.entity.Prompt;
import fi.valnotia.ai.vaadin.cs.form.FormHandler;
import fi.valnotia.ai.vaadin.cs.util.AiChatComponentFactory;
import fi.valnotia.ai.vaadin.cs.util.ChatUtils;
import fi.valnotia.basics.spring.util.MessageChainUtils;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class FormBaseView extends ChatBaseView implements HasUrlParameter<String>, HasDynamicTitle {

  private static final long serialVersionUID = 1L;

  private final PromptRepository promptRepository;
  private final ChatApi chatApi;
  private final FormHandler formHandler;
  private final MessageList chatMessageList = new MessageList();
  /**
   * Assistant replies collected in this view; passed to the template on each submit and put ahead
   * of recent history in follow-up prompts, cleared by reset.
   */
  private final List<Message> chatMessages = new ArrayList<>();
  /**
   * Form components keyed by their id; the same map drives both the layout and the values read
   * back on submit.
   */
  private final Map<String, Component> componentsById = new LinkedHashMap<>();
  private AiChatComponent aiChatComponent;

  private FormHandler.FormStructure formStructure;
  private String title = "";
  /**
   * Replaced on every submit and used as the base builder for every follow-up prompt.
   */
  private ChatPrompt chatPrompt;
  /**
   * Makes startChatIfExists act once per view instance, so later navigations handled by this
   * instance do not load chat history from the query again.
   */
  private boolean isAlreadyCalled = false;

  @Autowired
  public FormBaseView(
    ChatApi chatApi,
    FormHandler formHandler,
    ChatRepository chatRepository,
    PromptRepository promptRepository,
    AiChatComponentFactory factory
  ) {
    super(factory);
    this.chatApi = chatApi;
    this.formHandler = formHandler;
    this.promptRepository = promptRepository;
  }

  @Override
  @PostConstruct
  public void init() {
    // The base builds the chat component; the view itself is built in setParameter.
    super.init();
    removeAll();
    aiChatComponent = getChatComponent();
  }

  @Override
  public void setParameter(BeforeEvent event, @OptionalParameter String form) {
    if(form != null) {
      // split takes a regex, hence the escaped "?"; for "travel?chatId=5" only "travel" is kept as
      // the form name.
      String[] parts = form.split("\\?");
      form = parts[0];
      // Reset runs before history is loaded, otherwise the reset of the chat component would wipe
      // the history just started.
      reset(form);
      startChatIfExists(event);

      aiChatComponent.setChatType(form);

      formStructure = formHandler.loadForm("%s.yaml".formatted(form));

      if(formStructure == null) {
        // On a missing form the view stays empty after the reset, apart from a six-second
        // notification.
        Notification.show(getTranslation("view.formBaseView.formCreationFailed"), 6000, Notification.Position.MIDDLE);
        return;
      }

      title = formStructure.form().getTitleName();

      // Only a BaseLayout parent gets the form title; other parents are left unchanged.
      getParent().ifPresent(parent -> {
        if(parent instanceof BaseLayout) {
          ((BaseLayout) parent).updateTitle(title);
        }
      });

      // Duplicate ids keep only the last component. The map keeps insertion order, so the components
      // are added in the defined order.
      formStructure.flowComponents().forEach(fc -> componentsById.put(fc.id(), fc.component()));

      add(componentsById.values());

      Button submitButton = new Button(getTranslation("view.formBaseView.submit"));
      submitButton.setWidthFull();
      // The intersection cast makes the lambda Serializable so the listener can be serialized with
      // the session.
      submitButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> handleSubmitEvent(formStructure));
      add(submitButton);

      VerticalLayout chatContainer = new VerticalLayout();
      chatContainer.addClassNames("flex-auto", "overflow-hidden");
      chatContainer.add(chatMessageList);

      add(chatContainer, aiChatComponent);
      expand(chatMessageList);

      // Chat input stays off until a submit turns it on, even though startChatIfExists enabled it
      // moments earlier.
      aiChatComponent.setInputEnabled(false);
    }
  }

  /**
   * The system message is ignored. All stored replies are added, then at most the last four
   * history messages: with 10 messages the sublist is indices 6 to 9, with 3 it is max(-1, 0) = 0
   * to 3, all of them.
   */
  @Override
  protected ChatPrompt createChatPrompt(Optional<String> systemMessage, List<Message> chatHistoryMessages) {
    return chatPrompt.builder()
      .addAll(chatMessages)
      .addAll(
        chatHistoryMessages.subList(
          Math.max(chatHistoryMessages.size() - 4, 0),
          chatHistoryMessages.size()
        )
      )
      .build();
  }

  @Override
  public void startChatIfExists(BeforeEvent event) {
    if (isAlreadyCalled) {
      return; // Exit if already called
    }
    isAlreadyCalled = true;

    Location location = event.getLocation();
    QueryParameters queryParameters = location.getQueryParameters();

    // tool-redirect is checked only for presence; its value is never read.
    Optional<String> chatIdParam = queryParameters.getSingleParameter("chatId");
    boolean isRedirected = queryParameters.getSingleParameter("tool-redirect").isPresent();

    chatIdParam.ifPresent(id -> getChatComponent().startChatWithHistory(id, isRedirected));

    aiChatComponent.setInputEnabled(true);
  }

  /**
   * Clears the layout, the component map, the stored replies, the shown messages and the chat
   * component so a new form starts from nothing.
   */
  private void reset(String form) {
    removeAll();
    componentsById.clear();
    chatMessages.clear();

    chatMessageList.setItems();

    aiChatComponent.reset();
  }

  private void handleSubmitEvent(FormHandler.FormStructure formStructure) {
    try(
      Reader reader = new StringReader(formStructure.promptTemplate());
      MessageChainUtils.MessageChain mc = MessageChainUtils.startMessageChain()
    ) {
      // Taken before any turn of this submit is saved, so it tells whether this submit opens the
      // chat.
      boolean isFirstChatMessage = aiChatComponent.getChat().getChatTurns().isEmpty();
      Map<String, Object> propertyMap = createPropertyMap();

      // The "stream" parameter makes the reply arrive in chunks, which handleResponse subscribes
      // to.
      chatPrompt = ChatPrompt.fromTemplate(reader, propertyMap, chatMessages).builder().setParameter("stream", true).build();
      aiChatComponent.setInputEnabled(true);

      // The request, rendered in OpenAI format, and its token count are saved before the prompt is
      // sent.
      Prompt prompt = new Prompt(OpenAiRequestGenerator.generate(chatPrompt), chatPrompt.tokenCount());
      promptRepository.save(prompt);

      // The chat keeps no system messages: the template's system message is sent, not stored.
      if (isFirstChatMessage) {
        aiChatComponent.setSummary(formStructure.form().name());
      }

      // The value of the last component in the form's own order is saved as the user turn; it is
      // null when that component yields no value.
      String lastInputValue = Optional.ofNullable(propertyMap.get(formStructure.flowComponents().get(formStructure.flowComponents().size() - 1).id()))
        .map(Object::toString)
        .orElse(null);
      aiChatComponent.saveUserMessageAsTurn(lastInputValue, chatPrompt.model());

      // The reply text returned by handleResponse is not used here.
      handleResponse(chatApi.send(chatPrompt), prompt, chatPrompt.model());
    }
    catch (IOException e) {
      // Failures from reading the template or closing the resources are rethrown unchecked.
      throw new UncheckedIOException("Failed reading prompt template", e);
    }
  }

  private String handleResponse(ChatResponse response, Prompt prompt, Model<ChatApi> model) {
    String assistantResponse = null;
    // One timestamp is shared by the pending item and the final item, so the final text replaces
    // the pending one in place.
    var sendInstant = ChatUtils.currentTimeHelsinki();

    // Snapshot of the items shown before this reply; each redraw shows the snapshot plus a single
    // AI item, so chunks replace each other instead of piling up.
    List<MessageListItem> existingMessages = new ArrayList<>(chatMessageList.getItems());

    StringBuilder builder = new StringBuilder();

    response.addSubscriber(chunk -> {
      builder.append(chunk);
      // The text received so far, with "..." appended to mark it as unfinished.
      var pendingMessage = new MessageListItem(builder + "...", sendInstant, "AI");
      // The chunks arrive on the model's stream thread, which does not hold the session lock.
      getUI().ifPresent(ui -> ui.access(() -> {
        chatMessageList.setItems(Stream.concat(existingMessages.stream(), Stream.of(pendingMessage)).toList());
        ui.push();
      }));
    });

    // The final text replaces the pending item. Only a non-null reply is added to chatMessages and
    // saved; a failure saves its result state as the assistant message.
    if (response.isSuccess()) {
      assistantResponse = response.getTextContent().orElse(null);
      if(assistantResponse != null) {
        chatMessages.add(Message.assistant(assistantResponse));

        var message = new MessageListItem(assistantResponse, sendInstant, "AI");
        // Queued behind the chunks' updates, which wait for this request to release the lock, so
        // the final text is the one left shown.
        getUI().ifPresent(ui -> ui.access(() -> chatMessageList.setItems(Stream.concat(existingMessages.stream(), Stream.of(message)).toList())));
        getUI().ifPresent(UI::push);

        aiChatComponent.saveAssistantMessageAsTurn(assistantResponse, model);
      }
    } else {
      aiChatComponent.saveAssistantMessageAsTurn(response.getResultState(), model);
    }

    return assistantResponse;
  }

  private Map<String, Object> createPropertyMap() {
    // A TreeMap orders the properties by component id, not by form order; ids "name" and "age"
    // come out as age, name.
    Map<String, Object> result = new TreeMap<>();

    for(Map.Entry<String, Component> entry : componentsById.entrySet()) {
      result.put(entry.getKey(), getValue(entry.getValue()));
    }

    return result;
  }

  private static Object getValue(Component component) {
    Element element = component.getElement();

    // A select's DOM "value" is its item key, so its chosen item is read instead. Other fields give
    // the DOM "value" property as a string; components without one yield null.
    if (component instanceof Select<?> select) {
      return select.getValue();
    }
    return element != null ? element.getProperty("value") : null;
  }

  @Override
  public String getPageTitle() {
    // Empty until a form loads, and stays empty if the form fails to load.
    return title;
  }
}
