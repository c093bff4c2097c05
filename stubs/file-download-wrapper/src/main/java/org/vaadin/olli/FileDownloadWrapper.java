package org.vaadin.olli;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.server.AbstractStreamResource;

/**
 * Stand-in for the Vaadin add-on {@code org.vaadin.olli:file-download-wrapper}, which no registry here
 * serves: a download link that wraps a component, so that clicking the component downloads the resource.
 */
public class FileDownloadWrapper extends Anchor
{
	public FileDownloadWrapper(final AbstractStreamResource resource)
	{
		setResource(resource);
		getElement().setAttribute("download", true);
	}

	public void wrapComponent(final Component component)
	{
		removeAll();
		add(component);
	}

	public void setResource(final AbstractStreamResource resource)
	{
		setHref(resource);
	}
}
