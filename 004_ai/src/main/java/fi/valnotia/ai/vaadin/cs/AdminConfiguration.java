package fi.valnotia.ai.vaadin.cs;

import fi.valnotia.ai.vaadin.cs.util.AuthUtils;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "admin")
public class AdminConfiguration {

    private List<String> users;
    private List<String> domains;

    public List<String> getUsers() {
        return users;
    }

    public List<String> getDomains() {
        return domains;
    }

    /**
     * The bound list is kept in this field and also goes to AuthUtils static state, so admin
     * settings are process-wide.
     */
    public void setUsers(final List<String> users) {
        this.users = users;
        AuthUtils.setAdminUsers(users);
    }

    public void setDomains(final List<String> domains) {
        this.domains = domains;
        AuthUtils.setAdminDomains(domains);
    }
}
