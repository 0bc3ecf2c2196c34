package com.dorbefen.locationmanager.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library's logger. warn and error return the message marked with its level, ready for logger.
 */
public class TSLog {
    public static final Logger logger = LoggerFactory.getLogger("TSLocationManager");

    public static String warn(String message) {
        return "[WARN] " + message;
    }

    public static String error(String message) {
        return "[ERROR] " + message;
    }
}
