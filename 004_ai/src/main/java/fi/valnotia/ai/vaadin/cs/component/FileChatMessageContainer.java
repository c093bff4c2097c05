package fi.valnotia.ai.vaadin.cs.component;

import com.vaadin.flow.component.Component;

/**
 * 
 * ChatMessageContainer that allows file uploads. The file upload is shown as a separate 
 * component above the regular chat message input.
 *
 */
public class FileChatMessageContainer extends ChatMessageContainer  {

	private static final long serialVersionUID = 1L;
	
	private final Component fileUploadComponent;

	public FileChatMessageContainer(final Component fileUploadComponent) {
		// The layout is deferred because addInputs needs fileUploadComponent, which is assigned
		// only after the super call.
		super(false);
		
		this.fileUploadComponent = fileUploadComponent;
		
		addComponents();
	}
	
	@Override
	protected void addInputs() {
		// The upload component goes directly above the message input.
		add(fileUploadComponent);
		
		super.addInputs();
	}
	
}
