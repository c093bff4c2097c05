/*
 * Checks the Teams meeting memo view for a signed-in user. The user's Graph access token comes
 * from an authorization-code flow against the server at stub.url and is saved as the user's
 * authorized client for the entra registration. The test clears the user's earlier memos, opens
 * the view, checks the listed meetings and the date filter, clicks the first Process button in the
 * grid, and waits for the stored memo. A second user's memo for the same transcript then shows
 * that memos are stored per transcript and user. signIn, get and enc carry out the HTTP steps of
 * the sign-in.
 */
package fi.valnotia.app;

import static org.assertj.core.api.Assertions.assertThat;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.data.provider.hierarchy.TreeDataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import fi.valnotia.ai.spring.chat.persistence.UserIdentityRepository;
import fi.valnotia.ai.spring.chat.persistence.entity.UserIdentity;
import fi.valnotia.ai.vaadin.cs.UserProfileService;
import fi.valnotia.ai.vaadin.cs.teams.model.TreeNode;
import fi.valnotia.ai.vaadin.cs.teams.persistence.MeetingMemo;
import fi.valnotia.ai.vaadin.cs.teams.persistence.MeetingMemoRepository;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.core.OAuth2AccessToken;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The signed-in user's meetings with transcripts come from the Graph stand-in, narrowed by the
 * date filter; processing one writes its memo and summary into meeting_memo. The delegated Graph
 * calls carry an access token the sign-in stand-in issued to the user through the authorization-code
 * flow.
 */
class TeamsAiMemoViewTest extends ViewTestBase {

	/**
	 * Must be identical in the authorization request and the token exchange; the
	 * authorization-code grant requires the two to match.
	 */
	private static final String REDIRECT_URI = "http://localhost:8080/login/oauth2/code/entra";

	@Value("${stub.url}")
	String stubUrl;

	@Autowired
	OAuth2AuthorizedClientService authorizedClientService;

	@Autowired
	ClientRegistrationRepository clientRegistrations;

	@Autowired
	MeetingMemoRepository meetingMemoRepository;

	@Autowired
	UserProfileService userProfileService;

	@Autowired
	UserIdentityRepository userIdentityRepository;

	@Test
	void writesAndStoresTheMemoOfAMeeting() throws Exception {
		// Memos of earlier runs would show Reprocess instead of Process.
		var user = userProfileService.fetchUserIdentity();
		// Filtering by id removes only this user's memos and leaves other users' memos in place.
		meetingMemoRepository.deleteAll(meetingMemoRepository.findAll().stream().filter(m -> m.getUserIdentity().getId() == user.getId()).toList());
		var authentication = SecurityContextHolder.getContext().getAuthentication();
		// The token is saved under the current authentication's name, pairing it with the
		// principal the view runs as.
		authorizedClientService.saveAuthorizedClient(new OAuth2AuthorizedClient(clientRegistrations.findByRegistrationId("entra"), authentication.getName(), signIn("user", "user")),
				authentication);

		navigate(TeamsAiMemoView.class);
		// The grid is shown once the meetings are loaded.
		await(() -> !$(TreeGrid.class).all().isEmpty());
		@SuppressWarnings("unchecked")
		TreeGrid<TreeNode> grid = $(TreeGrid.class).single();
		// Root items are expanded so that the transcript rows under each meeting become grid rows
		// the loop below can reach.
		grid.expand(((TreeDataProvider<TreeNode>) grid.getDataProvider()).getTreeData().getRootItems());
		// Transcripts are listed of the meetings the user organised.
		assertThat(((TreeDataProvider<TreeNode>) grid.getDataProvider()).getTreeData().getRootItems()).extracting(TreeNode::getDisplaySubject)
				.containsExactly("Weekly sync");
		// "Last three days" leaves out the series' transcript of eight days ago.
		test($(ComboBox.class).single()).selectItem("Last three days");
		// Read again after the filter changes, so the check sees the narrowed tree.
		var shown = ((TreeDataProvider<TreeNode>) grid.getDataProvider()).getTreeData();
		assertThat(shown.getChildren(shown.getRootItems().getFirst())).extracting(node -> node.getTranscript().transcriptId())
				.containsExactly("MSMjMCMjd2Vla2x5LXN5bmMtMg");

		// The first meeting row with a transcript: its Process button.
		var rows = test(grid);
		TreeNode processed = null;
		// Stops at the first clicked button. Group rows and rows without a transcript are skipped,
		// because the memo lookup below needs a transcript id.
		for (int row = 0; row < rows.size() && processed == null; row++) {
			TreeNode node = rows.getRow(row);
			if (node.isGroup() || node.getTranscript() == null) {
				continue;
			}
			for (int column = 0; column < grid.getColumns().size(); column++) {
				// Only component-rendered columns can hold a button, so other columns are not
				// asked for a cell component.
				if (!(grid.getColumns().get(column).getRenderer() instanceof ComponentRenderer)) {
					continue;
				}
				Button button = processButton(rows.getCellComponent(row, column));
				if (button != null) {
					test(button).click();
					processed = node;
					break;
				}
			}
		}
		// Null here means no row offered a Process button.
		assertThat(processed).isNotNull();

		String transcriptId = processed.getTranscript().transcriptId();
		// Processing finishes in the background, so the await polls the repository for the memo of
		// this transcript and user.
		await(() -> meetingMemoRepository.findByTranscriptIdAndUserIdentity(transcriptId, user).isPresent());
		var memo = meetingMemoRepository.findByTranscriptIdAndUserIdentity(transcriptId, user).orElseThrow();
		// The stand-in model repeats the transcript it was given.
		assertThat(memo.getMemo()).contains("Una User");
		assertThat(memo.getSummary()).isNotBlank();
		// Another user's memo of the same transcript is stored beside it.
		var other = userIdentityRepository.save(new UserIdentity());
		meetingMemoRepository.save(new MeetingMemo(other, memo.getMeetingId(), transcriptId, "Other memo", "Other", OffsetDateTime.now()));
		assertThat(meetingMemoRepository.findByTranscriptIdAndUserIdentity(transcriptId, other)).isPresent();
	}

