/*
 * Holds the mod id, the display name and a shared SLF4J logger named after that display name.
 */
package com.ixrorel.chatfs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared constants used across ChatFS modules.
 */
public class Constants {
    public static final String MOD_ID = "chatfs";
    public static final String MOD_NAME = "ChatFS";
    public static final Logger LOG = LoggerFactory.getLogger(MOD_NAME);
}
