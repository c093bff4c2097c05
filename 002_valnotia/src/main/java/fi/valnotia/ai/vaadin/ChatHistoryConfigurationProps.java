/*
 * Binds the list under the "chat.history" property prefix into ChatHistoryConfiguration records,
 * one per configured history row type, through the plain getter and setter.
 */
package fi.valnotia.ai.vaadin;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "chat.history")
public class ChatHistoryConfigurationProps {

	public List<ChatHistoryConfiguration> getConfigurations() {
		return configurations;
	}

	public void setConfigurations(List<ChatHistoryConfiguration> configurations) {
		this.configurations = configurations;
	}

	private List<ChatHistoryConfiguration> configurations;
	
}
