/*
 * Shows a chat entry whose content is an optional message paragraph above a full-width
 * indeterminate progress bar.
 */
package fi.valnotia.ai.vaadin.cs.component;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.progressbar.ProgressBar;

import fi.valnotia.utils.string.StringUtils;

import java.io.Serial;

public class ChatAvatarLoadingItem extends ChatAvatarItem {

    @Serial
    private static final long serialVersionUID = 1L;

    public ChatAvatarLoadingItem(Sender sender) {
        this(sender, null);
    }

    public ChatAvatarLoadingItem(Sender sender, String message) {
        super(sender,
              generateContent(message));
    }

    protected static Component generateContent(String message) {
        var progressBar = new ProgressBar();
        // Indeterminate mode animates without any progress fraction. The paragraph is skipped when
        // StringUtils.hasText rejects the message.
        progressBar.setIndeterminate(true);
        progressBar.setWidthFull();

        var content = new Div();

        if (StringUtils.hasText(message)) {
            content.add(new Paragraph(message));
        }
        content.add(progressBar);
        content.setWidthFull();

        return content;
    }
}
