/*
 * Stores chat sessions as files in a dialogues folder under the global config path, one file per
 * session, named after the session. Listing reads the names and modification times from that
 * folder. Entries are appended as single JSON lines and read back line by line, so each file is a
 * series of JSON lines rather than one JSON document.
 */
package com.solrotra.nmr.aichat.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrotra.nmr.aichat.config.JacksonConfig;
import com.solrotra.nmr.aichat.model.DialogueEntry;
import com.solrotra.nmr.aichat.model.DialogueSession;
import com.solrotra.nmr.common.system.SystemPathManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 会话文件：每个会话一个文件（全局配置目录下的 dialogues/会话名.json），每行一条 JSON 格式的问答
 */
public class DialogueFileUtils {

	private static final String SUFFIX = ".json";

	/**
	 * Creates the folder on each call if it is missing, so callers never see a missing directory.
	 */
	private static File getDialogueDir() {
		File dir = new File(SystemPathManager.getGlobalConfigPath(), "dialogues");
		dir.mkdirs();
		return dir;
	}

	private static File getDialogueFile(String name) {
		return new File(getDialogueDir(), name + SUFFIX);
	}

	/**
	 * @return 所有会话，最近修改的在前
	 */
	public static List<DialogueSession> getDialogueSessions() {
		// listFiles gives null when the folder cannot be read, and that case becomes an empty list
		// below.
		File[] files = getDialogueDir().listFiles((dir, fileName) -> fileName.endsWith(SUFFIX));
		if (files == null) {
			return new ArrayList<>();
		}
		// Newest first, with the suffix cut off, so a file named work.json becomes the session
		// work.
		return Arrays.stream(files)
				.sorted(Comparator.comparingLong(File::lastModified).reversed())
				.map(file -> new DialogueSession(
						file.getName().substring(0, file.getName().length() - SUFFIX.length()),
						file.lastModified()))
				.collect(Collectors.toCollection(ArrayList::new));
	}

	public static List<String> getDialogueNames() {
		return getDialogueSessions().stream().map(DialogueSession::getName).collect(Collectors.toList());
	}

	public static boolean exists(String name) {
		return getDialogueFile(name).exists();
	}

	public static void createNewDialogue(String name) throws IOException {
		File file = getDialogueFile(name);
		if (!file.exists()) {
			Files.createFile(file.toPath());
		}
	}

	public static boolean renameDialogue(String oldName, String newName) throws IOException {
		File oldFile = getDialogueFile(oldName);
		File newFile = getDialogueFile(newName);
		// Returns false instead of overwriting when the target name is taken or the source is
		// missing.
		if (!oldFile.exists() || newFile.exists()) {
			return false;
		}
		Files.move(oldFile.toPath(), newFile.toPath());
		return true;
	}

	public static boolean deleteDialogue(String name) throws IOException {
		return Files.deleteIfExists(getDialogueFile(name).toPath());
	}

	public static void deleteAllDialogues() throws IOException {
		for (String name : getDialogueNames()) {
			deleteDialogue(name);
		}
	}

	/**
	 * 追加一条问答到会话文件，文件不存在时创建
	 */
	public static synchronized void appendDialogueEntry(String name, DialogueEntry entry) throws IOException {
		// Each entry must serialize to a single line, because getDialogueEntries parses line by
		// line; JSON escapes newlines inside text. Synchronized so that two appends in this JVM do
		// not interleave.
		String line = JacksonConfig.getObjectMapper().writeValueAsString(entry) + System.lineSeparator();
		Files.write(getDialogueFile(name).toPath(), line.getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/**
	 * 读取会话的所有问答，会话不存在时为空
	 */
	public static List<DialogueEntry> getDialogueEntries(String name) throws IOException {
		List<DialogueEntry> entries = new ArrayList<>();
		File file = getDialogueFile(name);
		if (!file.exists()) {
			return entries;
		}
		ObjectMapper mapper = JacksonConfig.getObjectMapper();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			// Blank lines are skipped, but a line that is not valid JSON throws, and then no
			// entries are returned.
			if (!line.isBlank()) {
				entries.add(mapper.readValue(line, DialogueEntry.class));
			}
		}
		return entries;
	}
}
