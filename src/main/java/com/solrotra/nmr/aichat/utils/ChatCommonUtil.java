/*
 * Keeps the current session name in one eagerly created instance; the value is null until
 * setChatName runs and is not synchronized.
 */
package com.solrotra.nmr.aichat.utils;

/**
 * 聊天公共状态：当前会话名，单例
 */
public class ChatCommonUtil {

	private static final ChatCommonUtil instance = new ChatCommonUtil();

	private String chatName;

	private ChatCommonUtil() {
	}

	public static ChatCommonUtil getInstance() {
		return instance;
	}

	public String getChatName() {
		return chatName;
	}

	public void setChatName(String chatName) {
		this.chatName = chatName;
	}
}
