package fi.valnotia.ai.vaadin.cs.component.form;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.textfield.TextArea;

import fi.valnotia.ai.vaadin.cs.HasValueGetterSetter;

/**
 * Wraps a single full-width TextArea whose text is the form's value. The label-taking constructor
 * builds through the no-argument one first and then sets the label.
 */
public class TextAreaForm extends Div implements HasValueGetterSetter<String> {
   private static final long serialVersionUID = 1L;
   private final TextArea templateInput = new TextArea();

   /**
    * The label is applied after this() has added the area, so it is set on the component already
    * in the layout.
    */
   public TextAreaForm(String label) {
      this();
      templateInput.setLabel(label);
   }

   public TextAreaForm() {
      setWidthFull();
      templateInput.setWidthFull();
      add(templateInput);
   }

   @Override
   public String getValue() {
      return templateInput.getValue();
   }

   @Override
   public void setValue(String value) {
      templateInput.setValue(value);
   }
}
