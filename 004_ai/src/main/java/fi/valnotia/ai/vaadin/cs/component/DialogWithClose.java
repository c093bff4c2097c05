/*
 * A dialog with a borderless close icon pinned to its top-right corner; the constructors can also
 * add content and a header title.
 */
package fi.valnotia.ai.vaadin.cs.component;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;

import org.vaadin.lineawesome.LineAwesomeIcon;

public class DialogWithClose extends Dialog {

	private final Button closeBtn = new Button(LineAwesomeIcon.TIMES_SOLID.create());

	public DialogWithClose() {
		closeBtn.addThemeVariants(ButtonVariant.LUMO_ICON,
				ButtonVariant.LUMO_TERTIARY);
		closeBtn.addClassName("absolute");
		closeBtn.getElement().getStyle().set("right", "var(--lumo-space-xs)");
		closeBtn.getElement().getStyle().set("top", "var(--lumo-space-xs)");
		closeBtn.addClickListener((event) -> {
			close();
		});

		add(closeBtn);
	}

	public DialogWithClose(Component... components) {
		// Each constructor chains to the no-argument one, so the close button is always the first
		// child, ahead of any given components.
		this();
		add(components);
	}

	public DialogWithClose(String title) {
		this();
		setHeaderTitle(title);
	}

	public DialogWithClose(String title, Component... components) {
		this(components);
		setHeaderTitle(title);
	}

}
