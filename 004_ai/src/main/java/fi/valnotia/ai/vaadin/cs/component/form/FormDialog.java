/*
 * Shows a form in a dialog with an optional heading and one button that closes it. Open listeners
 * run before the dialog opens, and the Supplier overload uses one to load a value into the form.
 * Save listeners get the form's value on every close(), whether it comes from the button or from
 * other code.
 */
package fi.valnotia.ai.vaadin.cs.component.form;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.shared.Registration;

import fi.valnotia.ai.vaadin.cs.HasValueGetterSetter;
import fi.valnotia.utils.string.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class FormDialog<F extends Component & HasValueGetterSetter<FType>, FType> extends Dialog implements HasValueGetterSetter<FType> {

	private static final long serialVersionUID = 1L;

	private final List<Consumer<FType>> onCloseListeners = new ArrayList<>();
	private final List<Runnable> onOpenListeners = new ArrayList<>();

	private final F content;
	private final String title;
	private final Button saveBtn = new Button(this.getTranslation("common.close"));

	public FormDialog(F content, String titleKey, boolean translateTitle) {
		if (translateTitle) {
			// With translateTitle set, titleKey is a translation key; otherwise it is the heading
			// text itself.
			this.title = this.getTranslation(titleKey);
		} else {
			this.title = titleKey;
		}
		this.content = content;
		this.setWidth("75%");
		this.addFields();

		// Registered first, so it runs before later open listeners; the button reads Save when any
		// save listener exists at open time, else Close. The block lambda returns nothing, so it
		// binds to the Runnable overload.
		this.addOpenListener(() -> {
			this.saveBtn.setText(this.onCloseListeners.size() > 0
					? this.getTranslation("common.save")
					: this.getTranslation("common.close"));
		});
	}

	public FormDialog(F content, String title) {
		this(content, title, false);
	}

	public FormDialog(F content) {
		this(content, null);
	}

	@Override
	public void setValue(FType value) {
		this.content.setValue(value);
	}

	@Override
	public FType getValue() {
		return this.content.getValue();
	}

	@Override
	public void open() {
		// Listeners run before super.open(), so a value they set is already in the form when the
		// dialog shows.
		this.onOpenListeners.forEach(Runnable::run);
		super.open();
	}

	@Override
	public void close() {
		// getValue() is read once per listener, before super.close().
		this.onCloseListeners.forEach(listener -> listener.accept(this.getValue()));
		super.close();
	}

	public String getTitle() {
		return this.title;
	}

	public F getContent() {
		return this.content;
	}

	public Registration addOpenListener(Runnable onOpen) {
		return Registration.addAndRemove(this.onOpenListeners, onOpen);
	}

	public Registration addOpenListener(Supplier<FType> onOpen) {
		return this.addOpenListener(() -> {
			this.setValue(onOpen.get());
		});
	}

	public Registration addSaveClickListener(Consumer<FType> onSave) {
		return Registration.addAndRemove(this.onCloseListeners, onSave);
	}

	public Registration addSaveClickListener(Runnable onSave) {
		return this.addSaveClickListener(val -> onSave.run());
	}

	private void addFields() {
		// The one-argument constructor passes a null title; a heading is added only when
		// StringUtils.hasText accepts it.
		if (StringUtils.hasText(this.title)) {
			this.add(new H2(this.title));
		}

		this.add(this.content);

        this.saveBtn.addClickListener((ComponentEventListener & Serializable) event -> {
			this.close();
		});
		this.add(this.saveBtn);
	}

}
