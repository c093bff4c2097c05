/*
 * Builds a Vaadin dialog that tells the user which file extensions are accepted. It shows a
 * translated heading and text above the comma-joined extension list, with a centered OK button
 * that closes the dialog. createFileInfoDialog is the only public entry point, and each private
 * builder wraps the result of the next: the content div goes into a stretch layout, that layout
 * sits under the heading, and the button row is appended last.
 */
package fi.valnotia.ai.vaadin.cs.component;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Emphasis;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import fi.valnotia.ai.vaadin.cs.component.i18n.VaadinTranslations;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

public class FileInfoDialogUtils {

	/**
	 * The private constructor means the class is used only through its static factory method.
	 */
	private FileInfoDialogUtils() {
	}

	public static Dialog createFileInfoDialog(VaadinTranslations t, List<String> extensions) {
		Dialog dialog = new Dialog();

		// The accessible label is translated through the current UI rather than through t, so this
		// must run where UI.getCurrent() is set.
		dialog.getElement()
				.setAttribute("aria-label", UI.getCurrent().getTranslation("component.fileInfoDialog.label"));

		VerticalLayout dialogLayout = createDialogLayout(dialog, t, extensions);
		dialog.add(dialogLayout);
		return dialog;
	}

	private static VerticalLayout createDialogLayout(Dialog dialog, VaadinTranslations t, List<String> extensions) {
		VerticalLayout dialogLayout = createDialogBaseLayout(t, extensions);

		// The intersection cast makes the lambda Serializable so the listener can be stored with a
		// serialized session; it closes the dialog instance captured from createFileInfoDialog.
		Button confirmButton = new Button("OK", (ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
			dialog.close();
		});
		confirmButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);

		HorizontalLayout buttonLayout = new HorizontalLayout(confirmButton);

		buttonLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.CENTER);
		dialogLayout.add(buttonLayout);

		return dialogLayout;
	}

	private static VerticalLayout createDialogBaseLayout(VaadinTranslations t, List<String> extensions) {
		H2 heading = new H2(t.getTranslation("component.fileInfoDialog.title"));
		heading.getStyle()
				.set("margin", "var(--lumo-space-m) 0 0 0")
				.set("font-size", "1.5em")
				.set("font-weight", "bold");

		VerticalLayout contentLayout = new VerticalLayout(createDialogContent(t, extensions));
		contentLayout.setSpacing(false);
		contentLayout.setPadding(false);
		contentLayout.setAlignItems(FlexComponent.Alignment.STRETCH);

		VerticalLayout dialogLayout = new VerticalLayout(heading, contentLayout);
		dialogLayout.setPadding(false);
		dialogLayout.setAlignItems(FlexComponent.Alignment.STRETCH);
		// The fixed 300px width is capped at 100%, so the dialog shrinks on viewports narrower
		// than that.
		dialogLayout.getStyle().set("width", "300px").set("max-width", "100%");

		return dialogLayout;
	}

	private static Component createDialogContent(VaadinTranslations t, List<String> extensions) {
		Div div = new Div();
		div.add(new Paragraph(t.getTranslation("component.fileInfoDialog.content")));
		// Extensions are joined in list order, so ["png", "jpg"] becomes "png, jpg", and an empty
		// list gives an empty emphasis.
		Paragraph content = new Paragraph(
				new Emphasis(extensions.stream().collect(Collectors.joining(", "))));
		// break-word lets a long extension list that has no spaces wrap inside the 300px width
		// instead of overflowing.
		content.getStyle().set("word-wrap", "break-word");
		div.add(content);
		return div;
	}

}
