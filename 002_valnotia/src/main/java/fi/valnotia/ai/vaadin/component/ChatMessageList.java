/*
 * Holds chat entries in a vertically scrolling column and keeps a parallel list of them. That list
 * lets the newest entry be swapped, for example a loading placeholder replaced by the finished
 * answer.
 */
package fi.valnotia.ai.vaadin.component;

import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.dom.Style;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class ChatMessageList extends VerticalLayout {
	private static final long serialVersionUID = 1L;

	/**
	 * Tracks only items added through addItem, in display order, so its last element is the newest
	 * entry.
	 */
	private List<ChatAvatarItem> chatItems = new ArrayList<>();

	public ChatMessageList() {
		addClassNames("flex-auto");
		// The vertical scrollbar is always shown; with content-box sizing the 17px right padding
		// is added outside the content width.
		getStyle().set("overflow-x", "hidden").set("overflow-y", "scroll").setPaddingRight("17px").setBoxSizing(Style.BoxSizing.CONTENT_BOX);
	}

	public void addItem(ChatAvatarItem item, boolean isReplacement) {
		if (isReplacement) {
			// Replacement pops the last tracked item and removes it from the layout. For example,
			// [a, b] plus c as a replacement becomes [a, c]; on an empty list c is simply added.
			ChatAvatarItem replaceableItem = !chatItems.isEmpty() ? chatItems.remove(chatItems.size() - 1) : null;

			if (replaceableItem != null) {
				remove(replaceableItem);
			}
		}

		chatItems.add(item);
		add(item);
	}

	public void addItem(LocalDateTime sendTime, String message, String user, boolean isReplacement, boolean convertToHtml) {
		addItem(new ChatAvatarTextItem(sendTime, message, user, convertToHtml), isReplacement);
	}

	public void addItem(String message, String user, boolean isReplacement, boolean convertToHtml) {
		addItem(LocalDateTime.now(), message, user, isReplacement, convertToHtml);
	}

	public void addItem(String message, String user) {
		addItem(message, user, false, false);
	}

	public void reset() {
		// Both the tracking list and the layout children are cleared, keeping them in step.
		chatItems.clear();
		removeAll();
	}
}
