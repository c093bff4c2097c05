/*
 * Persists a user's name, language and a list of key/value parameters. Parameters are cascaded and
 * orphan-removed with the profile, fetched eagerly by subselect and ordered by id. `getParameter`
 * and `setParameter` work by searching that list for the first entry with a matching key.
 */
package fi.valnotia.ai.vaadin.entity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

@Entity
@Table(name = "user_profile")
public class UserProfile
{
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    @Column(name = "username")
    private String username;

    @Column(name = "language")
    private String language;

    /**
     * Because of cascade and orphan removal, entries added to this list are saved along with the
     * profile, and entries removed from it are deleted.
     */
    @OneToMany(mappedBy = "userProfile", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @OrderBy("id")
    @Fetch(FetchMode.SUBSELECT)
    private List<UserProfileParameter> parameters;

    public UserProfile()
    {
    }

    public UserProfile(String username)
    {
        this.username = username;
        this.parameters = new ArrayList<UserProfileParameter>();
    }

    public long getId()
    {
        return id;
    }

    public String getUsername()
    {
        return username;
    }

    public String getLanguage()
    {
        return language;
    }

    public void setLanguage(String language)
    {
        this.language = language;
    }

    private Optional<UserProfileParameter> getUserProfileParameter(String key)
    {
        // Linear search that returns the first entry whose key equals `key`; later entries with
        // the same key are never seen.
        return this.parameters.stream().filter(param -> param.getKey().equals(key)).findFirst();
    }

    public Optional<String> getParameter(String key)
    {
        return getUserProfileParameter(key).map(UserProfileParameter::getValue);
    }

    public void setParameter(String key, String value)
    {
        // Updates the first matching entry in place. If no entry matches, it appends a new one
        // linked back to this profile, so setting an existing key never creates a duplicate.
        getUserProfileParameter(key).ifPresentOrElse(p -> p.setValue(value), () -> parameters.add(new UserProfileParameter(this, key, value)));
    }

    @Override
    public String toString()
    {
        return "UserProfile [id=" + id + ", username=" + username + ", language=" + language + ", userProfileParameters=" + parameters + "]";
    }
}
