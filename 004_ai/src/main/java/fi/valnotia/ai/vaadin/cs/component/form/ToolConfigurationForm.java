package fi.valnotia.ai.vaadin.cs.component.form;

import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.details.Details;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.menubar.MenuBarVariant;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;

import fi.valnotia.ai.vaadin.cs.HasValueGetterSetter;
import fi.valnotia.ai.vaadin.cs.ToolConfigurationService;
import fi.valnotia.ai.vaadin.cs.entity.SystemMessage;
import fi.valnotia.ai.vaadin.cs.entity.ToolConfiguration;
import fi.valnotia.ai.vaadin.cs.entity.ToolParameter;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.vaadin.lineawesome.LineAwesomeIcon;

/**
 * Edits the stored configuration of one tool, named by a string. setValue loads the configuration
 * through the service and spreads it over three parts: a system message select, a key-value
 * parameter form and a questions form. getValue writes the form back into that entity, saves it
 * and returns the tool name, so each call persists. A dialog creates or edits system messages.
 * After each save or delete, updateSystemMessageOptions reloads the id-to-message map that the
 * select, its labels and the questions form all read.
 */
public class ToolConfigurationForm extends VerticalLayout implements HasValueGetterSetter<String>{

   private static final long serialVersionUID = 1L;

   private final FormDialog<SystemMessageForm, SystemMessage> systemMessageForm = new FormDialog<>(new SystemMessageForm());
   private final Select<Long> systemMessageSelect = new Select<>();
   private final KeyValueMapForm parametersForm = new KeyValueMapForm();
   private final ToolQuestionsForm questionsForm;
   private final ToolConfigurationService toolConfigurationService;

   private ToolConfiguration value;
   /**
    * Maps id to message and is replaced, not mutated, on each reload. The label generator,
    * getValue and the edit button resolve the selected id here.
    */
   private Map<Long, SystemMessage> systemMessages = new HashMap<>();
   /**
    * Maps parameter key to the id of the parameter as loaded, so getValue can give the rebuilt
    * parameters their existing ids.
    */
   private Map<String, Long> toolParamIds = new HashMap<>();

   public ToolConfigurationForm(ToolConfigurationService toolConfigurationService) {
      this.toolConfigurationService = toolConfigurationService;

      // At this point systemMessages is still the empty map, so the questions form starts with no
      // options. It gets real ones when updateSystemMessageOptions runs, for example in setValue.
      questionsForm = new ToolQuestionsForm(systemMessages.values());

      // The options are reloaded before selecting, so the saved message's id is already an item of
      // the select.
      systemMessageForm.addSaveClickListener(m -> {
         var saved = toolConfigurationService.saveSystemMessage(m);
         updateSystemMessageOptions();
         systemMessageSelect.setValue(saved.getId());
      });

      setWidthFull();

      addFields();
   }

   @Override
   public void setValue(String toolName) {
      // Options are refreshed first, so the configuration's system message id can be matched to an
      // item.
      updateSystemMessageOptions();

      value = toolConfigurationService.fetchToolConfiguration(toolName);

      systemMessageSelect.setValue(value.getSystemMessage() == null ? null : value.getSystemMessage().getId());
      // Collectors.toMap throws IllegalStateException on a duplicate key, so two parameters
      // sharing a key make setValue fail.
      parametersForm.setValue(value.getToolParameters().stream().collect(Collectors.toMap(ToolParameter::getKey, ToolParameter::getValue)));
      toolParamIds = value.getToolParameters().stream().collect(Collectors.toMap(ToolParameter::getKey, ToolParameter::getId));
      questionsForm.setValue(value.getQuestions());
   }

   @Override
   public String getValue() {
      Long sysMsgId = systemMessageSelect.getValue();
      // An id missing from the map, such as one deleted meanwhile, yields null.
      value.setSystemMessage(sysMsgId == null ? null : systemMessages.getOrDefault(sysMsgId, null));

      // Parameters are rebuilt from the map entries, with each value stored as its toString. A key
      // loaded with id 7 gets id 7 set again, while a key added in the form keeps whatever id the
      // constructor gives it.
      value.setToolParameters(
            parametersForm.getValue().entrySet().stream()
            .map(e -> new ToolParameter(value, e.getKey(), e.getValue().toString()))
            .map(p -> {
               if (toolParamIds.containsKey(p.getKey()))
                  p.setId(toolParamIds.get(p.getKey()));
               return p;
            }).toList());

      value.setQuestions(questionsForm.getValue());
      // The saved entity replaces the held one, so later calls work on what the service returned.
      value = toolConfigurationService.saveConfiguration(value);

      return value.getToolName();
   }

