/*
 * A test helper built from an ApplicationContext, which takes the repositories and the transaction
 * manager it needs from that context. storeChat writes a new user identity and a one-turn chat
 * inside one transaction, so the runner can find the chat once the call returns. analysis and
 * basicEvaluation read back by chat id what a run stored. yesterday gives the start date the tests
 * pass to the runners.
 */
package fi.valnotia.ai.spring.chat.evaluation;

import fi.valnotia.ai.spring.chat.event.AssistantEvent;
import fi.valnotia.ai.spring.chat.event.SimpleUserEvent;
import fi.valnotia.ai.spring.chat.event.TurnEndEvent;
import fi.valnotia.ai.spring.chat.evaluation.entity.ChatAnalysis;
import fi.valnotia.ai.spring.chat.evaluation.persistence.ChatAnalysisRepository;
import fi.valnotia.ai.spring.chat.evaluation.persistence.ChatEvaluationRepository;
import fi.valnotia.ai.spring.chat.persistence.ChatRepository;
import fi.valnotia.ai.spring.chat.persistence.UserIdentityRepository;
import fi.valnotia.ai.spring.chat.persistence.entity.Chat;
import fi.valnotia.ai.spring.chat.persistence.entity.ChatTurn;
import fi.valnotia.ai.spring.chat.persistence.entity.UserIdentity;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Map;
import java.util.Optional;

import org.springframework.context.ApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Stores chats as the chat service does and reads back what the evaluation stored for them.
 */
public class EvaluationTestChats {

	private final ChatRepository chatRepository;
	private final UserIdentityRepository userIdentityRepository;
	private final ChatAnalysisRepository chatAnalysisRepository;
	private final ChatEvaluationRepository chatEvaluationRepository;
	/**
	 * Built over the context's transaction manager, so storeChat's saves commit together when its
	 * callback returns.
	 */
	private final TransactionTemplate transactionTemplate;

	public EvaluationTestChats(ApplicationContext context) {
		this.chatRepository = context.getBean(ChatRepository.class);
		this.userIdentityRepository = context.getBean(UserIdentityRepository.class);
		this.chatAnalysisRepository = context.getBean(ChatAnalysisRepository.class);
		this.chatEvaluationRepository = context.getBean(ChatEvaluationRepository.class);
		this.transactionTemplate = new TransactionTemplate(context.getBean(PlatformTransactionManager.class));
	}

	/**
	 * A chat of one turn, created now; returns its chat id.
	 */
	public String storeChat(String question, String answer) {
		// The lambda's parameter is unused, hence the unnamed _. The user identity is saved first
		// because the new chat is created for it.
		return transactionTemplate.execute(_ -> {
			UserIdentity user = userIdentityRepository.save(new UserIdentity());
			Chat chat = chatRepository.createChat("evaluation-test", user, Map.of("summary", "Asked: " + question));
			// The turn's events are added in the order a real exchange produces them: user
			// question, finished assistant answer, turn end. finish then closes the turn.
			ChatTurn.ChatTurnBuilder turn = chat.newTurn();
			turn.addEvent(new SimpleUserEvent(question));
			turn.addEvent(new AssistantEvent(answer, AssistantEvent.AssistantEventState.DONE));
			turn.addEvent(new TurnEndEvent());
			turn.finish();
			// The saved chat's id is the value that execute returns to the caller.
			return chatRepository.save(chat).getChatId();
		});
	}

	public ChatAnalysis analysis(String chatId) {
		// Looks up the single analysis stored for the chat; the helper does not check whether one
		// exists.
		return chatAnalysisRepository.findByChatId(chatId);
	}

	public Optional<BasicEvaluationResult> basicEvaluation(String chatId) {
		ChatAnalysis analysis = analysis(chatId);
		// ofNullable makes a missing analysis an empty result rather than a failure. The
		// evaluation is looked up by evaluator name BasicChatEvaluator and version 1, and its data
		// is read as BasicEvaluationResult.
		return Optional.ofNullable(analysis)
				.flatMap(a -> chatEvaluationRepository.findByChatAnalysisIdAndEvaluatorAndEvaluatorVersion(a.getId(), "BasicChatEvaluator", 1))
				.map(e -> e.getData(BasicEvaluationResult.class));
	}

	/**
	 * The runners take whole days (Europe/Helsinki); from yesterday covers a chat made now.
	 */
	public static String yesterday() {
		// LocalDate.toString gives the ISO yyyy-MM-dd form that the runners' date argument is
		// given in.
		return LocalDate.now(ZoneId.of("Europe/Helsinki")).minusDays(1).toString();
	}
}
