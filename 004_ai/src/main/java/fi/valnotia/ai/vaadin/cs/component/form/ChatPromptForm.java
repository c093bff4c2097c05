/*
 * Edits a ChatPrompt. setValue spreads the prompt over a model-name field, a messages form, a
 * parameters form and one row per function, and getValue builds a new prompt from those inputs.
 * getValue starts from the stored prompt's model with only the name replaced, so the model's other
 * settings carry over. The stop list and logit bias have no inputs and are passed back as they
 * were set. getValue returns null until setValue has been called.
 */
package fi.valnotia.ai.vaadin.cs.component.form;

import com.vaadin.flow.component.ComponentEventListener;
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
import fi.valnotia.ai.vaadin.cs.HasValueGetterSetter;
import fi.valnotia.utils.string.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.vaadin.lineawesome.LineAwesomeIcon;

public class ChatPromptForm extends VerticalLayout implements HasValueGetterSetter<ChatPrompt> {

	private static final long serialVersionUID = 1L;

	private final TextField modelInput = new TextField();
	private final PromptMessagesForm messagesForm = new PromptMessagesForm();
	private final KeyValueMapForm parametersForm = new KeyValueMapForm();
	private final VerticalLayout functionCallsContent = new VerticalLayout();
	/**
	 * Rows still shown in the functions section; a row's remove button takes it out of this list
	 * and the layout, so getValue leaves that function out.
	 */
	private final List<FunctionCallInput> functionCallInputs = new ArrayList<>();
	private List<String> stopList = new ArrayList<>();
	private Map<Integer, Integer> logitBias = new HashMap<>();
	private ChatPrompt value;

	public ChatPromptForm() {
		this.setWidthFull();
		this.addFields();
	}

	@Override
	public void setValue(ChatPrompt prompt) {
		// The prompt must be non-null, since its model, messages, parameters and functions are
		// read right away.
		this.value = prompt;
		this.modelInput.setValue(prompt.model().name());
		this.messagesForm.setValue(prompt.messages());
		this.parametersForm.setValue(prompt.parameters());
		this.setFunctionInputsValue(prompt.functions(), prompt.requiredFunction());
		this.stopList = prompt.stopList();
		this.logitBias = prompt.logitBias();
	}

	@Override
	public ChatPrompt getValue() {
		if (this.value == null) {
			return null;
		}

		var result = ChatPrompt.builder(this.value.model().withName(this.modelInput.getValue()));

		if (this.messagesForm != null) {
			result.addAll(this.messagesForm.getValue());
		}

		if (this.parametersForm != null) {
			// Parameter entries whose key fails StringUtils.hasText are not copied into the
			// prompt.
			for (var param : this.parametersForm.getValue().entrySet()) {
				if (StringUtils.hasText(param.getKey())) {
					result.setParameter(param.getKey(), param.getValue());
				}
			}
		}

		// Each remaining row adds its function with the current state of its required checkbox.
		for (var functionCallInput : this.functionCallInputs) {
			result.add(functionCallInput.getFunction(), functionCallInput.getIsRequired());
		}
		result.addStopList(this.stopList);
		result.addLogitBias(this.logitBias);
		return result.build();
	}

	private void addFields() {
		modelInput.setLabel(this.getTranslation("component.form.chatPrompt.model"));
		modelInput.setWidthFull();
		this.add(modelInput);

		Details messageDetails = new Details(this.getTranslation("component.form.chatPrompt.messages"), this.messagesForm);
		messageDetails.setWidthFull();
		this.add(messageDetails);

		Details parametersDetails = new Details(this.getTranslation("component.form.chatPrompt.parameters"), this.parametersForm);
		parametersDetails.setWidthFull();
		this.add(parametersDetails);

		Details functionCallDetails = new Details(this.getTranslation("component.form.chatPrompt.functions"), this.functionCallsContent);
		functionCallDetails.setWidthFull();
		this.functionCallsContent.setWidthFull();
		this.add(functionCallDetails);
	}

	private void setFunctionInputsValue(List<FunctionSpec<?>> functions, Optional<FunctionSpec<?>> requiredFunction) {
		// The layout and the row list are emptied first, so repeated setValue calls do not stack
		// old rows.
		this.functionCallsContent.removeAll();
		this.functionCallInputs.clear();

		// An empty function list shows a translated "none" paragraph instead of rows.
		if (functions.size() == 0) {
			this.functionCallsContent.add(new Paragraph(this.getTranslation("component.form.chatPrompt.functions.none")));
		}

		for (var function : functions) {
			// A row starts ticked when requiredFunction holds an equal function. For functions [a,
			// b] and Optional.of(b), a starts unticked and b ticked; an empty Optional ticks none.
			var functionCallInput = new FunctionCallInput(function, requiredFunction.filter(function::equals).isPresent());
			this.functionCallInputs.add(functionCallInput);
			this.functionCallsContent.add(functionCallInput);
			functionCallInput.addRemoveHandler(() -> {
				this.functionCallInputs.remove(functionCallInput);
				this.functionCallsContent.remove(functionCallInput);
			});
		}
	}

	/**
	 * One function row: the function name on the left, and on the right a required checkbox and a
	 * delete button that runs the handler set by addRemoveHandler.
	 */
	private static class FunctionCallInput extends HorizontalLayout {

		private static final long serialVersionUID = 1L;

		private final Span functionName = new Span();
		private final Checkbox isRequired = new Checkbox();

		private final FunctionSpec<?> functionSpec;

		/**
		 * Only one handler is held; addRemoveHandler replaces any earlier one, and a click with
		 * none set does nothing.
		 */
		private Runnable onRemove;

		public FunctionCallInput(FunctionSpec<?> func, boolean required) {
			this.functionSpec = func;

			this.setWidthFull();
			this.addClassName("items-center");

			this.functionName.setWidth("65%");
			this.functionName.setText(func.getFunctionName());
			this.add(this.functionName);

			var div = new Div();
			div.setWidth("35%");
			div.addClassNames("flex", "justify-between", "items-center");
			this.add(div);

			this.isRequired.setLabel(this.getTranslation("component.form.chatPrompt.functions.isRequired"));
			this.isRequired.setValue(required);
			div.add(this.isRequired);

			var removeBtn = new Button(LineAwesomeIcon.TRASH_ALT.create());
            removeBtn.addClickListener((ComponentEventListener & Serializable) event -> {
				if (onRemove != null) {
					onRemove.run();
				}
			});
			div.add(removeBtn);
		}

		public void addRemoveHandler(Runnable onRemove) {
			this.onRemove = onRemove;
		}

		public FunctionSpec<?> getFunction() {
			return this.functionSpec;
		}

		/**
		 * Reads the checkbox live, so a tick changed after the row was built is picked up by
		 * getValue.
		 */
		public boolean getIsRequired() {
			return this.isRequired.getValue();
		}

	}

}
