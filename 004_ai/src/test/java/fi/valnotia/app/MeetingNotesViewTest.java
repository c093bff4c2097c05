/*
 * Drives the meeting notes view from upload to download. It uploads a plain-text transcript, picks
 * the memo language and form, runs the model, waits for the result dialog and downloads the DOCX
 * from that dialog.
 */
package fi.valnotia.app;

import static org.assertj.core.api.Assertions.assertThat;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.upload.Upload;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * An uploaded transcript becomes a memo written by the chosen model, offered as DOCX.
 */
class MeetingNotesViewTest extends ViewTestBase {

	@Test
	void writesAMemoFromTheTranscript() {
		navigate(MeetingNotesView.class);
		test($(Upload.class).single()).upload("meeting.txt", "text/plain", "Alice: the budget is approved.".getBytes(StandardCharsets.UTF_8));
		roundTrip();
		// The select is found by its translated label, so the lookup does not depend on how many
		// selects the view has or their order.
		Select<?> language = $(Select.class).all().stream().filter(s -> s.getTranslation("component.meetingNotes.languageAndForm").equals(s.getLabel())).findFirst().orElseThrow();
		test(language).selectItem("Finnish memo");

		Button run = $(Button.class).all().stream().filter(b -> b.getText().equals(b.getTranslation("component.meetingNotes.run"))).findFirst().orElseThrow();
		assertThat(run.isEnabled()).isTrue();
		test(run).click();
		// The run finishes asynchronously. The await polls until a dialog holding the transcript's
		// sentence appears, and the same filter then picks that dialog.
		await(() -> $(Dialog.class).all().stream().anyMatch(d -> text(d).contains("budget is approved")));

		Dialog result = $(Dialog.class).all().stream().filter(d -> text(d).contains("budget is approved")).findFirst().orElseThrow();
		Anchor download = $(Anchor.class, result).single();
		var docx = new ByteArrayOutputStream();
		test(download).download(docx);
		// A DOCX is a zip package.
		assertThat(new String(docx.toByteArray(), 0, 2, StandardCharsets.ISO_8859_1)).isEqualTo("PK");
	}
}
