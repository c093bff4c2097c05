package fi.valnotia.app;

import static org.assertj.core.api.Assertions.assertThat;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The calculator's tabs walked through with the required inputs; the last tab shows the
 * model's cost and benefit estimates and offers the XLSX. The calculation itself is BusinessCaseTest's.
 */
class BusinessCaseViewTest extends ViewTestBase {

	@Test
	void walksTheTabsToTheEstimatesAndTheWorkbook() {
		navigate(BusinessCaseView.class);
		test($(TextField.class).single()).setValue("Lighthouse automation");
		next();
		// Plain input: the estimates must name the suggested costs and benefits, which they are matched by.
		test(textArea("view.bcc.projectDescription")).setValue("Automate the lighthouse lamps.");
		next();
		test(textArea("view.bcc.businessNumbers")).setValue("Two keepers cost 120 000 euros a year.");
		next();
		next();

		Button download = $(Button.class).all().stream().filter(b -> b.getText().equals(b.getTranslation("view.bcc.download"))).findFirst().orElseThrow();
		await(download::isEnabled);
		assertThat($(Grid.class).all()).allSatisfy(grid -> assertThat(test(grid).size()).isPositive());
		var xlsx = new ByteArrayOutputStream();
		test((Anchor) download.getParent().orElseThrow()).download(xlsx);
		assertThat(new String(xlsx.toByteArray(), 0, 2, StandardCharsets.ISO_8859_1)).isEqualTo("PK");
	}

	private void next() {
		test($(Button.class).all().stream().filter(b -> b.getText().equals(b.getTranslation("view.bcc.next"))).findFirst().orElseThrow()).click();
	}

	private TextArea textArea(String labelKey) {
		return $(TextArea.class).all().stream().filter(t -> t.getTranslation(labelKey).equals(t.getLabel())).findFirst().orElseThrow();
	}
}