	/**
	 * Searches a cell's component tree depth first for a button whose text is the translated
	 * process label. It returns null for a null cell or when no such button exists.
	 */
	private static Button processButton(Component cell) {
		if (cell == null) {
			return null;
		}
		if (cell instanceof Button b && b.getText().equals(b.getTranslation("view.teamsAiMemo.process"))) {
			return b;
		}
		return cell.getChildren().map(TeamsAiMemoViewTest::processButton).filter(b -> b != null).findFirst().orElse(null);
	}

	/**
	 * The authorization-code flow at the sign-in stand-in: its login form, then the code for the
	 * app's client, exchanged for the user's access token.
	 */
	private OAuth2AccessToken signIn(String username, String password) throws Exception {
		// Cookies keep the login session between calls. Redirects are not followed, so each
		// Location header can be read.
		HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();
		String authorize = stubUrl + "/oauth2/authorize?response_type=code&client_id=app&state=s&redirect_uri=" + enc(REDIRECT_URI) + "&scope="
				+ enc("openid profile email offline_access User.Read Calendars.Read OnlineMeetings.Read OnlineMeetingTranscript.Read.All");
		get(http, authorize);
		String form = get(http, stubUrl + "/login").body();
		// The CSRF field is optional: when the form has none, the body carries only the
		// credentials.
		Matcher csrf = Pattern.compile("name=\"_csrf\"[^>]*value=\"([^\"]+)\"").matcher(form);
		String body = "username=" + enc(username) + "&password=" + enc(password) + (csrf.find() ? "&_csrf=" + enc(csrf.group(1)) : "");
		var login = http.send(HttpRequest.newBuilder(URI.create(stubUrl + "/login")).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
		// After login the server redirects back to the saved request. Location may be relative, so
		// it is resolved against stub.url below.
		String location = login.headers().firstValue("Location").orElseThrow();
		// The saved authorization request, which now answers with the code.
		String redirect = get(http, URI.create(stubUrl).resolve(location).toString()).headers().firstValue("Location").orElseThrow();
		// The code is read from the query of the redirect to the app's callback.
		Matcher code = Pattern.compile("[?&]code=([^&]+)").matcher(redirect);
		assertThat(code.find()).as(redirect).isTrue();

		// The client authenticates to the token endpoint with HTTP Basic, as the
		// authorization-code grant allows.
		var token = http.send(HttpRequest.newBuilder(URI.create(stubUrl + "/oauth2/token"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("app:app-secret".getBytes(StandardCharsets.UTF_8)))
				.POST(HttpRequest.BodyPublishers.ofString("grant_type=authorization_code&code=" + code.group(1) + "&redirect_uri=" + enc(REDIRECT_URI))).build(),
				HttpResponse.BodyHandlers.ofString());
		JsonNode json = JsonMapper.builder().build().readTree(token.body());
		Instant now = Instant.now();
		// Expiry is the local issue time plus expires_in seconds; for example, 3600 gives one hour
		// from now.
		return new OAuth2AccessToken(OAuth2AccessToken.TokenType.BEARER, json.get("access_token").asString(), now, now.plusSeconds(json.get("expires_in").asLong()));
	}

	/**
	 * A plain GET on the shared client, so the session cookies carry over between calls.
	 */
	private static HttpResponse<String> get(HttpClient http, String url) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Encodes as UTF-8 form data, so the spaces between scopes become plus signs.
	 */
	private static String enc(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
