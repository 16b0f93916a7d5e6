/*
 * Single shared holder of chat settings, backed by two stores. An Eclipse instance-scope
 * preference store keeps the named configuration groups (provider, model, API key and URL per
 * group), the current group and model, and the temperature, token and context limits. An XML file
 * in the global config path lists the providers with their models and holds the proxy settings.
 * checkStore creates the preference store lazily and registers its defaults, so every preference
 * accessor calls it first. initProviderConfig must run before the provider lookups, which read the
 * list it builds, and the class also opens the chat view when an aichatui property event arrives.
 */
package com.solrotra.nmr.aichat.manager;

import com.solrotra.nmr.aichat.Activator;
import com.solrotra.nmr.aichat.model.ModelProvider;
import com.solrotra.nmr.aichat.utils.ViewsUtil;
import com.solrotra.nmr.common.system.ConfigFileManager;
import com.solrotra.nmr.common.system.NmrListeners;
import com.solrotra.nmr.common.system.NmrLog4j;
import com.solrotra.nmr.common.system.SystemPathManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.xml.sax.SAXException;

/**
 * 添加ai-chat插件所需的全局变量，该类为单例模式
 */
public class AIChatConfigManager implements PropertyChangeListener {

  // 首选项设置
  private static final String PREF_MODEL = "AI_CHAT_MODEL";//模型名

  private static final String PREF_APIKEY = "AI_CHAT_APIKEY"; //apikey

  private static final String PREF_URL = "AI_CHAT_URL"; //url

  private static final String PREF_PROVIDER = "AI_CHAT_PROVIDER"; //提供商

  private static final String CONFIG_GROUPS = "AI_CHAT_GROUPS"; //配置组

  private static final String CURRENT_GROUP = "AI_CHAT_GROUP"; //当前组

  private static final String CURRENT_MODEL = "AI_CHAT_MODEL"; //当前模型名

  /**
   * getGroupKey builds a group setting's key as GROUP_<group>_<key>. For example, group "default"
   * with PREF_URL gives GROUP_default_AI_CHAT_URL.
   */
  private static final String GROUP_PREFIX = "GROUP_"; //组前缀名
  
  //温度
  private static final String PREF_TEMPERATURE = "AI_CHAT_TEMPERATURE";

    //最大的token数
  private static final String PREF_MAX_TOKENS = "AI_CHAT_MAX_TOKENS";

    //传递给模型的上下文的消息长度限制条数
  private static final String PREF_CONTEXT_LIMIT = "AI_CHAT_CONTEXT_LIMIT";

  private static final String DEFAULT_MODEL = "deepseek-r1"; //默认模型

  private static final String DEFAULT_APIKEY = ""; //默认apikey

  private static final String DEFAULT_URL = "https://qianfan.baidubce.com/v2/chat/completions"; //默认url

  private static final String DEFAULT_PROVIDER = "Baidu Smart Cloud"; //默认提供商

  private static final float DEFAULT_TEMPERATURE = 0.7f; //默认温度

  private static final int DEFAULT_MAX_TOKENS = 1024; //默认最大token数

  private static final int DEFAULT_CONTEXT_LIMIT = 10; //默认上下文限制

  /**
   * Stays null until initProviderConfig runs, and the provider lookups dereference it directly.
   */
  private List<ModelProvider> providers = null; //模型提供商列表

  /**
   * These mirror the root attributes of the model config XML. The setters change only memory until
   * saveproxyConfig writes the values back.
   */
  private boolean isProxy = false; //是否代理

  private String proxyHost = null; //代理地址

  private String proxyPort = null; //代理端口

  /**
   * Shared by all callers and created on first use by checkStore.
   */
  private static ScopedPreferenceStore preferenceStore = null;

  private static AIChatConfigManager instance = null;

  private AIChatConfigManager() {
    // private as singleton
  }

  /**
   * Creates the single instance on the first call and returns that same instance afterwards.
   */
  public static AIChatConfigManager getInstance() {
    if (instance == null) {
      instance = new AIChatConfigManager();
    }
    return instance;
  }

  // 设置存储默认值
  private void initDefaultConfig() {
    // Defaults apply only where a key has no stored value, so a fresh workspace has exactly one
    // group, named default.
    preferenceStore.setDefault(CONFIG_GROUPS, "default");
    preferenceStore.setDefault(CURRENT_GROUP, "default");
    preferenceStore.setDefault(CURRENT_MODEL, DEFAULT_MODEL);
    // 设置模型默认值
    preferenceStore.setDefault(PREF_TEMPERATURE, DEFAULT_TEMPERATURE);
    preferenceStore.setDefault(PREF_MAX_TOKENS, DEFAULT_MAX_TOKENS);
    preferenceStore.setDefault(PREF_CONTEXT_LIMIT, DEFAULT_CONTEXT_LIMIT);
    // 默认组
    setGroupDefault("default", DEFAULT_PROVIDER, DEFAULT_MODEL, DEFAULT_APIKEY, DEFAULT_URL); 
  }

