/*
 * Switches the current Vaadin UI between dark and light theme variants and notifies listeners on
 * that UI. updateThemeVariant toggles the dark theme entry and then fires
 * ThemeVariantChangedEvent. Listeners added through addThemeChangedListener receive that event.
 * getCurrentThemeVariant reads the same entry back.
 */
package fi.valnotia.ai.vaadin.cs.util;

import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.dom.ThemeList;
import com.vaadin.flow.shared.Registration;

import java.io.Serializable;

public class ThemeUtil
{
	
	private ThemeUtil()
	{
	}
	
	public static Registration addThemeChangedListener(UI ui, ComponentEventListener<ThemeVariantChangedEvent> listener)
	{
		if(ui == null)
		{
			// With no UI this returns a no-op registration, so callers can still call remove().
			// The intersection cast makes the lambda serializable.
			return (Registration & Serializable) () -> {};
		}
		return ComponentUtil.addListener(ui, ThemeVariantChangedEvent.class, listener);
	}

	public static void updateThemeVariant(String theme)
	{
		UI ui = UI.getCurrent();
		if(ui == null)
		{
			return;
		}
		
		ThemeList themeList = ui.getElement().getThemeList();
		// Any value other than "dark", including null, removes dark. The event still carries the
		// value exactly as passed.
		if("dark".equals(theme))
		{
			themeList.add("dark");
		}
		else
		{
			themeList.remove("dark");
		}
		
		ComponentUtil.fireEvent(ui, new ThemeVariantChangedEvent(ui, theme));
	}

	public static String getCurrentThemeVariant()
	{
		UI ui = UI.getCurrent();
		if(ui == null)
		{
			return "light";
		}
		return ui.getElement().getThemeList().contains("dark") ? "dark" : "light";
	}
	
	public static class ThemeVariantChangedEvent extends ComponentEvent<UI>
	{
		private static final long serialVersionUID = 1L;
		
		private final String themeVariant;

		public ThemeVariantChangedEvent(UI source, String themeVariant)
		{
			// false marks the event as raised on the server rather than from the client.
			super(source, false);
			this.themeVariant = themeVariant;
		}

		public String getThemeVariant()
		{
			return themeVariant;
		}
	}
}
