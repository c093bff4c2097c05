/*
 * Edits a ChatPrompt through a model name field, a messages form, a key/value parameters form and
 * one row per function with a required checkbox. setValue spreads a prompt across these inputs and
 * keeps the prompt itself. getValue builds a new prompt from the stored model, renamed to the
 * field text, and the current state of the inputs. The stop list and logit bias have no inputs and
 * pass through unchanged from the last setValue. Function rows are rebuilt on each setValue, and
 * each row's trash button removes it from both the layout and the list that getValue reads.
 */
package fi.valnotia.ai.vaadin.component.form;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.details.Details;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;

import fi.valnotia.ai.spring.chat.function.FunctionSpec;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.vaadin.entity.HasValueGetterSetter;
import fi.valnotia.utils.string.StringUtils;

import java.io.Serial;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;

import org.vaadin.lineawesome.LineAwesomeIcon;

public class ChatPromptForm extends VerticalLayout implements HasValueGetterSetter<ChatPrompt> {

	@Serial private static final long serialVersionUID = 1L;

	private final TextField modelInput = new TextField();
	private final PromptMessagesForm messagesForm = new PromptMessagesForm();
	private final KeyValueMapForm parametersForm = new KeyValueMapForm();
	private final VerticalLayout functionCallsContent = new VerticalLayout();
	/**
	 * Mirrors the rows shown in functionCallsContent. getValue iterates this list, so every add or
	 * remove must update both.
	 */
	private final List<FunctionCallInput> functionCallInputs = new ArrayList<>();

	private List<String> stopList = new ArrayList<>();
	private Map<Integer, Integer> logitBias = new HashMap<>();
	/**
	 * The last prompt given to setValue. getValue returns null until one is set and takes the
	 * model from it.
	 */
	private ChatPrompt value;

	public ChatPromptForm() {
		setWidthFull();
		addFields();
	}

	@Override
	public void setValue(final ChatPrompt prompt) {
		this.value = prompt;

		// prompt must be non-null, because its model is dereferenced at once.
		modelInput.setValue(prompt.model().name());
		messagesForm.setValue(prompt.messages());
		parametersForm.setValue(prompt.parameters());
		setFunctionInputsValue(prompt.functions(), prompt.requiredFunction());
		// Kept as returned by the prompt and handed back to the builder in getValue, since no
		// input edits them.
		stopList = prompt.stopList();
		logitBias = prompt.logitBias();
	}

	@Override
	public ChatPrompt getValue() {
		if (value == null) {
			return null;
		}
		// Keeps every model property of the stored prompt except the name, which comes from the
		// text field.
		final ChatPrompt.Builder result = ChatPrompt.builder(value.model().withName(modelInput.getValue()));
		if (messagesForm != null) {
			result.addAll(messagesForm.getValue());
		}
		if (parametersForm != null) {
			for (final Entry<String, Object> param : parametersForm.getValue().entrySet()) {
				// Rows with a blank key are dropped. A cleared value field still passes its null
				// value through.
				if (StringUtils.hasText(param.getKey())) {
					result.setParameter(param.getKey(), param.getValue());
				}
			}
		}
		for (final FunctionCallInput functionCallInput : functionCallInputs) {
			// Functions are added in row order. The required flag is read from the checkbox now,
			// not from the original prompt.
			result.add(functionCallInput.getFunction(), functionCallInput.getIsRequired());
		}
		result.addStopList(stopList);
		result.addLogitBias(logitBias);
		return result.build();
	}

	private void addFields() {
		modelInput.setLabel(getTranslation("component.form.chatPrompt.model"));
		modelInput.setWidthFull();
		add(modelInput);

		final Details messageDetails = new Details(getTranslation("component.form.chatPrompt.messages"), messagesForm);
		messageDetails.setWidthFull();
		add(messageDetails);

		final Details parametersDetails = new Details(getTranslation("component.form.chatPrompt.parameters"), parametersForm);
		parametersDetails.setWidthFull();
		add(parametersDetails);

		final Details functionCallDetails = new Details(getTranslation("component.form.chatPrompt.functions"), functionCallsContent);
		functionCallDetails.setWidthFull();
		functionCallsContent.setWidthFull();
		add(functionCallDetails);
	}

	private void setFunctionInputsValue(final List<FunctionSpec<?>> functions, final Optional<FunctionSpec<?>> requiredFunction) {
		// Old rows are cleared from both the layout and the list before the new prompt's functions
		// are shown.
		functionCallsContent.removeAll();
		functionCallInputs.clear();
		// With no functions, a "none" paragraph takes the rows' place. getValue then adds no
		// functions.
		if (functions.size() == 0) {
			functionCallsContent.add(new Paragraph(getTranslation("component.form.chatPrompt.functions.none")));
			return;
		}
		for (final FunctionSpec<?> function : functions) {
			// Only a spec equal to the one in requiredFunction starts ticked. For functions [a, b]
			// with requiredFunction Optional.of(b), a is unticked and b ticked; an empty Optional
			// leaves all unticked.
			final FunctionCallInput functionCallInput = new FunctionCallInput(function, requiredFunction.filter(function::equals).isPresent());
			functionCallInputs.add(functionCallInput);
			functionCallsContent.add(functionCallInput);
			// Removing the row from both places hides it and also excludes it from the next
			// getValue.
			functionCallInput.addRemoveHandler(() -> {
				functionCallInputs.remove(functionCallInput);
				functionCallsContent.remove(functionCallInput);
			});
		}
	}

	/**
	 * One function row. The name takes 65% of the width; the required checkbox and trash button
	 * share the other 35%. Removal is left to the owner through onRemove.
	 */
	private static class FunctionCallInput extends HorizontalLayout {

		private final Span functionName = new Span();
		private final Checkbox isRequired = new Checkbox();

		private final FunctionSpec<?> functionSpec;

		/**
		 * Holds a single handler that addRemoveHandler replaces. Until one is set, the trash
		 * button does nothing.
		 */
		private Runnable onRemove;

		public FunctionCallInput(final FunctionSpec<?> func, final boolean required) {
			this.functionSpec = func;

			setWidthFull();
			addClassName("items-center");

			functionName.setWidth("65%");
			functionName.setText(func.getFunctionName());
			add(functionName);

			final Div div = new Div();
			div.setWidth("35%");
			div.addClassNames("flex", "justify-between", "items-center");
			add(div);

			isRequired.setLabel(getTranslation("component.form.chatPrompt.functions.isRequired"));
			isRequired.setValue(required);
			div.add(isRequired);

			final Button removeBtn = new Button(LineAwesomeIcon.TRASH_ALT.create());
			removeBtn.addClickListener(e -> {
				if (onRemove != null) {
					onRemove.run();
				}
			});
			div.add(removeBtn);
		}

		public void addRemoveHandler(final Runnable onRemove) {
			this.onRemove = onRemove;
		}

		public FunctionSpec<?> getFunction() {
			return functionSpec;
		}

		public boolean getIsRequired() {
			return isRequired.getValue();
		}
	}

}
