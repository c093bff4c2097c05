package fi.valnotia.app;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasLabel;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.messages.MessageList;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.sidenav.SideNavItem;
import com.vaadin.flow.component.textfield.TextField;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.Test;

/**
 * The drawer's Forms entry opens /forms/meeting_invitation.yaml as fields; submitting fills the
 * form's prompt template with the chosen values and streams the answer.
 */
class FormViewTest extends ViewTestBase {

	@Test
	void submitsTheFilledForm() {
		navigate("", ChatView.class);
		navigate($(SideNavItem.class).all().stream().filter(i -> i.getLabel().equals("Forms")).findFirst().orElseThrow().getPath(), FormView.class);
		// The fields stand in the order the form defines them.
		assertThat($(Component.class).all().stream().filter(HasLabel.class::isInstance).map(c -> ((HasLabel) c).getLabel()))
				.containsSubsequence("Duration (minutes)", "Tone", "Details", "Topic");
		test($(TextField.class).single()).setValue("the budget review");
		test($(Select.class).withCaption("Tone").single()).selectItem("formal");
		test($(Button.class).all().stream().filter(b -> b.getText().equals(b.getTranslation("view.formBaseView.submit"))).findFirst().orElseThrow()).click();
		// The stand-in model repeats the prompt it was given.
		await(() -> $(MessageList.class).single().getItems().stream().anyMatch(i -> i.getText().contains("formal invitation to a 60 minute meeting about the budget review")));
		// The streamed chunks are shown first, the final text last, without the pending "...".
		assertThat($(MessageList.class).single().getItems().getLast().getText()).doesNotEndWith("...");
		// Its time is now, whatever zone the server runs in.
		assertThat($(MessageList.class).single().getItems().getLast().getTime()).isCloseTo(Instant.now(), within(1, ChronoUnit.MINUTES));
	}
}
