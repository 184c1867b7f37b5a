/*
 * Generates a random UUID string once per instance and returns it unchanged.
 */
package com.dorlebex.sdk.api.general.a;

import java.util.UUID;

public class SessionId {

    private String uuid = "-1";

    public SessionId() {
        uuid = UUID.randomUUID().toString();
    }

    public String getUuid() {
        return uuid;
    }
}
