/*
 * Holds chat avatar items in a column that always scrolls vertically and never horizontally.
 * chatItems mirrors the children in insertion order, so the last-added item can be found and
 * removed.
 */
package fi.valnotia.ai.vaadin.cs.component;

import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.dom.Style;

import java.util.ArrayList;
import java.util.List;

public class ChatMessageList extends VerticalLayout {
	private static final long serialVersionUID = 1L;
	
	private List<ChatAvatarItem> chatItems = new ArrayList<>();

	public ChatMessageList() {
		addClassNames("flex-auto");
		getStyle()
				.set("overflow-x", "hidden")
				.set("overflow-y", "scroll")
				.setPaddingRight("17px")
				.setBoxSizing(Style.BoxSizing.CONTENT_BOX);
	}
	
	public void addItem(final ChatAvatarItem item, final boolean isReplacement) {
		if (isReplacement) {
			removeLastItem();
		}
		
		chatItems.add(item);
		add(item);
	}

	/**
	 * The new item keeps the old one's place on screen but goes to the end of chatItems, so
	 * removeLastItem afterwards removes it.
	 */
	public void addItem(final ChatAvatarItem item, final ChatAvatarItem oldItem) {
		chatItems.remove(oldItem);
		chatItems.add(item);
		replace(oldItem, item);
	}
	
	public void removeLastItem() {
		// An empty list yields null, which removeItem ignores.
		ChatAvatarItem removable = !chatItems.isEmpty() ? chatItems.remove(chatItems.size() - 1) : null;

		removeItem(removable);
	}
	
	public void removeItem(final ChatAvatarItem item) {
		if (item == null) {
			return;
		}

		chatItems.remove(item);
		remove(item);
	}
	
	public void reset() {
		chatItems.clear();
		removeAll();
	}
	
}
