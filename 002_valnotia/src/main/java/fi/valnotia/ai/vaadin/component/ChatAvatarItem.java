/*
 * Lays out one chat entry as a horizontal row: an avatar for the user, then a column with a header
 * (user name, then send time) above caller-supplied content. Subclasses build their content in
 * static helpers and pass it to one of the two constructors.
 */
package fi.valnotia.ai.vaadin.component;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Composite;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.avatar.Avatar;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import fi.valnotia.utils.DateUtils;

import java.time.LocalDateTime;

public class ChatAvatarItem extends Composite<HorizontalLayout> implements HasSize {
	private static final long serialVersionUID = 1L;

	public ChatAvatarItem(LocalDateTime sendTime, String user, Component content) {
		getContent().setAlignItems(FlexComponent.Alignment.START);

		VerticalLayout column = new VerticalLayout(generateHeader(sendTime, user), content);
		column.setPadding(false);
		column.setSpacing(false);

		getContent().add(column);
		getContent().getStyle().set("line-height", "var(--lumo-line-height-m)");
		// The avatar is added last but placed first, so it appears left of the column.
		getContent().addComponentAsFirst(new Avatar(user));
	}

	public ChatAvatarItem(String user, Component content) {
		// The send time defaults to the moment of construction.
		this(LocalDateTime.now(), user, content);
	}

	private static Div generateHeader(LocalDateTime sendTime, String user) {
		Div result = new Div();

		Span userPart = new Span(user);
		userPart.getStyle().set("margin-right", "var(--lumo-space-s)");

		// sendTime must not be null; it is formatted with DateUtils.FORMAT_DATE_TIME_FI and shown
		// smaller in the secondary text color.
		Span dateTimePart = new Span(sendTime.format(DateUtils.FORMAT_DATE_TIME_FI));
		dateTimePart.getStyle().set("color", "var(--lumo-secondary-text-color)").set("font-size", "var(--lumo-font-size-s)");

		result.add(userPart, dateTimePart);

		return result;
	}
}
