/*
 * Shows one text message at a given send time, either rendered as HTML or as plain text.
 */
package fi.valnotia.ai.vaadin.component;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasText;
import com.vaadin.flow.component.Html;
import com.vaadin.flow.component.html.Div;

import fi.valnotia.ai.vaadin.util.ChatUtils;

import java.time.LocalDateTime;

public class ChatAvatarTextItem extends ChatAvatarItem {
	private static final long serialVersionUID = 1L;

	public ChatAvatarTextItem(LocalDateTime sendTime, String message, String user, boolean convertToHtml) {
		super(sendTime, user, generateMessage(message, convertToHtml));
	}

	/**
	 * With convertToHtml the message goes through ChatUtils.convertToHtml into an Html component,
	 * which expects markup with one root element. Otherwise a Div shows it as text with pre-wrap,
	 * keeping line breaks and runs of spaces.
	 */
	protected static Component generateMessage(String message, boolean convertToHtml) {
		if (convertToHtml) {
			return new Html(ChatUtils.convertToHtml(message));
		} else {
			Div div = new Div(message);
			div.setWhiteSpace(HasText.WhiteSpace.PRE_WRAP);

			return div;
		}
	}

}
