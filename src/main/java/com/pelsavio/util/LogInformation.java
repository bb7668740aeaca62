package com.pelsavio.util;

import com.pelsavio.service.ServiceConfig;

/**
 * Builds the log tags that the classes keep in their LOG_TAG constants. The tag is the same as
 * ServiceConfig.makeLogTag gives, so the UI and the network jobs log under one scheme.
 */
public class LogInformation {

    public static String makeLogTag(Class<?> cls) {
        return ServiceConfig.makeLogTag(cls);
    }
}
