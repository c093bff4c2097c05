/*
 * Edits a string-keyed map as a list of typed rows, one KeyValueInput per entry. The rows sit in a
 * content div above a menu bar that adds text, integer, decimal or boolean rows. parameterInputs
 * and content hold the same rows in the same order, and every add and remove changes both, so
 * getValue reads exactly the rows on screen. setValue rebuilds the rows from a map, and getValue
 * folds the rows back into a new map.
 */
package fi.valnotia.ai.vaadin.cs.component.form;

import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.menubar.MenuBarVariant;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextField;

import fi.valnotia.ai.vaadin.cs.HasValueGetterSetter;
import fi.valnotia.utils.string.StringUtils;

import java.io.Serial;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Generic form implementation for a key-value map.
 */
public class KeyValueMapForm extends VerticalLayout implements HasValueGetterSetter<Map<String, Object>> {

  @Serial
  private static final long serialVersionUID = 1L;

  /**
   * Rows in display order. The list is kept in step with content so that setValue can remove
   * exactly the rows it added.
   */
  private final List<KeyValueInput<?, ?>> parameterInputs = new ArrayList<>();

  private Div content = new Div();

  public KeyValueMapForm() {
    setWidthFull();
    content.setWidthFull();
    // content is added before the menu bar, so new rows appear above the buttons.
    add(content);

    addButtons();
  }

  public KeyValueMapForm(Map<String, Object> keyValueMap) {
    this();
    setValue(keyValueMap);
  }

  private void addButtons() {

    final MenuBar menuBar = new MenuBar();
    menuBar.addThemeVariants(MenuBarVariant.LUMO_ICON);

    final MenuItem addStringBtn = menuBar.addItem(getTranslation("component.form.keyValueForm.addString"));

    final MenuItem dropdownBtn = menuBar.addItem(new Icon(VaadinIcon.CHEVRON_DOWN));
    final SubMenu dropdown = dropdownBtn.getSubMenu();
    final MenuItem addIntBtn = dropdown.addItem(getTranslation("component.form.keyValueForm.addInt"));
    final MenuItem addNumberBtn = dropdown.addItem(getTranslation("component.form.keyValueForm.addNumeric"));
    final MenuItem addBoolBtn = dropdown.addItem(getTranslation("component.form.keyValueForm.addBool"));

    add(menuBar);

    // Each click adds a new, empty row. The text row is the main button, and the other types sit
    // in the chevron dropdown.
    addStringBtn.addClickListener(e -> addParameterInput(new KeyValueInput<>(new TextField())));
    addIntBtn.addClickListener(e -> {
      final IntegerField field = new IntegerField();
      // Only integer rows get step buttons.
      field.setStepButtonsVisible(true);
      addParameterInput(new KeyValueInput<>(field));
    });
    addNumberBtn.addClickListener(e -> addParameterInput(new KeyValueInput<>(new NumberField())));
    addBoolBtn.addClickListener(e -> addParameterInput(new KeyValueInput<>(new Checkbox())));
  }

  private void addParameterInput(KeyValueInput<?, ?> parameterInput) {
    parameterInputs.add(parameterInput);
    content.add(parameterInput);

    // When a row's own remove action fires, the row leaves both the list and the layout, so later
    // getValue calls no longer see it.
    parameterInput.addRemoveHandler(() -> {
      parameterInputs.remove(parameterInput);
      content.remove(parameterInput);
    });
  }

  @Override
  public void setValue(Map<String, Object> keyValueMap) {
    // Only tracked rows are removed from content, so other children stay. A null map leaves the
    // form empty.
    parameterInputs.forEach(content::remove);
    parameterInputs.clear();
    if (keyValueMap != null) {
      keyValueMap.entrySet().stream()
          .map(KeyValueInput::of)
          .forEach(this::addParameterInput);
    }
  }

  /**
   * Collectors.toMap makes no promise about the map type or its order, so the result does not keep
   * row order. For example, rows a=1, a blank key with 2, and a=3 give {a=3}.
   */
  @Override
  public Map<String, Object> getValue() {
    // Rows with a blank key or an empty value are skipped. When two rows have the same key, the
    // later row wins.
    return parameterInputs.stream()
        .filter(field -> StringUtils.hasText(field.getKey()))
        .map(KeyValueInput::getValue)
        .filter(entry -> entry.getValue() != null)
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (first, second) -> second));
  }
}
