/*
 * Binds the "admin" configuration properties to user and domain lists. Each setter also hands its
 * list to AuthUtils, so binding the properties feeds AuthUtils as well.
 */
package fi.valnotia.ai.vaadin;

import fi.valnotia.ai.vaadin.util.AuthUtils;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "admin")
public class AdminConfiguration {

    public List<String> getUsers() {
        return users;
    }

    public List<String> getDomains() {
        return domains;
    }

    /**
     * Besides storing the list, this forwards it to AuthUtils, so the users seen there match the
     * bound configuration.
     */
    public void setUsers(List<String> users) {
        this.users = users;
        AuthUtils.setAdminUsers(users);
    }

    public void setDomains(List<String> domains) {
        this.domains = domains;
        AuthUtils.setAdminDomains(domains);
    }

    private List<String> users;
    private List<String> domains;

}
