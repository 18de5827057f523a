// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.renderpearl.api.device;

import java.util.List;

public class BackendCreationException extends Exception {
    private final String reason;
    private final List<String> missingCapabilities;

    public BackendCreationException(String reason, List<String> missingCapabilities) {
        super(reason + (missingCapabilities.isEmpty() ? "" : ": missing " + String.join(", ", missingCapabilities)));
        this.reason = reason;
        this.missingCapabilities = missingCapabilities;
    }

    public String getReason() { return reason; }

    public List<String> getMissingCapabilities() { return missingCapabilities; }
}
