/*
 * Pairs a chat input with a side metadata form for image prompts and routes each submitted prompt
 * by the form's enhance flag. Enhanced prompts go to the listeners registered through
 * addSubmitListener, and the rest go to the callback given at construction. Typed input, send and
 * sendUserMessage all pass through onSubmit, so the flag is read from the form at the moment of
 * each submit.
 */
package fi.valnotia.ai.vaadin.cs.component;

import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.messages.MessageInput;
import com.vaadin.flow.component.messages.MessageInputI18n;

import fi.valnotia.ai.spring.file.AiFile;
import fi.valnotia.ai.vaadin.cs.ImageModelConfiguration;
import fi.valnotia.ai.vaadin.cs.component.form.SideFormChatContainer;
import fi.valnotia.ai.vaadin.cs.component.i18n.MessageInputI18nFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class ImageWizardChatContainer
		extends SideFormChatContainer<ImageWizardMetadataForm, ImageWizardMetadataForm.ImageWizardMetadata> {

	private static final long serialVersionUID = 1L;
	/**
	 * Listeners are held here instead of on the message input, so they fire only for enhanced
	 * prompts.
	 */
	private final List<ComponentEventListener<MessageInput.SubmitEvent>> listeners = new ArrayList<>();
	private final Consumer<String> noEnhanceCallback;

	public ImageWizardChatContainer(Consumer<String> noEnhanceCallback, Consumer<AiFile> fileInputCallback) {
		// Passing null for the default model and the configuration leaves those choices to
		// ImageWizardMetadataForm.
		this(noEnhanceCallback, fileInputCallback, null, null);
	}

	public ImageWizardChatContainer(Consumer<String> noEnhanceCallback, Consumer<AiFile> fileInputCallback,
			String defaultModel) {
		this(noEnhanceCallback, fileInputCallback, defaultModel, null);
	}

	public ImageWizardChatContainer(Consumer<String> noEnhanceCallback, Consumer<AiFile> fileInputCallback,
			String defaultModel, ImageModelConfiguration imageModelConfiguration) {
		super(new ImageWizardMetadataForm(fileInputCallback, defaultModel,
						imageModelConfiguration), "component.imageWizardContainer.metaform", 1200,
				"450px");
		this.noEnhanceCallback = noEnhanceCallback;
		// This is the only listener attached directly to the input field, and it bypasses the
		// overridden addSubmitListener so it is not collected into listeners. The Serializable
		// cast keeps it storable with the session.
		this.chatMessageInput
				.addSubmitListener((ComponentEventListener<MessageInput.SubmitEvent> & Serializable) e ->
		onSubmit(e));

		this.setFormTitleTooltip(getTranslation("component.imageWizardContainer.metaform.tooltip"));

	}

	/**
	 * Overriding the base registration means outside listeners never receive prompts that have
	 * enhance turned off.
	 */
	@Override
	public void addSubmitListener(ComponentEventListener<MessageInput.SubmitEvent> listener) {
		listeners.add(listener);
	}

	// Enhanced prompts go to the registered listeners, others straight to the callback
	private void onSubmit(MessageInput.SubmitEvent e) {
		if (this.getValue().enhance()) {
			listeners.forEach(l -> l.onComponentEvent(e));
		} else {
			noEnhanceCallback.accept(e.getValue());
		}
	}

	public void sendUserMessage(String content) {
		// Builds a synthetic SubmitEvent whose fromClient flag is whether this container is
		// attached, then routes it exactly like typed input.
		onSubmit(new MessageInput.SubmitEvent(chatMessageInput, this.isAttached(), content));
	}

	public ImageWizardMetadataForm getForm() {
		return form;
	}

	public void send(String value) {
		onSubmit(new MessageInput.SubmitEvent(chatMessageInput, this.isAttached(), value));
	}

	@Override
	protected void addInputs() {
		// super.addInputs runs first, then the factory's i18n is reused with only its message text
		// replaced, so the other labels keep the factory's values.
		super.addInputs();
		MessageInputI18n i18n = MessageInputI18nFactory.getI18n(this::getTranslation);
		i18n.setMessage(getTranslation("component.imageWizardContainer.message"));
		this.chatMessageInput.setI18n(i18n);
	}

}
