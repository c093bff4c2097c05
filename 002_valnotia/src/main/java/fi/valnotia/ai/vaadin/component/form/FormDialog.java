/*
 * Dialog that wraps any form component with getValue/setValue and forwards both calls to it. Open
 * listeners run before the dialog is shown, usually to load a value into the form. Save listeners
 * run on each call of close and receive the form's value at that moment. The single button closes
 * the dialog. It reads "save" when any save listener is registered at open time, and "close"
 * otherwise.
 */
package fi.valnotia.ai.vaadin.component.form;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.shared.Registration;

import fi.valnotia.ai.vaadin.entity.HasValueGetterSetter;
import fi.valnotia.utils.string.StringUtils;

import java.io.Serial;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class FormDialog<F extends Component & HasValueGetterSetter<FType>, FType> extends Dialog implements HasValueGetterSetter<FType> {

	@Serial
	private static final long serialVersionUID = 1L;

	private final List<Consumer<FType>> onCloseListeners = new ArrayList<>();
	private final List<Runnable> onOpenListeners = new ArrayList<>();

	private final F content;
	private final String title;

	/**
	 * The initial label is replaced on every open by the listener added in the constructor.
	 */
	private final Button saveBtn = new Button(getTranslation("common.close"));

	public FormDialog(final F content, final String titleKey, final boolean translateTitle) {
		if (translateTitle) {
			this.title = getTranslation(titleKey);
		} else {
			this.title = titleKey;
		}
		this.content = content;
		setWidth("75%");
		addFields();
		// Registered first, so it runs before any open listener added later. Because it checks at
		// open time, save listeners registered after construction still switch the label.
		addOpenListener(() -> {
			saveBtn.setText(onCloseListeners.size() > 0 ? getTranslation("common.save") : getTranslation("common.close"));
		});
	}

	public FormDialog(final F content, final String title) {
		this(content, title, false);
	}

	public FormDialog(final F content) {
		// A null title adds a heading only if StringUtils.hasText accepts it.
		this(content, null);
	}

	@Override
	public void setValue(final FType value) {
		content.setValue(value);
	}

	@Override
	public FType getValue() {
		return content.getValue();
	}

	@Override
	public void open() {
		// Listeners run before super.open, so a value they load is already in the form when the
		// dialog appears.
		onOpenListeners.forEach(Runnable::run);
		super.open();
	}

	@Override
	public void close() {
		// Each save listener receives getValue() read at the time of closing. The button's click
		// reaches here too.
		onCloseListeners.forEach(l -> l.accept(getValue()));
		super.close();
	}

	public String getTitle() {
		return title;
	}
	
	public F getContent() {
		return content;
	}

	public Registration addOpenListener(final Runnable onOpen){
		// The returned Registration removes this listener from the list again.
		return Registration.addAndRemove(onOpenListeners, onOpen);
	}

	public Registration addOpenListener(final Supplier<FType> onOpen){
		// The supplier is called on every open, so the form is refilled with a fresh value each
		// time.
		return addOpenListener(() -> setValue(onOpen.get()));
	}

	public Registration addSaveClickListener(final Consumer<FType> onSave) {
		return Registration.addAndRemove(onCloseListeners, onSave);
	}

	public Registration addSaveClickListener(final Runnable onSave) {
		return addSaveClickListener((val) -> onSave.run());
	}

	private void addFields() {
		if (StringUtils.hasText(title)) {
			add(new H2(title));
		}
		add(content);

		saveBtn.addClickListener(e -> close());
		add(saveBtn);
	}

}
