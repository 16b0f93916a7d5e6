/*
 * Tests of the dialogue store, each starting from an empty store: listing order by file
 * modification time, existence checks, rename, delete, and how the chat view picks its starting
 * session, read back from the ChatCommonUtil singleton.
 */
package com.solrotra.nmr.aichat.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrotra.nmr.aichat.model.DialogueEntry;
import com.solrotra.nmr.aichat.model.DialogueSession;
import com.solrotra.nmr.aichat.utils.ChatCommonUtil;
import com.solrotra.nmr.aichat.utils.DialogueFileUtils;
import com.solrotra.nmr.common.system.SystemPathManager;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SessionsTest {

	/**
	 * Runs before every test so names left by an earlier test cannot change list contents or make
	 * a rename collide.
	 */
	@BeforeEach
	void noSessions() throws IOException {
		DialogueFileUtils.deleteAllDialogues();
	}

	/**
	 * Sets the modification time, in milliseconds since the epoch, of the JSON file behind a
	 * dialogue, so ordering does not depend on creation timing.
	 */
	private void touch(String name, long lastModified) {
		new File(SystemPathManager.getGlobalConfigPath(), "dialogues/" + name + ".json").setLastModified(lastModified);
	}

	@Test
	void createdSessionsAreListedNewestFirst() throws IOException {
		DialogueFileUtils.createNewDialogue("older");
		DialogueFileUtils.createNewDialogue("newer");
		// These stamps put "newer" first: 1_700_000_000_000 is larger than 1_000_000_000_000.
		touch("older", 1_000_000_000_000L);
		touch("newer", 1_700_000_000_000L);

		assertEquals(List.of("newer", "older"), DialogueFileUtils.getDialogueNames());
		DialogueSession newest = DialogueFileUtils.getDialogueSessions().get(0);
		assertEquals(1_700_000_000_000L, newest.getLastModified());
		assertTrue(DialogueFileUtils.exists("older"));
		assertFalse(DialogueFileUtils.exists("other"));
	}

	@Test
	void renameKeepsTheEntriesAndRefusesAnExistingName() throws IOException {
		// The rename below only succeeds if appending to an unknown name creates the dialogue.
		DialogueFileUtils.appendDialogueEntry("first", new DialogueEntry("Q", "T", "A", "P", "M"));
		DialogueFileUtils.createNewDialogue("taken");

		assertTrue(DialogueFileUtils.renameDialogue("first", "renamed"));
		assertFalse(DialogueFileUtils.exists("first"));
		assertEquals("A", DialogueFileUtils.getDialogueEntries("renamed").get(0).getAnswer());
		// Renaming onto an existing name must return false and leave the source in place.
		assertFalse(DialogueFileUtils.renameDialogue("renamed", "taken"));
		assertTrue(DialogueFileUtils.exists("renamed"));
	}

	@Test
	void deleteOneThenDeleteAll() throws IOException {
		DialogueFileUtils.createNewDialogue("a");
		DialogueFileUtils.createNewDialogue("b");
		assertTrue(DialogueFileUtils.deleteDialogue("a"));
		// A second delete of the same name returns false.
		assertFalse(DialogueFileUtils.deleteDialogue("a"));
		assertEquals(List.of("b"), DialogueFileUtils.getDialogueNames());
		DialogueFileUtils.deleteAllDialogues();
		assertTrue(DialogueFileUtils.getDialogueSessions().isEmpty());
	}

	@Test
	void initSessionTakesTheNewestSessionElseNewChat() throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		AIChat2View view = (AIChat2View) page.showView(AIChat2View.ID);
		try {
			DialogueFileUtils.createNewDialogue("kept");
			// Clearing the name first proves the value read back was set by initSession.
			ChatCommonUtil.getInstance().setChatName(null);
			view.initSession();
			assertEquals("kept", ChatCommonUtil.getInstance().getChatName());

			DialogueFileUtils.deleteAllDialogues();
			ChatCommonUtil.getInstance().setChatName(null);
			view.initSession();
			assertEquals("New Chat", ChatCommonUtil.getInstance().getChatName());
		} finally {
			// Closing the view in finally keeps a failed assertion from leaving it open for later
			// tests.
			page.hideView(view);
		}
	}
}
