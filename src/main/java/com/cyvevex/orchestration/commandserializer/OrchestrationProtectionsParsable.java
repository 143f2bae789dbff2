/*
 * Groups protection types and providers for each side in nested enums; every enum holds only
 * UNKNOWN, the sole value callers can get.
 */
package com.cyvevex.orchestration.commandserializer;

/**
 * Protection types and providers of the local (device) and remote (server) authentication
 * steps of a command.
 */
public interface OrchestrationProtectionsParsable {

    interface Local {
        enum Types {
            UNKNOWN
        }

        enum Provider {
            UNKNOWN
        }
    }

    interface Remote {
        enum Types {
            UNKNOWN
        }

        enum Provider {
            UNKNOWN
        }
    }
}
