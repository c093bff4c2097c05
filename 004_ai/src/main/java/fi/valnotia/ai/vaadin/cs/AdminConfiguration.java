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
     * The bound list goes to AuthUtils static state instead of this field, so admin settings are
     * process-wide.
     */
    public void setUsers(final List<String> users) {
        AuthUtils.setAdminUsers(users);
    }

    public void setDomains(final List<String> domains) {
        AuthUtils.setAdminDomains(domains);
    }
}
