/*
 * Builds one Jackson ObjectMapper when the class loads. It writes java.time values as ISO text
 * instead of numeric timestamps, and it serializes beans that have no properties instead of
 * failing on them.
 */
package com.solrotra.nmr.aichat.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

public class JacksonConfig {
    // 私有静态实例
    private static final ObjectMapper objectMapper;

    // 静态初始化块
    static {
        objectMapper = new ObjectMapper()
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS) // 禁用时间戳序列化
                .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)       // 忽略空对象错误
                .registerModule(new JavaTimeModule());                   // 支持 Java 8 时间类型
    }

    // 明确提供获取实例的方法
    public static ObjectMapper getObjectMapper() {
        // Callers receive the shared mapper itself, so any setting one caller changes affects
        // every other user.
        return objectMapper;
    }
}