   private void addFields() {
      MenuBar styleMenu = new MenuBar();
      styleMenu.addThemeVariants(MenuBarVariant.LUMO_ICON);

      MenuItem newBtn = styleMenu.addItem(LineAwesomeIcon.PLUS_CIRCLE_SOLID.create());
      newBtn.addClickListener(e -> {
         // Clearing the dialog form makes the dialog start a new message instead of editing the
         // last one.
         systemMessageForm.setValue(null);
         systemMessageForm.open();
      });

      SubMenu subItems = styleMenu.addItem(LineAwesomeIcon.ELLIPSIS_H_SOLID.create())
            .getSubMenu();

      MenuItem editBtn = subItems.addItem(LineAwesomeIcon.PENCIL_ALT_SOLID.create());
      editBtn.addClickListener(e -> {
         Long sysMsgId = systemMessageSelect.getValue();
         // With nothing selected, the dialog opens empty, just as for a new message.
         systemMessageForm.setValue(sysMsgId == null ? null : systemMessages.getOrDefault(sysMsgId, null));
         systemMessageForm.open();
      });

      MenuItem delBtn = subItems.addItem(LineAwesomeIcon.TRASH_ALT_SOLID.create());
      delBtn.addClickListener(e -> {
         Long sysMsgId = systemMessageSelect.getValue();
         // Delete does nothing without a selection. After deleting, the options are reloaded and
         // the selection is cleared.
         if (sysMsgId != null) {
            toolConfigurationService.deleteSystemMessage(sysMsgId);
            updateSystemMessageOptions();
            systemMessageSelect.clear();
         }
      });

      systemMessageSelect.setLabel(getTranslation("component.form.toolConfiguration.systemMessage"));
      systemMessageSelect.setWidthFull();
      systemMessageSelect.setEmptySelectionAllowed(true);
      systemMessageSelect.setEmptySelectionCaption(getTranslation("component.form.toolConfiguration.systemMessage.empty"));
      // Items are ids, so the label generator turns them into titles. Null or an id not in the map
      // shows the empty caption.
      systemMessageSelect.setItemLabelGenerator(m -> {
         if (m != null && systemMessages.containsKey(m))
            return systemMessages.get(m).getTitle();

         return getTranslation("component.form.toolConfiguration.systemMessage.empty");
      });
      // This first load fills only the select; the questions form is not given these messages
      // here.
      systemMessages = toolConfigurationService.listSystemMessages().stream().collect(Collectors.toMap(SystemMessage::getId, Function.identity()));
      systemMessageSelect.setItems(systemMessages.keySet());

      HorizontalLayout styleLayout = new HorizontalLayout(systemMessageSelect, styleMenu);
      styleLayout.setPadding(false);
      styleLayout.setWidthFull();
      styleLayout.addClassName("items-end");
      styleLayout.expand(systemMessageSelect);

      add(styleLayout);

      Details configParameters = new Details(getTranslation("component.form.toolConfiguration.parameters"), parametersForm);
      configParameters.setWidthFull();
      add(configParameters);

      Details configQuestions = new Details(getTranslation("component.form.toolConfiguration.questions"), questionsForm);
      configQuestions.setWidthFull();
      add(configQuestions);
   }

   /**
    * Public, so an owner can refresh the choices. It replaces the map, resets the select items and
    * passes the same messages to the questions form.
    */
   public void updateSystemMessageOptions() {
      systemMessages = toolConfigurationService.listSystemMessages().stream().collect(Collectors.toMap(SystemMessage::getId, Function.identity()));
      systemMessageSelect.setItems(systemMessages.keySet());
      questionsForm.setSystemMessageOptions(systemMessages.values());
   }
}
