/*
 * Holds the plug-in's localized UI strings. The static block asks NLS to fill every public static
 * String field from the properties bundle named by BUNDLE_NAME, matching each field to the key
 * with the same name. The fields are therefore empty until the class has been initialized. A field
 * with no matching key receives a missing-message placeholder instead of a translation.
 */
package com.solrotra.nmr.aichat.language;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

  /**
   * 国际化文件名
   */
  private static final String BUNDLE_NAME = "com.solrotra.nmr.aichat.language.messages"; //$NON-NLS-1$

  // 将文件中所有字段都声明为public static类型
  /**
   * 知识库选择
   */
  public static String Select_Knowledge_Base;
  /**
   * 上传文件
   */
  public static String Select_Files;
  /**
   * 发送
   */
  public static String Send;

  /**
   * 执行“选择上传文件”时会出现的提示词
   */
  public static String select_files_to_upload;

  /**
   * 页面向上滚动到底部
   */
  public static String bottom_text;

  /**
   * 页面滚动到顶部
   */
  public static String to_top;

  /**
   * 页面滚动到底部
   */
  public static String to_bottom;
  
  /**
   * Each field name must equal a key in the properties files exactly, because NLS binds by name.
   * Renaming a field without renaming its key leaves the field without a translation.
   */
  public static String rename;
  
  public static String new_session;
  
  public static String new_session_name;
  public static String session_name;
  
  public static String session_management;
  
  public static String refresh_session;
  
  public static String delete_all_sessions;
  public static String tip_delete_all_sessions;
  public static String error_rename;
  
  public static String knowledge_base_management;
  
  public static String setting;
  
  public static String error_new_session;
  public static String back;
  
  public static String delete;
  public static String title_delete_confirmation;
  public static String tip_delete_confirmation;
  
  public static String save;
  public static String cancel;
  
  public static String error_delete;

  // 添加新字段的声明时添加 public static关键字
  public static String model_providers;
  
  /**
   * The trailing underscore makes this a legal Java identifier, since new is reserved. The
   * properties key must include the underscore too.
   */
  public static String new_;
  public static String new_model_group;
  public static String new_model_group_name;
  
  public static String model_group;

  public static String error_name_not_null;
  public static String error_name_exist;
  public static String error_name_illegally;
  public static String error_save_model_group;
  public static String title_error;
  /**
   * NLS binds this field by its spelling as written, so the properties key must be spelled the
   * same way.
   */
  public static String tip_selest_model_group;
  
  public static String tip_completed;
  public static String title_success;
  public static String tip_success_model_group;
  
  public static String tip_remove_chat;
  
  public static String clear;
  
  
  public static String new_knowledge_base;
  public static String knowledge_base_prompt;
  public static String knowledge_base_add_files;
  public static String knowledge_base_adding_files;
  public static String knowledge_base_process_files;
  public static String knowledge_base_uploading;
  public static String knowledge_base_error_upload;
  public static String knowledge_base_error_remove;
   
  public static String knowledge_base_name;
  public static String knowledge_base_model;

  // 本国际化工具类只存在静态（static）属性，不应该存在普通属性，所以private修饰
  private Messages() {
  }

  // 初始化该工具类
  // 第一个参数指定国际化文件名
  // 第二个参数指定实际方法调用的类标识
  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }
}
