/*
 * Shows an integer rating as a row of clickable star icons, where null means no rating and star
 * number n is filled when the value is at least n. Each star cell reports its own 1-based number
 * to handleStarClicked. That method sets the new value, redraws the fill through updateStarIcons
 * and then calls the single registered listener. A script run in the browser at construction
 * colours every star up to the hovered one yellow while the mouse is over it, with no round trip
 * to the server.
 */
package fi.valnotia.ai.vaadin.cs.component.form;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import fi.valnotia.ai.vaadin.cs.HasValueGetterSetter;
import fi.valnotia.ai.vaadin.cs.component.i18n.VaadinTranslations;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.vaadin.lineawesome.LineAwesomeIcon;

public class StarRatingComponent extends HorizontalLayout implements HasValueGetterSetter<Integer> {

   private static final long serialVersionUID = 1L;

   private final List<RatingIconContainer> stars = new ArrayList<>();
   private Integer value;
   /**
    * Only one listener is held, so a later addValueChangeListener replaces the earlier one. It
    * fires only on clicks, not on setValue.
    */
   private Optional<Consumer<Integer>> valueChangeListener = Optional.empty();
   private Boolean enabled;
   private final VaadinTranslations t;

   public StarRatingComponent(Integer value, Integer numStars, Boolean enabled, VaadinTranslations t) {
      this.value = value;
      this.enabled = enabled;
      this.t = t;

      // Allocate stars

      initStars(numStars);
      // initStars already set the fill from value, but this pass also applies the enabled state to
      // every star.
      updateStarIcons();

      setSpacing(false);
      add(stars.stream().map(s -> (Component)s).toList());

      // Register events for stars

      getElement().executeJs("const children = this.children\n"
            + "\n"
            + "for (let i = 0; i < children.length; i++) {\n"
            + "	children[i].addEventListener(\"mouseover\", _ => {\n"
            + "		for (let k = 0; k <= i; k++)\n"
            + "			children[k].style = 'color: yellow'\n"
            + "	})\n"
            + "	children[i].addEventListener(\"mouseout\", _ => {\n"
            + "		for (let k = 0; k <= i; k++)\n"
            + "			children[k].style = ''\n"
            + "	})\n"
            + "}\n");
   }

   public StarRatingComponent(Integer value, Integer numStars, VaadinTranslations t) {
      this(value, numStars, true, t);
   }

   public StarRatingComponent(Integer value, VaadinTranslations t) {
      this(value, 5, t);
   }

   public StarRatingComponent(VaadinTranslations t) {
      this(null, t);
   }

   @Override
   public Integer getValue() {
      return value;
   }

   @Override
   public void setValue(Integer value) {
      this.value = value;
      updateStarIcons();
   }

   public void addValueChangeListener(Consumer<Integer> listener) {
      this.valueChangeListener = Optional.of(listener);
   }

   public void setEnabled(Boolean enabled) {
      this.enabled = enabled;
      updateStarIcons();
   }

   private void initStars(Integer numStars) {
      for (int i = 0; i < numStars; i++) {
         // Star number i + 1 is filled when value > i; with value 3, the stars at i = 0, 1 and 2
         // (stars 1 to 3) start filled.
         var star = new RatingIconContainer(i + 1, value != null && value > i, this::handleStarClicked, t);

         stars.add(star);
      }
   }

   private void handleStarClicked(Integer starValue) {

      // Clicking the star that equals the current rating clears it: with value 3, clicking star 3
      // gives null and clicking star 4 gives 4.
      if (value != null && value == starValue)
         setValue(null);
      else
         setValue(starValue);

      // The listener gets the value after the toggle, which may be null.
      valueChangeListener.ifPresent(l -> l.accept(value));
   }

   private void updateStarIcons() {
      for (int i = 0; i < stars.size(); i++) {
         var star = stars.get(i);
         // Uses the same rule as initStars, so a null or zero value leaves every star empty.
         star.setFilled(value != null && value > i);
         star.setEnabled(enabled);
      }
   }

   /**
    * One clickable star cell that knows its fixed 1-based number and swaps between a solid and an
    * outline icon.
    */
   private static class RatingIconContainer extends Div {

      private static final long serialVersionUID = 1L;

      private final int value;
      private boolean isFilled;
      private Component icon;

      public RatingIconContainer(int value, Boolean isFilled, Consumer<Integer> onClick, VaadinTranslations t) {
         this.value = value;
         this.isFilled = isFilled;

         icon = getIcon();
         add(icon);

         addClassName("flex");

         // The click handler passes the cell's fixed number, not its fill state.
         super.addClickListener(e -> onClick.accept(value));

         setTitle(t.getTranslation("component.starRating.label"));
      }

      public void setFilled(Boolean value) {
         // Skips the swap when the state is unchanged, so unchanged stars keep their icon
         // component.
         if (isFilled == value)
            return;

         isFilled = value;

         // The icon is replaced rather than changed in place, because getIcon picks the icon kind
         // only when it creates one.
         remove(icon);
         icon = getIcon();
         add(icon);
      }

      private Component getIcon() {
         return isFilled ? LineAwesomeIcon.STAR_SOLID.create() : LineAwesomeIcon.STAR.create();
      }
   }
}
