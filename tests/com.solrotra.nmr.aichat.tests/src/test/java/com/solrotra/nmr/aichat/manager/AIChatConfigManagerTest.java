/*
 * Exercises the shared configuration singleton. It saves, switches and deletes config groups,
 * reads providers from the model file that ships with the program, and writes proxy settings that
 * initProviderConfig then reloads.
 */
package com.solrotra.nmr.aichat.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrotra.nmr.common.system.ConfigFileManager;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class AIChatConfigManagerTest {

	private final AIChatConfigManager config = AIChatConfigManager.getInstance();

	@Test
	void savedGroupBecomesCurrentAndDeletingTheCurrentGroupFallsBackToTheDefault() throws IOException {
		// Saving a group also makes it current, so the URL read next belongs to that group.
		config.saveConfigGroup("groupA", "DeepSeek", "deepseek-reasoner,deepseek-chat", "k", "http://a");
		assertEquals("groupA", config.getCurrentGroup());
		assertEquals("http://a", config.getUrl());

		config.updateCurrentGroup("groupA");
		// The current model is the first entry of the comma-separated model list.
		assertEquals("deepseek-reasoner", config.getCurrentModel());

		config.deleteConfigGroup("groupA");
		// Deleting the group that is current makes "default" current again, together with that
		// group's provider.
		assertEquals("default", config.getCurrentGroup());
		assertEquals("Baidu Smart Cloud", config.getProvider());
		assertTrue(!config.getConfigGroups().contains("groupA"));
	}

	@Test
	void providersAreReadFromTheShippedConfigurationCopiedAtStart() {
		assertNotNull(ConfigFileManager.GetSystemGlobalFilePath("nmrchatmodelconfig.xml"));
		config.initProviderConfig();
		assertTrue(config.getProviderByName("Baidu Smart Cloud").getModels().contains("deepseek-r1"));
		// Provider lookup ignores case, since the lower-case name finds the same entry.
		assertEquals("https://qianfan.baidubce.com/v2/chat/completions",
				config.getProviderByName("baidu smart cloud").getUrl());
	}

	@Test
	void proxySettingsAreSavedAndReadBack() {
		config.setProxyEnabled(true);
		config.setProxyHost("proxy.local");
		config.setProxyPort(3128);
		config.saveproxyConfig();
		// These values are changed in memory after saving, so the asserts below pass only if
		// initProviderConfig reloads the saved ones.
		config.setProxyEnabled(false);
		config.setProxyHost(null);

		config.initProviderConfig();
		assertTrue(config.isProxy());
		assertEquals("proxy.local", config.getProxyHost());
		assertEquals("3128", config.getProxyPort());

		// The proxy is saved as disabled again, so later tests do not send their requests through
		// proxy.local.
		config.setProxyEnabled(false);
		config.saveproxyConfig();
	}
}
