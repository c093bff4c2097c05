/*
 * Shows a placeholder chat entry, stamped with the current time, that holds an optional message
 * above a full-width indeterminate progress bar.
 */
package fi.valnotia.ai.vaadin.component;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.progressbar.ProgressBar;

import fi.valnotia.utils.string.StringUtils;

public class ChatAvatarLoadingItem extends ChatAvatarItem {
	private static final long serialVersionUID = 1L;

	public ChatAvatarLoadingItem(String user) {
		this(user, null);
	}

	public ChatAvatarLoadingItem(String user, String message) {
		super(user, generateContent(message));
	}

	/**
	 * The message paragraph is skipped when StringUtils.hasText rejects it, which leaves just the
	 * progress bar.
	 */
	protected static Component generateContent(String message) {
		ProgressBar progressBar = new ProgressBar();
		progressBar.setIndeterminate(true);
		progressBar.setWidthFull();

		Div content = new Div();

		if (StringUtils.hasText(message)) {
			content.add(new Paragraph(message));
		}

		content.add(progressBar);
		content.setWidthFull();

		return content;
	}

}
