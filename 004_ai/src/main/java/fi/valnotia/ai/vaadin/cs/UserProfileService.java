/*
 * Finds or creates the stored identity record for the signed-in user from the authentication
 * claims, and serves per-user metadata from it. fetchUserIdentity keeps the result of
 * findOrCreateUserIdentity in a context attribute through computeIfAbsent, and every getter and
 * setter reads through it. The lookup tries oid, then sub, then email, then username. It creates a
 * record when none of them match, and on a match it fills in identifiers the record lacks. save
 * skips the repository when mockAuth is set.
 */
package fi.valnotia.ai.vaadin.cs;

import static fi.valnotia.ai.vaadin.cs.UserIdentityPropertyUtils.PROPERTY_DISPLAY_NAME;
import static fi.valnotia.ai.vaadin.cs.UserIdentityPropertyUtils.PROPERTY_EMAIL;
import static fi.valnotia.ai.vaadin.cs.UserIdentityPropertyUtils.PROPERTY_LANGUAGE;
import static fi.valnotia.ai.vaadin.cs.UserIdentityPropertyUtils.PROPERTY_OID;
import static fi.valnotia.ai.vaadin.cs.UserIdentityPropertyUtils.PROPERTY_SUB;
import static fi.valnotia.ai.vaadin.cs.UserIdentityPropertyUtils.PROPERTY_USERNAME;

import fi.valnotia.ai.spring.chat.persistence.UserIdentityRepository;
import fi.valnotia.ai.spring.chat.persistence.entity.UserIdentity;
import fi.valnotia.ai.spring.property.StringProperty;
import fi.valnotia.ai.vaadin.cs.util.AuthUtils;
import fi.valnotia.utils.attribute.ContextAttribute;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class UserProfileService {
    /**
     * The attribute key is the simple class name plus a suffix, giving
     * "UserProfileService.userIdentity".
     */
    private static final ContextAttribute<UserIdentity> CONTEXT_USER_IDENTITY = new ContextAttribute<>(UserProfileService.class.getSimpleName() + ".userIdentity", UserIdentity.class);

    private final UserIdentityRepository userIdentityRepository;
    /**
     * Comes from the mockAuth property and defaults to false when the property is absent; when
     * true, save leaves the repository alone.
     */
    private final boolean mockAuth;

    @Autowired
    public UserProfileService(UserIdentityRepository userIdentityRepository, @Value("${mockAuth:false}") boolean mockAuth) {
        this.userIdentityRepository = userIdentityRepository;
        this.mockAuth = mockAuth;
    }

    public UserIdentity fetchUserIdentity() {
        return CONTEXT_USER_IDENTITY.computeIfAbsent(this::findOrCreateUserIdentity);
    }

    public UserIdentity save(UserIdentity userIdentity) {
        // In mock mode the same instance is returned unsaved, so setParameter changes are not
        // persisted.
        return !mockAuth ? userIdentityRepository.save(userIdentity) : userIdentity;
    }

    public Optional<String> getParameter(String key) {
        UserIdentity identity = fetchUserIdentity();

        if (identity == null) {
            return Optional.empty();
        }

        // Wrapping the raw key in a StringProperty lets free-form keys share the metadata store
        // with the named properties.
        return identity.getMetadata(new StringProperty(key));
    }

    public void setParameter(String key, String value) {
        UserIdentity identity = fetchUserIdentity();

        if (identity == null) {
            return;
        }

        identity.setMetadata(new StringProperty(key), value);

        save(identity);
    }

    public String getDisplayName() {
        // Unlike getParameter there is no null guard here; a missing display name yields null.
        return fetchUserIdentity().getMetadata(PROPERTY_DISPLAY_NAME).orElse(null);
    }

    public String getLanguage() {
        return fetchUserIdentity().getMetadata(PROPERTY_LANGUAGE).orElse(null);
    }

    private UserIdentity findOrCreateUserIdentity() {
        String oid = AuthUtils.getOid().orElse(null);
        String sub = AuthUtils.getSub().orElse(null);
        String email = AuthUtils.getEmail().orElse(null);
        String username = AuthUtils.getUsername().orElse(null);

        UserIdentity identity = null;

        // The first identifier that matches wins and later identifiers are not tried. For example,
        // if the oid finds nothing but the email matches, the email's record is used even if the
        // username points elsewhere.
        if (oid != null) {
            identity = userIdentityRepository.findByMetadataProperty(PROPERTY_OID, oid).orElse(null);
        }

        if (identity == null && sub != null) {
            identity = userIdentityRepository.findByMetadataProperty(PROPERTY_SUB, sub).orElse(null);
        }

        if (identity == null && email != null) {
            identity = userIdentityRepository.findByMetadataProperty(PROPERTY_EMAIL, email).orElse(null);
        }

        if (identity == null && username != null) {
            identity = userIdentityRepository.findByMetadataProperty(PROPERTY_USERNAME, username).orElse(null);
        }

        if (identity != null) {
            // Reloads the match by id and keeps the found instance if the reload returns nothing.
            identity = userIdentityRepository.findById(identity.getId()).orElse(identity);
        }

        if (identity == null) {
            // A new record gets every identifier present, plus the given name as its display name.
            identity = new UserIdentity();

            if (oid != null) {
                identity.setMetadata(PROPERTY_OID, oid);
            }

            if (sub != null) {
                identity.setMetadata(PROPERTY_SUB, sub);
            }

            if (email != null) {
                identity.setMetadata(PROPERTY_EMAIL, email);
            }

            if (username != null) {
                identity.setMetadata(PROPERTY_USERNAME, username);
            }

            String givenName = AuthUtils.getGivenName().orElse(null);

            if (givenName != null) {
                identity.setMetadata(PROPERTY_DISPLAY_NAME, givenName);
            }

            // When all four identifiers are absent, the empty identity is returned without being
            // saved.
            if (oid != null || sub != null || email != null || username != null) {
                identity = userIdentityRepository.save(identity);
            }
        } else {
            boolean updated = false;

            // Existing values are never overwritten, only missing ones added. For example, a
            // record matched by email with no stored oid gains the current oid. The display name
            // of an existing record is not touched.
            if (oid != null && !identity.getMetadata(PROPERTY_OID).isPresent()) {
                identity.setMetadata(PROPERTY_OID, oid);
                updated = true;
            }

            if (sub != null && !identity.getMetadata(PROPERTY_SUB).isPresent()) {
                identity.setMetadata(PROPERTY_SUB, sub);
                updated = true;
            }

            if (email != null && !identity.getMetadata(PROPERTY_EMAIL).isPresent()) {
                identity.setMetadata(PROPERTY_EMAIL, email);
                updated = true;
            }

            if (username != null && !identity.getMetadata(PROPERTY_USERNAME).isPresent()) {
                identity.setMetadata(PROPERTY_USERNAME, username);
                updated = true;
            }

            if (updated) {
                // The result of save is discarded, so the caller gets the in-memory instance that
                // was just modified.
                userIdentityRepository.save(identity);
            }
        }

        return identity;
    }
}
