/*
 * Drives the task chain view with two kinds of chain: the built-in summary chain reached by its
 * path, and one uploaded as YAML. The tests fill each input as it appears and submit it with the
 * button in its row. They wait for the completion message before checking the printed output or
 * the download. The refusal test shows that an empty value leaves the first input enabled and that
 * no later input appears.
 */
package fi.valnotia.app;

import static org.assertj.core.api.Assertions.assertThat;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;

import fi.valnotia.ai.vaadin.cs.taskchain.TaskChainPrintComponent;
import fi.valnotia.ai.vaadin.cs.view.TaskChainView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.vaadin.olli.FileDownloadWrapper;

/**
 * The view task-chain/summary (the app's sample chain) asks for its inputs, shows its display input,
 * runs its model step and offers the result as a download.
 */
class TaskChainViewTest extends ViewTestBase {

	@Test
	void theSampleChainRunsFromItsInputsToADownload() {
		navigate("task-chain/summary", TaskChainView.class);
		// Inputs appear only after navigation returns, so the test waits for the first text field
		// before touching it.
		await(() -> !$(TextField.class).all().isEmpty());

		test($(TextField.class).single()).setValue("The lighthouse on the island was automated in 1987.");
		submit($(TextField.class).single());
		await(() -> !$(IntegerField.class).all().isEmpty());
		test($(IntegerField.class).single()).setValue(2);
		submit($(IntegerField.class).single());

		await(() -> $(Span.class).all().stream().anyMatch(s -> "Task chain completed.".equals(s.getText())));
		// The display input shows its value on the run's thread.
		assertThat(text($(TaskChainPrintComponent.class).single())).contains("plain and neutral");
		FileDownloadWrapper download = $(FileDownloadWrapper.class).single();
		assertThat(download.isVisible()).isTrue();
		assertThat(download.getHref()).endsWith("summary.txt");
		ByteArrayOutputStream summary = new ByteArrayOutputStream();
		test(download).download(summary);
		// The stand-in model's answer repeats the prompt it was given.
		assertThat(summary.toString(StandardCharsets.UTF_8)).contains("lighthouse", "2 sentences");
	}

	@Test
	void anEmptyTextIsRefusedAndTheStepKeepsWaiting() {
		navigate("task-chain/summary", TaskChainView.class);
		await(() -> !$(TextField.class).all().isEmpty());

		// Submitting without setting a value exercises the check for empty text.
		submit($(TextField.class).single());

		assertThat(test($(Notification.class).single()).getText()).isEqualTo("Invalid value.");
		assertThat($(TextField.class).single().isEnabled()).isTrue();
		assertThat($(IntegerField.class).all()).isEmpty();
	}

	@Test
	void anUploadedChainNamesAFileInputAfterItsFile() {
		navigate("task-chain", TaskChainView.class);
		String chain = """
				name: Archive
				steps:
				  - id: archive
				    type: input
				    input_type: file
				  - type: print
				    value: "Received ${archive::name}"
				""";
		// The chain gives its file input the id archive, and the print step reads that input's
		// name, so the printed text shows the name of the uploaded file.
		test($(Upload.class).single()).upload("archive.yml", "text/yaml", chain.getBytes(StandardCharsets.UTF_8));
		// The chain's upload stays; its file input is the second.
		await(() -> $(Upload.class).all().size() == 2);

		// Index 1, because the chain upload at index 0 is still shown.
		Upload fileInput = $(Upload.class).all().get(1);
		test(fileInput).upload("notes.zip", "application/zip", "not read".getBytes(StandardCharsets.UTF_8));

		await(() -> $(Span.class).all().stream().anyMatch(s -> "Task chain completed.".equals(s.getText())));
		assertThat(text($(TaskChainPrintComponent.class).single())).contains("Received notes.zip");
	}

	/**
	 * Each input sits in a HorizontalLayout with exactly one button, which submits it. The cast
	 * and single() fail if that layout changes.
	 */
	private void submit(com.vaadin.flow.component.Component field) {
		HorizontalLayout row = (HorizontalLayout) field.getParent().orElseThrow();
		test($(Button.class, row).single()).click();
	}
}
