/*
 * Spring Data repository for user profiles whose default method finds or creates the current
 * user's profile from identity values supplied by AuthUtils. Lookups run in a fixed priority (oid,
 * then sub, then email, then username), each tried only while nothing has matched yet. A match has
 * its empty identity fields filled in, and no match yields a new profile.
 */
package fi.valnotia.ai.vaadin.cs;

import fi.valnotia.ai.vaadin.cs.entity.UserProfile;
import fi.valnotia.ai.vaadin.cs.util.AuthUtils;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public interface UserProfileRepository extends JpaRepository<UserProfile, Long> {

    UserProfile findUserProfileByUsername(String username);
    UserProfile findUserProfileByOid(String oid);
    UserProfile findUserProfileBySub(String sub);

    default UserProfile findOrCreateUserProfile() {
        String oid = AuthUtils.getOid().orElse(null);
        String sub = AuthUtils.getSub().orElse(null);
        String email = AuthUtils.getEmail().orElse(null);
        String username = AuthUtils.getUsername().orElse(null);
        UserProfile profile = oid != null ? findUserProfileByOid(oid) : null;

        if (profile == null && sub != null) {
            profile = findUserProfileBySub(sub);
        }

        if (profile == null && email != null) {
            // The email is matched against the username column, so a profile stored with the email
            // as its username is found here.
            profile = findUserProfileByUsername(email);
        }

        if (profile == null && username != null) {
            profile = findUserProfileByUsername(username);
        }

        if (profile == null) {
            profile = new UserProfile(oid, sub, email, username, AuthUtils.getGivenName().orElse(null));
            // With all four identifiers null, the new profile is returned unsaved, so such calls
            // add no rows.
            if (oid != null || sub != null || email != null || username != null) {
                save(profile);
            }
        } else {
            // If existing profile was fetched, fill possible empties
            if (oid != null && profile.getOid() == null) {
                profile.setOid(oid);
            }

            if (sub != null && profile.getSub() == null) {
                profile.setSub(sub);
            }

            if (email != null && profile.getEmail() == null) {
                profile.setEmail(email);
            }

            // Only null fields are filled; a stored value is never overwritten, even when the
            // current one differs.
            if (username != null && profile.getUsername() == null) {
                profile.setUsername(username);
            }
        }

        return profile;
    }
}
