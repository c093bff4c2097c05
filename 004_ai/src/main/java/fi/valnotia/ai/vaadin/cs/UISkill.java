package fi.valnotia.ai.vaadin.cs;

import com.vaadin.flow.component.Component;

import fi.valnotia.ai.spring.skill.Skill;
import fi.valnotia.ai.spring.skill.SkillService;
import fi.valnotia.ai.vaadin.cs.component.i18n.VaadinTranslations;

import java.util.Optional;

/**
 * UI-aware skill that wraps results in Vaadin components.
 *
 * <p>UI skills extend the base skill functionality by providing component rendering for different states:
 * loading start, completion, and error states.</p>
 *
 */
public abstract class UISkill<T, R> extends Skill<T, R> {

    /**
     * Both type tokens go to Skill and must match T and R.
     */
    public UISkill(java.lang.Class<T> parameterType, java.lang.Class<R> resultType) {
        super(parameterType, resultType);
    }

    /**
     * Renders a loading start component for this skill.
     *
     * @param translations translations for rendering the loading state
     * @return optional skill component to display while processing, or empty for no start state
     */
    public Optional<UISkillComponent> renderStart(VaadinTranslations translations) {
        // No start component by default, so nothing is shown while the skill runs.
        return Optional.empty();
    }

    /**
     * Renders a completion component for this skill.
     *
     * @param generatedResult the result of the skill execution
     * @param translations translations for rendering the completion state
     * @return component to display on success
     */
    public abstract UISkillComponent renderComplete(SkillService.SkillResult generatedResult, VaadinTranslations translations);

    /**
     * Renders an error component for this skill.
     *
     * @param throwable the error
     * @param translations translations for rendering the error state
     * @return optional skill component to display on error, or empty for default error handling
     */
    public Optional<UISkillComponent> renderError(Throwable throwable, VaadinTranslations translations) {
        return Optional.empty();
    }

    /**
     * Represents a UI component returned by a skill.
     */
    public record UISkillComponent(Component component, boolean replacePrevious, boolean isHidden) {

        /**
         * Creates a UISkillComponent from a component that should replace the previous skill component.
         *
         * @param component the component to display
         * @return UISkillComponent with replacePrevious set to true
         */
        public static UISkillComponent fromComponent(Component component) {
            // Both factories set replacePrevious. Only the canonical constructor can create a
            // component that keeps the previous one.
            return new UISkillComponent(component, true, false);
        }

        /**
         * Creates an invisible marker component without a component that replaces any previous skill component.
         *
         * @return UISkillComponent that is marked as hidden and replaces previous
         */
        public static UISkillComponent hidden() {
            // The component is null here. Consumers must check isHidden or for null before adding
            // it to a layout.
            return new UISkillComponent(null, true, true);
        }
    }
}
