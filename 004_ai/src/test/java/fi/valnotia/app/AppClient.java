package fi.valnotia.app;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.oauth2Login;

import fi.valnotia.ai.spring.chat.event.ChatEventWrapper;
import fi.valnotia.ai.spring.chat.event.SimpleUserEvent;
import fi.valnotia.ai.spring.chat.persistence.ChatRepository;
import fi.valnotia.ai.spring.chat.persistence.entity.Chat;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.service.ChatService;
import fi.valnotia.ai.spring.chat.service.SimpleSkillEventMapper;
import fi.valnotia.ai.vaadin.cs.UserProfileService;
import fi.valnotia.utils.ContextUtils;

import jakarta.servlet.Filter;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Function;

import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.stereotype.Component;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * For the tests: the app's HTTP handlers through its security chain (MockMvc, no web port), signed
 * in through an OAuth2 login with the stand-in users' claims, and chat turns run as the chat API runs
 * them. A bean of the tests' context, so the test classes keep the view tests' context.
 */
@Component
public class AppClient {

	private static final Executor CLIENT = Executors.newVirtualThreadPerTaskExecutor();

	private final WebApplicationContext context;
	private final ChatRepository chatRepository;
	private final ChatService chatService;
	private final ChatRegressionTestHandler chatHandler;
	private final UserProfileService userProfileService;
	private MockMvc mvc;

	public AppClient(WebApplicationContext context, ChatRepository chatRepository, ChatService chatService,
			ChatRegressionTestHandler chatHandler, UserProfileService userProfileService) {
		this.context = context;
		this.chatRepository = chatRepository;
		this.chatService = chatService;
		this.chatHandler = chatHandler;
		this.userProfileService = userProfileService;
	}

	/**
	 * Performs the request as a client's own: on a thread of its own, outside the view tests' Vaadin
	 * session and security context holder.
	 */
	ResultActions http(RequestBuilder request) throws Exception {
		if (mvc == null) {
			mvc = MockMvcBuilders.webAppContextSetup(context)
					.addFilters(context.getBean("springSecurityFilterChain", Filter.class)).build();
		}
		try {
			return CompletableFuture.supplyAsync(() -> {
				try {
					return mvc.perform(request);
				} catch (Exception e) {
					throw new CompletionException(e);
				}
			}, CLIENT).join();
		} catch (CompletionException e) {
			throw e.getCause() instanceof Exception cause ? cause : e;
		}
	}

	/**
	 * One turn of a new chat of the signed-in user, answered by the app's chat model.
	 */
	Chat chatTurn(String tool, String message) {
		return chatTurn(tool, message, chatHandler::createPrompt);
	}

	Chat chatTurn(String tool, String message, Function<List<ChatEventWrapper>, ChatPrompt> createPrompt) {
		// A context, as each request of the app has: the turn's log metadata (chat id, tool, model) is kept in it.
		try (var c = ContextUtils.ensureContext()) {
			Chat chat = chatRepository.createChat(tool, userProfileService.fetchUserIdentity());
			chatService.handleChatTurn(chat.newTurn(), new SimpleUserEvent(message), 3, createPrompt,
					SimpleSkillEventMapper.INSTANCE, null);
			return chatRepository.save(chat);
		}
	}

	ChatRegressionTestHandler chatHandler() {
		return chatHandler;
	}

	static RequestPostProcessor user() {
		return oauth2Login().authorities(new SimpleGrantedAuthority("OIDC_USER")).attributes(a -> {
			a.put("sub", "user");
			a.put("oid", WithStubUser.OID);
			a.put("preferred_username", "user");
			a.put("email", "user@example.com");
			a.put("given_name", "Una");
		});
	}

	static RequestPostProcessor admin() {
		return oauth2Login().authorities(new SimpleGrantedAuthority("OIDC_USER")).attributes(a -> {
			a.put("sub", "admin");
			a.put("oid", WithStubUser.ADMIN_OID);
			a.put("preferred_username", "admin");
			a.put("email", "admin@example.com");
			a.put("given_name", "Ada");
		});
	}
}
