/*
 * Lets the user pick one file, either by uploading it or by typing a URL, and passes the chosen
 * AiFile to onSend when Send is clicked. The upload handler, the file-removed listener and the URL
 * listener all write the single value field and then call updateBtnEnabled, so Send is enabled
 * only while a value is held. A file whose MIME type fails accepts() is discarded through clear()
 * instead of being kept.
 */
package fi.valnotia.ai.vaadin.cs.component.form;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.streams.UploadHandler;

import fi.valnotia.ai.spring.file.AiFile;
import fi.valnotia.ai.vaadin.cs.component.i18n.UploadI18nFactory;
import fi.valnotia.utils.string.StringUtils;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.function.Consumer;

public class AiFileDialog extends Dialog {

	private final VerticalLayout contents = new VerticalLayout();
	private final Upload upload;
	private final Paragraph orText = new Paragraph(this.getTranslation("component.aiFileDialog.or"));
	private final TextField urlInput = new TextField(this.getTranslation("component.aiFileDialog.urlInput"));
	private final Button sendBtn = new Button(this.getTranslation("vaadin.messageInput.send"));

	/**
	 * Empty when the constructor gets null or no types, and accepts() then lets every type
	 * through.
	 */
	private final List<String> acceptedMimetypes;

	private AiFile value = null;

	public AiFileDialog(Consumer<AiFile> onSend, String... acceptedMimetypes) {
		this.acceptedMimetypes = (acceptedMimetypes != null && acceptedMimetypes.length > 0)
				? List.of(acceptedMimetypes)
				: List.of();

		// The intersection cast makes the lambda serializable, so it can be stored with the
		// session; the other listeners in these files use the same cast.
		this.upload = new Upload((UploadHandler & Serializable) event -> {
			try {
				byte[] fileBytes = event.getInputStream().readAllBytes();
				var aiFile = new AiFile(fileBytes, event.getContentType(), event.getFileName());
				// The upload handler does not hold the session lock, so the changes go through ui.access.
				event.getUI().access((Command & Serializable) () -> {
					// Repeats the browser-side filter on the content type the upload reports; with
					// accepted types [image/png], an uploaded application/pdf is cleared and Send
					// stays disabled.
					if (!this.accepts(aiFile.mimeType())) {
						this.clear();
					} else {
						this.value = aiFile;
						// While an uploaded file is held the URL field is locked, so only one
						// source sets the value; removing the file unlocks it.
						this.urlInput.setEnabled(false);
					}
					this.updateBtnEnabled();
				});
			} catch (IOException e) {
				event.getUI().access((Command & Serializable) () -> {
					this.value = null;
					this.updateBtnEnabled();
				});
			}
		});
		this.upload.setMaxFiles(1);
		this.upload.setI18n(UploadI18nFactory.getI18n(this::getTranslation));
		this.upload.setWidthFull();
        this.upload.setAcceptedFileTypes(acceptedMimetypes);
        this.upload.addFileRemovedListener((ComponentEventListener & Serializable) event -> {
			this.value = null;
			this.urlInput.setEnabled(true);
			// The null event does no harm because the handler reads the URL field directly, so a
			// URL still typed there becomes the value again.
			this.onUrlFieldValueChanged(null);
		});

		this.orText.setWidthFull();
		this.orText.addClassName("text-center");

		this.urlInput.setWidthFull();
		this.urlInput.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) this::onUrlFieldValueChanged);

		this.sendBtn.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        this.sendBtn.addClickListener((ComponentEventListener & Serializable) event -> {
			// Clicks while no value is held do nothing; otherwise the file is handed over and the
			// dialog closes.
			if (this.value != null) {
				onSend.accept(this.value);
				this.close();
			}
		});

		this.contents.add(this.upload, this.orText, this.urlInput, this.sendBtn);
		this.contents.setWidthFull();
		this.add(this.contents);

		this.updateBtnEnabled();
	}

	private void onUrlFieldValueChanged(AbstractField.ComponentValueChangeEvent<TextField, String> event) {
		// clear() empties the field in code, which fires this listener again and ends in this
		// early return.
		if (StringUtils.isNullOrEmpty(this.urlInput.getValue())) {
			this.value = null;
			this.updateBtnEnabled();
			return;
		}

		try {
			// URI.create throws IllegalArgumentException on bad syntax, and toURL throws it for a
			// relative URI or MalformedURLException for an unknown protocol; the catch below
			// leaves no value in either case.
			URL url = URI.create(this.urlInput.getValue()).toURL();
			var aiFile = AiFile.fromUrl(url);
			if (!this.accepts(aiFile.mimeType())) {
				this.clear();
			} else {
				this.value = aiFile;
			}
		} catch (MalformedURLException | IllegalArgumentException e) {
			this.value = null;
		}

		this.updateBtnEnabled();
	}

	/**
	 * No accepted types accepts every type, as the upload itself does.
	 */
	private boolean accepts(String mimeType) {
		return this.acceptedMimetypes.isEmpty() || this.acceptedMimetypes.contains(mimeType);
	}

	public void clear() {
		this.upload.clearFileList();
		this.urlInput.clear();
		this.value = null;
	}

	private void updateBtnEnabled() {
		this.sendBtn.setEnabled(this.value != null);
	}

}
