/*
 * Renders a chat entry whose content is a text message, optionally followed by a row of copy and
 * download actions. The message is shown either as HTML from ChatUtils.convertToHtml or as plain
 * text with its line breaks kept. All constructors end in the first one, which replaces a null
 * copy or download config with its disabled form and captures the current UI for the action
 * factory. The static generateContent is also called from ChatAvatarTextWithReasoningItem, so
 * changes to it affect both item types.
 */
package fi.valnotia.ai.vaadin.cs.component;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasText;
import com.vaadin.flow.component.Html;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import fi.valnotia.ai.vaadin.cs.util.ChatUtils;

import java.io.Serial;
import java.time.LocalDateTime;

/**
 * An avatar item in a chat.
 */
public class ChatAvatarTextItem extends ChatAvatarItem {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Null configs are replaced by disabled ones here, so generateContent can call their methods
     * without null checks. UI.getCurrent() returns null when called outside a thread bound to a
     * UI, and that null is passed on to the action factory.
     */
    public ChatAvatarTextItem(LocalDateTime sendTime,
                              Sender sender,
                              String message,
                              boolean convertToHtml,
                              ChatMessageActionButtonFactory.CopyConfig copyConfig,
                              ChatMessageActionButtonFactory.DownloadConfig downloadConfig) {
        super(sendTime,
              sender,
              generateMessageComponent(message,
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

    public ChatAvatarTextItem(LocalDateTime sendTime,
                              Sender sender,
                              String message,
                              boolean convertToHtml) {
        this(sendTime,
             sender,
             message,
             convertToHtml,
             null,
             null);
    }

    /**
     * Constructors that take the message first stamp the current time. Those without a
     * convertToHtml flag treat the message as plain text.
     */
    public ChatAvatarTextItem(String message,
                              Sender sender,
                              boolean convertToHtml,
                              ChatMessageActionButtonFactory.CopyConfig copyConfig) {
        this(LocalDateTime.now(),
             sender,
             message,
             convertToHtml,
             copyConfig,
             null);
    }

    public ChatAvatarTextItem(String message,
                              Sender sender,
                              boolean convertToHtml,
                              ChatMessageActionButtonFactory.CopyConfig copyConfig,
                              ChatMessageActionButtonFactory.DownloadConfig downloadConfig) {
        this(LocalDateTime.now(),
             sender,
             message,
             convertToHtml,
             copyConfig,
             downloadConfig);
    }

    public ChatAvatarTextItem(String message,
                              Sender sender,
                              ChatMessageActionButtonFactory.CopyConfig copyConfig) {
        this(message,
             sender,
             false,
             copyConfig,
             null);
    }

    public ChatAvatarTextItem(String message,
                              Sender sender,
                              ChatMessageActionButtonFactory.CopyConfig copyConfig,
                              ChatMessageActionButtonFactory.DownloadConfig downloadConfig) {
        this(message,
             sender,
             false,
             copyConfig,
             downloadConfig);
    }

    public ChatAvatarTextItem(String message, Sender sender) {
        this(message,
             sender,
             false,
             null,
             null);
    }

    protected static Component generateMessageComponent(String message,
                                                        boolean convertToHtml,
                                                        Sender sender,
                                                        UI ui,
                                                        ChatMessageActionButtonFactory.CopyConfig copyConfig,
                                                        ChatMessageActionButtonFactory.DownloadConfig downloadConfig) {
        // Both the raw message and the formatted text are kept. The formatted text is displayed,
        // both go into the copy value, and the raw message is also passed on to the action bar.
        String formattedText = convertToHtml ? ChatUtils.convertToHtml(message) : message;

        return generateContent(copyConfig,
                               downloadConfig,
                               message,
                               formattedText,
                               generateMessage(formattedText,
                                               convertToHtml),
                               sender,
                               ui);
    }

    protected static Component generateContent(ChatMessageActionButtonFactory.CopyConfig copyConfig,
                                               ChatMessageActionButtonFactory.DownloadConfig downloadConfig,
                                               String message,
                                               String formattedText,
                                               Component messageContent,
                                               Sender sender,
                                               UI ui) {
        // The configs are asked per sender, so one config can show a button on some entries and
        // not on others.
        boolean hasCopyButton = copyConfig.shouldAddCopyButton(sender);
        boolean hasDownloadButton = downloadConfig.shouldAddDownloadButton(sender);

        // With neither action enabled, the message component is returned unwrapped and no extra
        // layout is added.
        if (!hasCopyButton && !hasDownloadButton) {
            return messageContent;
        }

        try {
            VerticalLayout layout = new VerticalLayout();
            layout.setPadding(false);
            layout.setSpacing(false);

            layout.add(messageContent);

            // A config whose check failed is passed as disabled, so the factory is only offered
            // the buttons approved for this sender.
            Component actionMenuBar = ChatMessageActionButtonFactory.createActionMenuBar(
                    new ChatMessageActionButtonFactory.CopyValue(message, formattedText),
                    message,
                    hasCopyButton ? copyConfig : ChatMessageActionButtonFactory.CopyConfig.disabled(),
                    hasDownloadButton ? downloadConfig : ChatMessageActionButtonFactory.DownloadConfig.disabled(),
                    ui);

            // A null bar leaves the layout holding only the message.
            if (actionMenuBar != null) {
                HorizontalLayout buttonsLayout = new HorizontalLayout();
                buttonsLayout.setSpacing(true);
                buttonsLayout.setPadding(false);
                buttonsLayout.add(actionMenuBar);
                layout.add(buttonsLayout);
            }

            return layout;
        } catch (RuntimeException e) {
            return messageContent;
        }
    }

    /**
     * Vaadin's Html needs markup with exactly one root element and throws otherwise; since this
     * runs outside the try in generateContent, such a failure reaches the constructor. Plain text
     * goes into a div whose pre-wrap keeps line breaks and runs of spaces while still wrapping
     * long lines.
     */
    protected static Component generateMessage(String message,
                                               boolean convertToHtml) {
        if (convertToHtml) {
            return new Html(message);
        } else {
            var div = new Div(message);
            div.setWhiteSpace(HasText.WhiteSpace.PRE_WRAP);

            return div;
        }
    }
}
