/*
 * Starts and stops the chat plug-in. On start it registers the config manager as a property-change
 * listener, loads the provider configuration, makes sure the model config XML exists in the global
 * config path, and then publishes itself as the shared instance. On stop it unregisters the
 * listener and clears that instance.
 */
package com.solrotra.nmr.aichat;

import com.solrotra.nmr.aichat.manager.AIChatConfigManager;
import com.solrotra.nmr.common.system.ConfigFileManager;
import com.solrotra.nmr.common.system.SystemPathManager;

import java.io.File;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

  // The plug-in ID
  public static final String PLUGIN_ID = "com.solrotra.nmr.aichat";

  // The shared instance
  private static Activator plugin;

  @Override
  public void start(BundleContext context) throws Exception {
    System.out.println("start aichat bundle");

    super.start(context);
    AIChatConfigManager.getInstance().addListener();

    // 初始化提供商配置
    AIChatConfigManager.getInstance().initProviderConfig();
    // initProviderConfig has already copied the XML if it was missing, so this check only repeats
    // the copy when the lookup still returns null.
    initConfig();
    plugin = this;
  }

  @Override
  public void stop(BundleContext context) throws Exception {
    System.out.println("stop aichat bundle");
    AIChatConfigManager.getInstance().removeListener();
    // From here on getDefault returns null, so callers must handle a stopped plug-in.
    plugin = null;
    super.stop(context);
  }
  
  private void initConfig() {
	  File nmrChatConfigFile = ConfigFileManager.GetSystemGlobalFilePath("nmrchatmodelconfig.xml");
	  if(nmrChatConfigFile == null) {
		  ConfigFileManager.copyFileToSystemPath(Activator.class, "/resource/configure/nmrchatmodelconfig.xml", SystemPathManager.getGlobalConfigPath().getAbsolutePath(), false);
	  }
  }

  /**
   * Returns the shared instance 
   *
   * @return the shared instance .
   */
  public static Activator getDefault() {
    return plugin;
  }
  
}
