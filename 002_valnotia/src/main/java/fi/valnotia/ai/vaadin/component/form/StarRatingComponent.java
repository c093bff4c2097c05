/*
 * Shows a clickable star rating whose value is the count of filled stars, or null for none. Each
 * star is a RatingIconContainer that knows its 1-based position; a click goes to
 * handleStarClicked, which sets that position as the value, or clears the value when the same star
 * is clicked again, then tells the single registered listener. updateStarIcons redraws fill and
 * enabled state after every value or enabled change. A browser-side script tints stars yellow up
 * to the hovered one.
 */
package fi.valnotia.ai.vaadin.component.form;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import fi.valnotia.ai.vaadin.component.i18n.VaadinTranslations;
import fi.valnotia.ai.vaadin.entity.HasValueGetterSetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.vaadin.lineawesome.LineAwesomeIcon;

public class StarRatingComponent extends HorizontalLayout implements HasValueGetterSetter<Integer> {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Stars in display order; index i holds position i + 1.
	 */
	private final List<RatingIconContainer> stars = new ArrayList<>();
	
	private Integer value;
	/**
	 * Holds only one listener; a later addValueChangeListener replaces it.
	 */
	private Optional<Consumer<Integer>> valueChangeListener = Optional.empty();
	private Boolean enabled;
	private final VaadinTranslations t;
	
	public StarRatingComponent(Integer value, Integer numStars, Boolean enabled, VaadinTranslations t) {
		this.value = value;
		this.enabled = enabled;
		this.t = t;
		
		initStars(numStars);
		updateStarIcons();
		setSpacing(false);
		// Stars are added in order, which the hover script relies on since it walks this.children
		// by index.
		add(stars.stream().map(s -> (Component) s).toList());

		/* Highlight stars up to the hovered one */
		getElement().executeJs("""
				const children = this.children

				for (let i = 0; i < children.length; i++) {
					children[i].addEventListener("mouseover", _ => {
						for (let k = 0; k <= i; k++)
							children[k].style = 'color: yellow'
					})
					children[i].addEventListener("mouseout", _ => {
						for (let k = 0; k <= i; k++)
							children[k].style = ''
					})
				}
				""");
	}
	
	public StarRatingComponent(Integer value, Integer numStars, VaadinTranslations t) {
		this(value, numStars, true, t);
	}
	
	public StarRatingComponent(Integer value, VaadinTranslations t) {
		// Defaults to five stars.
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
		valueChangeListener = Optional.of(listener);
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
		updateStarIcons();
	}

	private void initStars(Integer numStars) {
		for (int i = 0; i < numStars; i++) {
			RatingIconContainer star = new RatingIconContainer(i + 1,
					value != null && value > i, this::handleStarClicked, t);
			stars.add(star);
		}
	}
	
	private void handleStarClicked(Integer starValue) {
		// With value 3, clicking star 3 clears the rating to null, while clicking star 4 sets 4.
		if (value != null && value.equals(starValue))
			setValue(null);
		else
			setValue(starValue);

		// Runs after setValue so the listener gets the new value, possibly null; a direct setValue
		// call does not notify it.
		valueChangeListener.ifPresent(l -> l.accept(value));
	}
	
	private void updateStarIcons() {
		for (int i = 0; i < stars.size(); i++) {
			RatingIconContainer star = stars.get(i);
			// With value 2 and five stars, indices 0 and 1 are filled and 2 to 4 are empty.
			star.setFilled(value != null && value > i);
			star.setEnabled(enabled);
		}
	}
	
	private static class RatingIconContainer extends Div {
		
		private static final long serialVersionUID = 1L;
		
		private final int value;
		private boolean isFilled;
		private Component icon;
		
		public RatingIconContainer(int value, Boolean isFilled, Consumer<Integer> onClick, VaadinTranslations t) {
			super();
			this.value = value;
			this.isFilled = isFilled;
			this.icon = getIcon();
			add(this.icon);
			
			addClassName("flex");
			
			// Each container hands its own position to the shared click handler.
			super.addClickListener(e -> onClick.accept(value));
			setTitle(t.getTranslation("component.starRating.label"));
		}
		
		public void setFilled(Boolean value) {
			// Skips rebuilding when the fill state is unchanged; otherwise the icon component is
			// swapped for the other star shape.
			if (isFilled == value)
				return;
		
			isFilled = value;
			remove(icon);
			icon = getIcon();
			add(icon);
		}


		private Component getIcon() {
		    return isFilled
		    		? LineAwesomeIcon.STAR_SOLID.create()
		    		: LineAwesomeIcon.STAR.create();
		}
	}

}
