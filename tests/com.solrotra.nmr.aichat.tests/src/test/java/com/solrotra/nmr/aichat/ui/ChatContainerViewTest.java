/*
 * Builds ChatContainerView in a plain Shell and drives it as a user would: it types into the
 * multi-line input and sends a MouseUp to the send icon. A MockWebServer per test plays the chat
 * endpoint with queued streamed answers. Each test checks the HTTP request the view sent, the
 * dialogue entries saved under the session name, and the Browser cards and icon state shown, while
 * waitUntil pumps the event loop during the request.
 */
package com.solrotra.nmr.aichat.ui;

import static com.solrotra.nmr.aichat.TestUtil.findAll;
import static com.solrotra.nmr.aichat.TestUtil.sse;
import static com.solrotra.nmr.aichat.TestUtil.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrotra.nmr.aichat.language.Messages;
import com.solrotra.nmr.aichat.manager.AIChatConfigManager;
import com.solrotra.nmr.aichat.manager.KnowledgeBaseManagerTest;
import com.solrotra.nmr.aichat.model.KnowledgeBase;
import com.solrotra.nmr.aichat.model.DialogueEntry;
import com.solrotra.nmr.aichat.utils.ChatCommonUtil;
import com.solrotra.nmr.aichat.utils.DialogueFileUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class ChatContainerViewTest {

	private final AIChatConfigManager config = AIChatConfigManager.getInstance();
	private MockWebServer server;
	private Shell shell;
	private ChatContainerView view;
	/**
	 * A name taken from System.nanoTime(), so each test starts with no saved dialogue entries.
	 */
	private String session;

	@BeforeEach
	void openPanel() throws IOException {
		server = new MockWebServer();
		server.start();
		// Points the chat requests at this test's mock server, with key "secret" and m1 as the
		// first model.
		config.saveConfigGroup("test", "Test Provider", "m1,m2", "secret", server.url("/v2/chat/completions").toString());
		config.updateCurrentGroup("test");
		config.setContextLimit(10);
		session = "chat-" + System.nanoTime();
		ChatCommonUtil.getInstance().setChatName(session);
		shell = new Shell();
		shell.setLayout(new GridLayout());
		shell.setSize(900, 700);
		view = new ChatContainerView(shell);
		view.createChatContainerView();
		shell.open();
	}

	@AfterEach
	void close() throws IOException {
		view.chatingFlag = false;
		shell.dispose();
		server.shutdown();
		// The proxy is switched off again because the proxy test leaves it enabled.
		config.setProxyEnabled(false);
	}

	private Label sendIcon() {
		// The same Label shows the tooltip Send when idle and "Stop" while a request runs, so
		// either one matches.
		return findAll(shell, Label.class, l -> l.getToolTipText() != null
				&& (l.getToolTipText().equals(Messages.Send) || l.getToolTipText().equals("Stop"))).get(0);
	}

	private void send(String question) {
		// The input is the only multi-line Text; a MouseUp on the icon sends the question, or
		// stops the request while one runs.
		findAll(shell, Text.class, t -> (t.getStyle() & SWT.MULTI) != 0).get(0).setText(question);
		sendIcon().notifyListeners(SWT.MouseUp, new Event());
	}

	private List<DialogueEntry> entries() {
		try {
			return DialogueFileUtils.getDialogueEntries(session);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private List<Browser> browsers() {
		return findAll(shell, Browser.class, b -> true);
	}

	private JsonNode messagesOf(RecordedRequest request) throws IOException {
		return new ObjectMapper().readTree(request.getBody().readUtf8()).get("messages");
	}

	@Test
	void sendStreamsReasoningAndAnswerRendersMarkdownAndSavesTheExchange() throws Exception {
		// A blank question sends nothing and adds no answer card.
		send("   ");
		assertTrue(browsers().isEmpty());

		// Two reasoning deltas and two content deltas that together form a Markdown table.
		server.enqueue(sse("reasoning_content", "Thinking about ", "reasoning_content", "TMS.",
				"content", "| shift | ppm |\n|---|---|\n", "content", "| TMS | 0.00 |\n"));
		send("What is the shift of TMS?");
		waitUntil(() -> entries().size() == 1);

		RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
		assertEquals("Bearer secret", request.getHeader("Authorization"));
		JsonNode body = new ObjectMapper().readTree(request.getBody().readUtf8());
		assertEquals("m1", body.get("model").asText());
		assertTrue(body.get("stream").asBoolean());
		assertEquals(config.getMaxTokens(), body.get("max_tokens").asInt());
		assertEquals(config.getTemperature(), body.get("temperature").floatValue());
		assertEquals("What is the shift of TMS?", body.get("messages").get(0).get("content").asText());

		DialogueEntry entry = entries().get(0);
		// The deltas of each field are joined in order: "Thinking about " + "TMS.".
		assertEquals("Thinking about TMS.", entry.getThinking());
		assertEquals("| shift | ppm |\n|---|---|\n| TMS | 0.00 |\n", entry.getAnswer());
		assertEquals("Test Provider", entry.getProvider());
		assertEquals("m1", entry.getModel());
		waitUntil(() -> browsers().get(0).getText().contains("<td>0.00</td>"));
		assertFalse(view.chatingFlag);
	}

	@Test
	void contextCarriesEarlierExchangesUpToTheLimit() throws Exception {
		// With limit 2, the first request holds only Q1 and the second Q1, A1 and Q2. The third
		// drops Q1 and A1 to hold Q2, A2 and Q3, so the limit counts earlier messages, not
		// exchanges.
		config.setContextLimit(2);
		for (int i = 1; i <= 3; i++) {
			server.enqueue(sse("content", "A" + i));
			send("Q" + i);
			int saved = i;
			waitUntil(() -> entries().size() == saved);
		}
		assertEquals(1, messagesOf(server.takeRequest()).size());
		assertEquals("[Q1, A1, Q2]", messagesOf(server.takeRequest()).findValuesAsText("content").toString());
		JsonNode third = messagesOf(server.takeRequest());
		assertEquals("[Q2, A2, Q3]", third.findValuesAsText("content").toString());
		assertEquals("[user, assistant, user]", third.findValuesAsText("role").toString());
	}

	@Test
	void refusedRequestShowsTheErrorAndSavesNothing() {
		server.enqueue(new MockResponse().setResponseCode(401).setBody("{\"error\":{\"code\":\"invalid_api_key\"}}"));
		send("Q");
		// The error is shown in an answer card instead of being saved as an entry.
		waitUntil(() -> !view.chatingFlag && browsers().get(0).getText().contains("[ERROR] AI CHAT ERROR"));
		assertTrue(browsers().get(0).getText().contains("HTTP 401"));
		assertTrue(browsers().get(0).getText().contains("invalid_api_key"));
		assertTrue(entries().isEmpty());
		assertEquals(Messages.Send, sendIcon().getToolTipText());
	}

	@Test
	void stopCancelsTheStreamingRequest() {
		// Throttled to 8 bytes a second, so a body of more than 250 bytes keeps streaming for over
		// half a minute.
		server.enqueue(sse("reasoning_content", "slow ".repeat(50)).throttleBody(8, 1, TimeUnit.SECONDS));
		send("Q");
		waitUntil(() -> server.getRequestCount() == 1);
		assertTrue(view.chatingFlag);
		assertEquals("Stop", sendIcon().getToolTipText());

		sendIcon().notifyListeners(SWT.MouseUp, new Event());
		// Stop takes effect at once, without the event loop being pumped.
		assertFalse(view.chatingFlag);
		assertEquals(Messages.Send, sendIcon().getToolTipText());
		long end = System.currentTimeMillis() + 1500;
		// Gives any late part of the stream 1.5 s to arrive; a stopped request must still save
		// nothing.
		waitUntil(() -> System.currentTimeMillis() > end);
		assertTrue(entries().isEmpty());
	}

	@Test
	void requestGoesThroughTheProxyWhenEnabled() throws Exception {
		// The .invalid name cannot resolve, so the answer can only come through the proxy, which
		// is the mock server itself.
		config.saveConfigGroup("test", "Test Provider", "m1", "secret", "http://model.invalid/v2/chat/completions");
		config.setProxyEnabled(true);
		config.setProxyHost("127.0.0.1");
		config.setProxyPort(server.getPort());
		server.enqueue(sse("content", "via proxy"));
		send("Q");
		waitUntil(() -> entries().size() == 1);
		// A request sent through an HTTP proxy carries the absolute URL in its request line.
		assertTrue(server.takeRequest().getRequestLine().contains("http://model.invalid/v2/chat/completions"));
	}

	@Test
	void loadSessionShowsSavedEntriesAndRebuildsTheContext() throws Exception {
		DialogueFileUtils.appendDialogueEntry(session, new DialogueEntry("Q1", "", "A1", "P", "m1"));
		DialogueFileUtils.appendDialogueEntry(session, new DialogueEntry("Q2", "T2", "**A2**", "P", "m1"));
		view.loadSession(true, true);
		assertEquals(2, browsers().size());
		waitUntil(() -> browsers().get(1).getText().contains("<strong>A2</strong>"));

		server.enqueue(sse("content", "A3"));
		send("Q3");
		waitUntil(() -> entries().size() == 3);
		// The loaded entries become the context: the raw Markdown **A2**, not its HTML, is sent
		// back, and limit 10 keeps all four earlier messages.
		assertEquals("[Q1, A1, Q2, **A2**, Q3]", messagesOf(server.takeRequest()).findValuesAsText("content").toString());

		view.loadSession(true, false);
		// With false as the second argument no cards are shown, yet refresh brings back all three
		// saved entries.
		assertTrue(browsers().isEmpty());
		view.refresh();
		assertEquals(3, browsers().size());
		view.clearAllCards();
		assertTrue(browsers().isEmpty());
	}

	@Test
	void questionWithAKnowledgeBasePickedCarriesItsMostSimilarPassages() throws Exception {
		// Using KnowledgeBaseManagerTest runs its static setup, which starts the mock embedding
		// server. The current group here has key "secret", so the embedding requests pass that
		// server's key check.
		KnowledgeBase kb = KnowledgeBaseManagerTest.create("kb-chat");
		KnowledgeBaseManagerTest.add(kb, KnowledgeBaseManagerTest.dataFile("report.pdf"));
		KnowledgeBaseManagerTest.add(kb, KnowledgeBaseManagerTest.dataFile("word.docx"));
		Composite buttons = findAll(shell, Composite.class, c -> c.getData("isSelectKB") != null).get(0);
		Label fileIcon = findAll(shell, Label.class, l -> Messages.Select_Files.equals(l.getToolTipText())).get(0);
		// Picking files stays disabled until a knowledge base is selected.
		assertFalse(fileIcon.isEnabled());

		view.selectKnowledgeBase(kb);
		assertEquals(Boolean.TRUE, buttons.getData("isSelectKB"));
		assertTrue(fileIcon.isEnabled());
		assertEquals(1, findAll(shell, Label.class, l -> l.getText().equals("report.pdf")).size());
		server.enqueue(sse("content", "A"));
		send("benzene carbon signal");
		waitUntil(() -> entries().size() == 1);
		String prompt = messagesOf(server.takeRequest()).get(0).get("content").asText();
		// The prompt starts with the template text before its first brace, and it holds the
		// passage, its file name in brackets and the question; the saved entry keeps just the
		// question.
		assertTrue(prompt.startsWith(Messages.knowledge_base_prompt.substring(0, Messages.knowledge_base_prompt.indexOf('{'))));
		assertTrue(prompt.contains("[report.pdf]") && prompt.contains("128 ppm"), prompt);
		assertTrue(prompt.contains("benzene carbon signal"));
		assertEquals("benzene carbon signal", entries().get(0).getQuestion());

		view.selectKnowledgeBase(null);
		assertEquals(Boolean.FALSE, buttons.getData("isSelectKB"));
		assertFalse(fileIcon.isEnabled());
		server.enqueue(sse("content", "B"));
		send("plain question");
		waitUntil(() -> entries().size() == 2);
		JsonNode messages = messagesOf(server.takeRequest());
		assertEquals("plain question", messages.get(messages.size() - 1).get("content").asText());
	}
}
