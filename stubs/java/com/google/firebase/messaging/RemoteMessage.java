// Stand-in for Firebase Messaging's RemoteMessage (the real one arrives through Google Play
// services): a data message, made with its Builder.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data;

    private RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    /** The message's key/value data, one map per message. */
    public Map<String, String> getData() {
        return data;
    }

    /**
     * The constructor accepts any recipient, even an empty one, which the real Builder rejects
     * with IllegalArgumentException.
     */
    public static class Builder {
        private final Map<String, String> data = new HashMap<>();

        /** As the real one is made: with the recipient, which a received message has no use for here. */
        public Builder(String to) {
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(new HashMap<>(data));
        }
    }
}
