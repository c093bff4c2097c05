/*
 * Renders a chat entry that shows a model's reasoning text together with its answer. In HTML mode
 * the reasoning sits in a collapsible accordion panel above the converted answer. In plain mode
 * both are stacked as pre-wrapped text and the reasoning is always visible. Constructors turn null
 * configs into disabled ones, and generateMessage hands the combined content to
 * ChatAvatarTextItem.generateContent, which adds copy and download actions built from the answer
 * alone.
 */
package fi.valnotia.ai.vaadin.cs.component;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasText;
import com.vaadin.flow.component.Html;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.accordion.Accordion;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import fi.valnotia.ai.vaadin.cs.util.ChatUtils;

import java.io.Serial;
import java.time.LocalDateTime;

public class ChatAvatarTextWithReasoningItem extends ChatAvatarItem {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * reasoningMode only matters when convertToHtml is true. UI.getCurrent() is captured here and
     * may be null outside a UI-bound thread.
     */
    public ChatAvatarTextWithReasoningItem(LocalDateTime sendTime,
                                           AiChatComponent.ReasoningMode reasoningMode,
                                           String reasoning,
                                           String message,
                                           Sender sender,
                                           boolean convertToHtml,
                                           ChatMessageActionButtonFactory.CopyConfig copyConfig,
                                           ChatMessageActionButtonFactory.DownloadConfig downloadConfig) {
        super(sendTime,
              sender,
              generateMessage(reasoningMode,
                              reasoning,
                              message,
                              convertToHtml,
                              sender,
                              UI.getCurrent(),
                              copyConfig != null ?
                                      copyConfig :
                                      ChatMessageActionButtonFactory.CopyConfig.disabled(),
                              downloadConfig != null ?
                                      downloadConfig :
                                      ChatMessageActionButtonFactory.DownloadConfig.disabled()));
    }

    public ChatAvatarTextWithReasoningItem(LocalDateTime sendTime,
                                           AiChatComponent.ReasoningMode reasoningMode,
                                           String reasoning,
                                           String message,
                                           Sender sender,
                                           boolean convertToHtml) {
        this(sendTime,
             reasoningMode,
             reasoning,
             message,
             sender,
             convertToHtml,
             null,
             null);
    }

    /**
     * These overloads stamp the current time as the send time; every overload of this class takes
     * an explicit convertToHtml flag.
     */
    public ChatAvatarTextWithReasoningItem(AiChatComponent.ReasoningMode reasoningMode,
                                           String reasoning,
                                           String message,
                                           Sender sender,
                                           boolean convertToHtml,
                                           ChatMessageActionButtonFactory.CopyConfig copyConfig) {
        this(LocalDateTime.now(),
             reasoningMode,
             reasoning,
             message,
             sender,
             convertToHtml,
             copyConfig,
             null);
    }


    public ChatAvatarTextWithReasoningItem(AiChatComponent.ReasoningMode reasoningMode,
                                           String reasoning,
                                           String message,
                                           Sender sender,
                                           boolean convertToHtml,
                                           ChatMessageActionButtonFactory.CopyConfig copyConfig,
                                           ChatMessageActionButtonFactory.DownloadConfig downloadConfig) {
        this(LocalDateTime.now(),
             reasoningMode,
             reasoning,
             message,
             sender,
             convertToHtml,
             copyConfig,
             downloadConfig);
    }

    public ChatAvatarTextWithReasoningItem(AiChatComponent.ReasoningMode reasoningMode,
                                           String reasoning,
                                           String message,
                                           Sender sender,
                                           boolean convertToHtml) {
        this(LocalDateTime.now(),
             reasoningMode,
             reasoning,
             message,
             sender,
             convertToHtml,
             null,
             null);
    }

    /**
     * Only the answer is converted, and the reasoning is always inserted as plain text. The action
     * factory receives the raw and formatted answer but not the reasoning.
     */
    protected static Component generateMessage(AiChatComponent.ReasoningMode reasoningMode,
                                               String reasoning,
                                               String message,
                                               boolean convertToHtml,
                                               Sender sender,
                                               UI ui,
                                               ChatMessageActionButtonFactory.CopyConfig copyConfig,
                                               ChatMessageActionButtonFactory.DownloadConfig downloadConfig) {
        String formattedText = convertToHtml ? ChatUtils.convertToHtml(message) : message;

        return ChatAvatarTextItem.generateContent(copyConfig,
                                                  downloadConfig,
                                                  message,
                                                  formattedText,
                                                  generateContent(formattedText,
                                                                  reasoning,
                                                                  convertToHtml,
                                                                  reasoningMode),
                                                  sender,
                                                  ui);
    }

    /**
     * Here message is already the formatted text from generateMessage, not the raw message.
     */
    private static Component generateContent(String message,
                                             String reasoning,
                                             boolean convertToHtml,
                                             AiChatComponent.ReasoningMode reasoningMode) {
        // The reasoning div is built once and used in both branches: it is italic, pre-wrapped and
        // spaced 10px from what follows.
        var reasoningContainer = new Div(reasoning);
        reasoningContainer.setWhiteSpace(HasText.WhiteSpace.PRE_WRAP);
        reasoningContainer.getStyle().set("font-style", "italic");
        reasoningContainer.getStyle().setMarginBottom("10px");

        if (convertToHtml) {
            var contentLayout = new VerticalLayout();
            contentLayout.setSpacing(false);
            contentLayout.setPadding(false);

            var reasoningLayout = new VerticalLayout(reasoningContainer);
            reasoningLayout.setSpacing(false);
            reasoningLayout.setPadding(false);

            var reasoningAccordion = new Accordion();
            // contentLayout serves here only as a component to call getTranslation on, because
            // this method is static. The panel is titled with the common.reasoning translation.
            reasoningAccordion.add(contentLayout.getTranslation("common.reasoning"),
                                   reasoningLayout);

            // Only CLOSED collapses the panel. Any other mode, including null, leaves the
            // accordion in its default state, in which Vaadin opens the first added panel.
            if (reasoningMode == AiChatComponent.ReasoningMode.CLOSED) {
                reasoningAccordion.close();
            }

            // Html needs the converted answer to have exactly one root element. Otherwise
            // construction fails here, before the fallback in ChatAvatarTextItem.generateContent
            // can apply.
            contentLayout.add(reasoningAccordion,
                              new Html(message));

            return contentLayout;
        } else {
            // Plain mode ignores reasoningMode, so the reasoning is always shown above the answer.
            var messageContainer = new Div(message);
            messageContainer.setWhiteSpace(HasText.WhiteSpace.PRE_WRAP);

            return new Div(reasoningContainer,
                           messageContainer);
        }
    }
}
