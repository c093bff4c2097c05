/*
 * Edits the title and content of a SystemMessage through two full-width inputs. getValue writes
 * the inputs back into the entity given to setValue, so that entity's other fields carry through.
 * If no entity was given, it writes them into a new one.
 */
package fi.valnotia.ai.vaadin.cs.component.form;

import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;

import fi.valnotia.ai.vaadin.cs.HasValueGetterSetter;
import fi.valnotia.ai.vaadin.cs.entity.SystemMessage;

public class SystemMessageForm extends VerticalLayout implements HasValueGetterSetter<SystemMessage>{

   private static final long serialVersionUID = 1L;

   private final TextField titleInput = new TextField();
   private final TextArea contentInput = new TextArea();

   private SystemMessage value;

   public SystemMessageForm() {
      addComponents();
   }

   @Override
   public SystemMessage getValue() {
      // A new message is created lazily, so a form that was cleared or never filled still returns
      // an entity.
      if (value == null)
         value = new SystemMessage();

      value.setTitle(titleInput.getValue());
      value.setContent(contentInput.getValue());

      return value;
   }

   @Override
   public void setValue(SystemMessage value) {
      // Null clears both inputs and drops the held entity, so the next getValue builds a new
      // message.
      if (value == null) {
         this.value = null;
         titleInput.clear();
         contentInput.clear();
      }
      else {
         this.value = value;
         titleInput.setValue(value.getTitle());
         contentInput.setValue(value.getContent());
      }
   }

   private void addComponents() {
      setWidthFull();
      titleInput.setWidthFull();
      contentInput.setWidthFull();
      add(titleInput, contentInput);
   }
}
