/*
 * Spring Boot binds properties under chat.history into this component: a list of
 * ChatHistoryConfiguration entries and a number of days.
 */
package fi.valnotia.ai.vaadin.cs;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "chat.history")
public class ChatHistoryConfigurationProps {

    private List<ChatHistoryConfiguration> configurations;
    /**
     * Integer, so it stays null when the property is unset; the list likewise stays null.
     */
    private Integer daysToShow;

    public List<ChatHistoryConfiguration> getConfigurations() {
        return configurations;
    }

    public void setConfigurations(List<ChatHistoryConfiguration> configurations) {
        this.configurations = configurations;
    }

    public Integer getDaysToShow() {
        return daysToShow;
    }

    public void setDaysToShow(Integer daysToShow) {
        this.daysToShow = daysToShow;
    }
}
