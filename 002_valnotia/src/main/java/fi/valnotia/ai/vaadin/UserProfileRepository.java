/*
 * Repository for user profiles that can look up a profile by username or create one for the
 * signed-in user.
 */
package fi.valnotia.ai.vaadin;

import fi.valnotia.ai.vaadin.entity.UserProfile;
import fi.valnotia.ai.vaadin.util.AuthUtils;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public interface UserProfileRepository extends JpaRepository<UserProfile, Long> {

	UserProfile findUserProfileByUsername(String username);

	/**
	 * The email from AuthUtils serves as the username; with none, null is returned. If no profile
	 * exists, a new one is saved and then returned.
	 */
	default UserProfile findOrCreateUserProfile() {
		String username = AuthUtils.getEmail();
		if (username == null) {
			return null;
		}
		UserProfile profile = findUserProfileByUsername(username);
		if (profile != null) {
			return profile;
		}
		profile = new UserProfile(username);
		save(profile);
		return profile;
	}
	
}
