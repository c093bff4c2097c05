/*
 * Chat message container whose input area puts a caller-supplied file upload component ahead of
 * the inputs that ChatMessageContainer adds.
 */
package fi.valnotia.ai.vaadin.component;

import java.io.Serial;

import com.vaadin.flow.component.Component;

public class FileChatMessageContainer extends ChatMessageContainer {

	@Serial
	private static final long serialVersionUID = 1L;

	private final Component fileUploadComponent;

	public FileChatMessageContainer(final Component fileUploadComponent) {
		super(false);
		// The field is assigned before addComponents runs, so the overridden addInputs already has
		// the upload component when it adds it.
		this.fileUploadComponent = fileUploadComponent;
		addComponents();
	}

	@Override
	protected void addInputs() {
		add(fileUploadComponent);
		super.addInputs();
	}

}
