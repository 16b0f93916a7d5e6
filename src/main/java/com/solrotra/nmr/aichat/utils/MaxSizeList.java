/*
 * Holds the rolling context sent with each request, trimmed to the configured limit.
 */
package com.solrotra.nmr.aichat.utils;

import com.solrotra.nmr.aichat.manager.AIChatConfigManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 传给模型的上下文消息，最多保留 AIChatConfigManager.getContextLimit() 条，超出时丢弃最早的
 */
public class MaxSizeList {

	private final LinkedList<AIChatUtil.Message> messages = new LinkedList<>();

	public synchronized void add(AIChatUtil.Message message) {
		messages.add(message);
		int limit = AIChatConfigManager.getInstance().getContextLimit();
		// The limit is read on each add. With a limit of 3, adding a fourth message drops the
		// oldest one, and a limit of 0 or less leaves the list empty.
		while (messages.size() > Math.max(limit, 0)) {
			messages.removeFirst();
		}
	}

	public synchronized void clear() {
		messages.clear();
	}

	public synchronized List<AIChatUtil.Message> getMessages() {
		// Returns a copy, so callers can iterate over it while add runs.
		return new ArrayList<>(messages);
	}
}
