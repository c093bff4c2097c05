package fi.valnotia.ai.vaadin.cs.component;

import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.select.Select;

import java.io.Serializable;
import java.util.Map;

/**
 * Select component with internationalizable labels.
 * Item labels are translated for the user's locale using translation keys from a map, falling back to the item's string value.
 *
 * @param <T> Item type
 */
public class SelectWithTranslations<T> extends Select<T> {
    private static final long serialVersionUID = 1L;

    private Map<T, String> translationKeys;

    public SelectWithTranslations() {
        super();

        // Every constructor chains here, so the translating label generator is always installed.
        setItemLabelGenerator((ItemLabelGenerator<T> & Serializable) this::getItemTranslation);
    }

    public SelectWithTranslations(Map<T, String> items) {
        this();

        setItems(items);
    }

    public SelectWithTranslations(String label) {
        this();

        setLabel(label);
    }

    public SelectWithTranslations(String label, Map<T, String> items) {
        this(label);

        setItems(items);
    }

    /**
     * Set key : translation key list.
     *
     * @param items Item map. Keys are item values and values are translation keys.
     */
    public void setItems(Map<T, String> items) {
        // Stored before the items are set, so labels can be resolved as soon as the items render.
        this.translationKeys = items;

        super.setItems(items.keySet());
    }

    private String getItemTranslation(T key) {
        // A null map or a missing key falls back to toString(). A null item gets a null label.
        String translationKey = translationKeys == null ? null : translationKeys.get(key);
        if (translationKey == null) {
            return key == null ? null : key.toString();
        }
        return getTranslation(translationKey);
    }
}
