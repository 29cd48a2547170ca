// Stand-in for Intercom's UserAttributes: the user's name shown to support.
package io.intercom.android.sdk;

public class UserAttributes {
    private final String name;

    private UserAttributes(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Name only; Intercom's builder takes more attributes.
     */
    public static class Builder {
        private String name;

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public UserAttributes build() {
            return new UserAttributes(name);
        }
    }
}