  // 设置组默认值
  private void setGroupDefault(String groupName, String provider,
      String model, String key, String url) {
    // Registers defaults under the group-scoped keys, so reads for the default group fall back to
    // the built-in provider, model, key and URL.
    preferenceStore.setDefault(getGroupKey(groupName, PREF_PROVIDER), provider);
    preferenceStore.setDefault(getGroupKey(groupName, PREF_MODEL), model);
    preferenceStore.setDefault(getGroupKey(groupName, PREF_APIKEY), key);
    preferenceStore.setDefault(getGroupKey(groupName, PREF_URL), url);
  }

  public void addListener() {
    // Registers on channel 36 of the shared NmrListeners registry. removeListener must use the
    // same number.
    NmrListeners.getInstance()
        .addPropertyChangeListener(36, this);
  }

  public void removeListener() {
    NmrListeners.getInstance()
        .removePropertyChangeListener(36, this);
  }

  // 获取配置组列表
  public List<String> getConfigGroups() {
    checkStore();
    String groups = preferenceStore.getString(CONFIG_GROUPS);
    // Groups are kept as one comma-separated string. Splitting and dropping empty pieces turns
    // "default,,g2" into [default, g2], and an empty value into an empty list.
    return Arrays.stream(groups.split(","))
        .filter(s -> !s.isEmpty())
        .collect(Collectors.toList());
  }

  // 保存配置
  public void saveConfigGroup(String groupName, String provider, String model,
      String key, String url) throws IOException {
    checkStore();

    // 更新组列表
    List<String> groups = getConfigGroups();
    // Only a new name is appended, so saving an existing group again does not duplicate it in the
    // list.
    if (!groups.contains(groupName)) {
      groups.add(groupName);
      preferenceStore.setValue(CONFIG_GROUPS, String.join(",", groups));
    }

    // 保存配置
    preferenceStore.setValue(getGroupKey(groupName, PREF_PROVIDER), provider);
    preferenceStore.setValue(getGroupKey(groupName, PREF_MODEL), model);
    preferenceStore.setValue(getGroupKey(groupName, PREF_APIKEY), key);
    preferenceStore.setValue(getGroupKey(groupName, PREF_URL), url);
    // Saving also makes the group current, but CURRENT_MODEL is left unchanged here.
    preferenceStore.setValue(CURRENT_GROUP, groupName); // 默认使用新保存的组
    // Writes the store to disk. Values set by the other setters stay in memory until a save like
    // this one runs.
    preferenceStore.save();
  }

  // 删除组
  public void deleteConfigGroup(String groupName) {
    checkStore();

    // 更新组列表
    List<String> groups = getConfigGroups();
    // remove drops only the first match. An absent name leaves the list unchanged, but the list
    // string is rewritten anyway.
    groups.remove(groupName);
    preferenceStore.setValue(CONFIG_GROUPS, String.join(",", groups));

    // 清除配置
    preferenceStore.setToDefault(getGroupKey(groupName, PREF_PROVIDER));
    preferenceStore.setToDefault(getGroupKey(groupName, PREF_MODEL));
    preferenceStore.setToDefault(getGroupKey(groupName, PREF_APIKEY));
    preferenceStore.setToDefault(getGroupKey(groupName, PREF_URL));

    // 如果是当前组，重置为默认
    if (groupName.equals(getCurrentGroup())) {
      // After this, getCurrentGroup returns the registered default, "default".
      preferenceStore.setToDefault(CURRENT_GROUP);
    }
  }

  /**
   * @return 返回当前组名
   */
  public String getCurrentGroup() {
    checkStore();
    return preferenceStore.getString(CURRENT_GROUP);
  }

  public String getCurrentModel() {
    checkStore();
    return preferenceStore.getString(CURRENT_MODEL);
  }

  /**
   * The group's model value may be a comma-separated list; updateCurrentGroup takes its first
   * entry as the current model.
   */
  public String getModel() {
    checkStore();
    return preferenceStore.getString(
        getGroupKey(getCurrentGroup(), PREF_MODEL));
  }

  public String getApiKey() {
    checkStore();
    return preferenceStore.getString(
        getGroupKey(getCurrentGroup(), PREF_APIKEY));
  }

  public String getUrl() {
    checkStore();
    return preferenceStore.getString(
        getGroupKey(getCurrentGroup(), PREF_URL));
  }

