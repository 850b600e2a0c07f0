// Plain stand-in for the Adjust SDK's log levels (outside code).
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE
}
