package fi.valnotia.app;

import static org.assertj.core.api.Assertions.assertThat;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.messages.MessageList;
import com.vaadin.flow.component.textfield.TextField;

import org.junit.jupiter.api.Test;

/**
 * W7: /forms/meeting_invitation.yaml becomes fields; submitting fills the form's prompt template
 * and streams the answer.
 */
class FormViewTest extends ViewTestBase {

	@Test
	void submitsTheFilledForm() {
		navigate(FormView.class, "meeting_invitation");
		test($(TextField.class).single()).setValue("the budget review");
		test($(Button.class).all().stream().filter(b -> b.getText().equals(b.getTranslation("view.formBaseView.submit"))).findFirst().orElseThrow()).click();
		await(() -> $(MessageList.class).single().getItems().stream().anyMatch(i -> i.getText().contains("meeting about the budget review")));
		// The streamed chunks are shown first, the final text last, without the pending "...".
		assertThat($(MessageList.class).single().getItems().getLast().getText()).doesNotEndWith("...");
	}
}
