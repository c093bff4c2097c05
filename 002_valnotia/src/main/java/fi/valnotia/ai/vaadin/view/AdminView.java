/*
 * Concrete admin page: it passes the repository to AdminBaseView and adds PermitAll and the
 * nav.admin title key, leaving the admin-only check to the inherited beforeEnter.
 */
package fi.valnotia.ai.vaadin.view;

import com.vaadin.flow.component.dependency.Uses;
import com.vaadin.flow.component.icon.Icon;

import fi.valnotia.ai.vaadin.ChatRepository;
import fi.valnotia.ai.vaadin.translations.PageTitleTranslationKey;

import jakarta.annotation.security.PermitAll;

import java.io.Serial;

@Uses(Icon.class)
@PermitAll
@PageTitleTranslationKey("nav.admin")
public class AdminView extends AdminBaseView {

    @Serial
    private static final long serialVersionUID = 1L;

    public AdminView(ChatRepository chatRepository) {
        super(chatRepository);
    }

}