  public String getProvider() {
    checkStore();
    return preferenceStore.getString(
        getGroupKey(getCurrentGroup(), PREF_PROVIDER));
  }

  /**
   * These do the same lookups for a named group. An unknown group yields an empty string, not
   * null.
   */
  public String getModel(String group) {
    checkStore();
    return preferenceStore.getString(
        getGroupKey(group, PREF_MODEL));
  }

  public String getApiKey(String group) {
    checkStore();
    return preferenceStore.getString(
        getGroupKey(group, PREF_APIKEY));
  }

  public String getUrl(String group) {
    checkStore();
    return preferenceStore.getString(
        getGroupKey(group, PREF_URL));
  }

  public String getProvider(String group) {
    checkStore();
    return preferenceStore.getString(
        getGroupKey(group, PREF_PROVIDER));
  }

  private String getGroupKey(String groupName, String key) {
    checkStore();
    // The name is inserted as given, so names that differ only in case map to different keys.
    return GROUP_PREFIX + groupName + "_" + key;
  }

  @Override
  public void propertyChange(PropertyChangeEvent event) {
    // Any other property name on this channel is ignored. The new value is cast to String before
    // it is passed to the view.
    if (event.getPropertyName().equals("aichatui")) {
      String inputValue = (String) event.getNewValue();
      ViewsUtil.showAIChatView(inputValue);
    }
  }

  /**
   * 校验、确保存储模块被创建和初始化
   */
  private void checkStore() {
    // The first accessor to run creates the store for this plug-in ID and registers all defaults;
    // every later call skips this step.
    if (preferenceStore == null) {
      preferenceStore = new ScopedPreferenceStore(InstanceScope.INSTANCE,
          Activator.PLUGIN_ID);
      // 设置存储默认值
      initDefaultConfig();
    }
  }

  // 更新当前组
  public void updateCurrentGroup(String name) {
    checkStore();
    if (null != name && !name.isEmpty()) {
      preferenceStore.setValue(CURRENT_GROUP, name);
      // Takes the first entry of the group's model list: a value "m1,m2" sets the current model to
      // m1. If the group has no model value, split gives [""] and setCurrentModel ignores the
      // empty name.
      setCurrentModel(getModel(name).split(",")[0]);
    }
  }

  public void setCurrentModel(String model) {
    checkStore();
    // Null or empty names are ignored, which keeps the previous current model.
    if (null != model && !model.isEmpty()) {
      preferenceStore.setValue(CURRENT_MODEL, model);
    }
  }
  
  // 添加模型参数配置getter/setter
  public float getTemperature() {
      checkStore();
      // Until a value is set, this returns the registered default of 0.7.
      return preferenceStore.getFloat(PREF_TEMPERATURE);
  }

  public void setTemperature(float temp) {
      checkStore();
      preferenceStore.setValue(PREF_TEMPERATURE, temp);
  }

  public int getMaxTokens() {
      checkStore();
      return preferenceStore.getInt(PREF_MAX_TOKENS);
  }

  public void setMaxTokens(int tokens) {
      checkStore();
      preferenceStore.setValue(PREF_MAX_TOKENS, tokens);
  }

  public int getContextLimit() {
      checkStore();
      return preferenceStore.getInt(PREF_CONTEXT_LIMIT);
  }

  public void setContextLimit(int limit) {
      checkStore();
      preferenceStore.setValue(PREF_CONTEXT_LIMIT, limit);
  }

  /**
   * 生成唯一的组名  
   */
  public String generateUniqueGroupName() {
    // Tries group1, group2 and so on, and returns the first name not already in the group list;
    // with group1 and group2 taken it returns group3. The name is not added to the list until a
    // group is saved under it.
    List<String> existingNames = getConfigGroups();
    String baseName = "group";
    int counter = 1;
    String newName;

    do {
      newName = baseName + counter;
      counter++;
    } while (existingNames.contains(newName));

    return newName;
  }

