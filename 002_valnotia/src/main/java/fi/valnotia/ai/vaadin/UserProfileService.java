/*
 * Gives access to the current user's profile and its key-value parameters. The profile comes from
 * UserProfileRepository through a context attribute.
 */
package fi.valnotia.ai.vaadin;

import fi.valnotia.ai.vaadin.entity.UserProfile;
import fi.valnotia.utils.attribute.ContextAttribute;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserProfileService {
	
	/**
	 * The attribute key is built from the class's simple name, giving
	 * "UserProfileService.userProfile".
	 */
	private static final ContextAttribute<UserProfile> CONTEXT_USER_PROFILE = new ContextAttribute<>("%s.userProfile".formatted(UserProfileService.class.getSimpleName()), UserProfile.class);
	private final UserProfileRepository userProfileRepository;

	@Autowired
	public UserProfileService(UserProfileRepository userProfileRepository) {
		this.userProfileRepository = userProfileRepository;
	}

	public UserProfile fetchUserProfile() {
		// The repository's find-or-create call is passed as a supplier to computeIfAbsent on the
		// context attribute.
		return CONTEXT_USER_PROFILE.computeIfAbsent(() -> userProfileRepository.findOrCreateUserProfile());
	}

	public Optional<String> getParameter(String key) {
		UserProfile profile = fetchUserProfile();
		if (profile == null) {
			return Optional.empty();
		}
		return profile.getParameter(key);
	}

	public void setParameter(String key, String value) {
		UserProfile profile = fetchUserProfile();
		// With no signed-in user, the value is dropped without error.
		if (profile == null) {
			return;
		}
		profile.setParameter(key, value);
		// Saving right after the change persists it.
		userProfileRepository.save(profile);
	}
}