  /**
   * 初始化模型提供商配置
   */
  public void initProviderConfig() {
    // The list is rebuilt on every call. If reading the file fails, the list stays empty.
    providers = new ArrayList<ModelProvider>();
    File file = ConfigFileManager.GetSystemGlobalFilePath(
        "nmrchatmodelconfig.xml");
    // When no file is found, the bundled default is copied into the global config path and looked
    // up again. If it still cannot be found, nothing is loaded.
    if(file == null) {
    	//如果文件不存在（用户没有手动修改和添加配置文件的情况下，则添加配置文件到系统目录下）
    	ConfigFileManager.copyFileToSystemPath(Activator.class, "/resource/configure/nmrchatmodelconfig.xml", SystemPathManager.getGlobalConfigPath().getAbsolutePath(), false);
    	file = ConfigFileManager.GetSystemGlobalFilePath(
    	        "nmrchatmodelconfig.xml");
    }
    if (file != null) {
      try {
        SAXReader reader = new SAXReader();
        // 禁止加载外部实体
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document document = reader.read(file);
        Element rootElement = document.getRootElement();

        // The proxy settings are attributes of the root element, and isProxy becomes true only for
        // the exact text "true".
        isProxy = rootElement.attributeValue("isProxy").equals("true");
        proxyHost = rootElement.attributeValue("proxyHost");
        proxyPort = rootElement.attributeValue("proxyPort");

        @SuppressWarnings("unchecked")
        List<Element> elements = rootElement.elements("provider");

        // Each provider element yields a provider with its name, its URL and the names of its
        // child model elements, kept in file order.
        for (Element providerElem : elements) {
          ModelProvider provider = new ModelProvider();
          provider.setName(providerElem.attributeValue("name"));
          provider.setUrl(providerElem.attributeValue("url"));

          List<String> models = new ArrayList<String>();

          @SuppressWarnings("unchecked")
          List<Element> childElements = providerElem.elements("model");
          for (Element modelElem : childElements) {
            models.add(modelElem.attributeValue("name"));
          }

          provider.setModels(models);
          providers.add(provider);
        }
      }
      catch (DocumentException | SAXException e) {
        NmrLog4j.log().error("failed to parse nmrchatmodelconfig: " + e.getMessage());
      }
    }
  }

  /*
* 获取所有提供商
*/
  public List<ModelProvider> getProviders() {
    return providers;
  }

  /*
   * 按名称获取提供商
   */
  public ModelProvider getProviderByName(String name) {
    // Compares names ignoring case and returns the first match, or null when none matches.
    return providers.stream()
        .filter(p -> p.getName().equalsIgnoreCase(name))
        .findFirst()
        .orElse(null);
  }

  /*
  * 获取所有提供商名称列表
  */
  public List<String> getAllProviderNames() {
    // Drops empty names and collapses duplicates while keeping first-seen order. The array variant
    // below returns the same names.
    return providers.stream()
        .map(ModelProvider::getName)
        .filter(name -> !name.isEmpty())
        .distinct()
        .collect(Collectors.toList());
  }

  public String[] getAllProviderNamesAsArray() {
    return providers.stream()
        .map(ModelProvider::getName)
        .filter(name -> !name.isEmpty())
        .distinct()
        .toArray(String[]::new);
  }

  public boolean isProxy() {
    return isProxy;
  }

  public String getProxyHost() {
    return proxyHost;
  }

  public String getProxyPort() {
    return proxyPort;
  }

  public void setProxyEnabled(boolean isProxy) {
    this.isProxy = isProxy;
  }

  public void setProxyHost(String proxyHost) {
    this.proxyHost = proxyHost;
  }

  /**
   * Stored as text to match the XML attribute, so 8080 becomes "8080".
   */
  public void setProxyPort(int proxyPort) {
    this.proxyPort = proxyPort + "";
  }

  /*
   * 保存代理配置
   */
  public void saveproxyConfig() {
    // Rewrites only the proxy attributes of the existing file and keeps the provider entries. The
    // file is read, the three root attributes are set, with null values written as empty strings,
    // and the whole document is written back pretty-printed in UTF-8. Unlike initProviderConfig,
    // this method never creates the file.
    File file = ConfigFileManager.GetSystemGlobalFilePath(
        "nmrchatmodelconfig.xml");
    if (file == null || !file.exists()) {
      NmrLog4j.log().error("configuration file does not exist: nmrchatmodelconfig.xml");
      return;
    }

    try {
      SAXReader reader = new SAXReader();
      // 禁止加载外部实体
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      Document document = reader.read(file);
      Element root = document.getRootElement();

      // addAttribute replaces an existing attribute with the same name, so repeated saves do not
      // duplicate attributes.
      root.addAttribute("isProxy", String.valueOf(this.isProxy));
      root.addAttribute("proxyHost", proxyHost != null ? proxyHost : "");
      root.addAttribute("proxyPort", proxyPort != null ? proxyPort : "");

      // Opening the stream truncates the file before the document is written out.
      try (FileOutputStream fos = new FileOutputStream(file)) {
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setEncoding("UTF-8");
        XMLWriter writer = new XMLWriter(fos, format);
        writer.write(document);
      }
    }
    catch (DocumentException | IOException | SAXException e) {
      NmrLog4j.log().error("Failed to save proxy configuration: " + e.getMessage());
    }
  }
}
