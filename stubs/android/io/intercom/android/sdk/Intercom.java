// Stand-in for the Intercom messenger SDK (a chat service that can't be reached here, and whose
// AAR needs libraries and resources that clash with support 28): it keeps who is registered and
// whether the messenger was asked to show, and has no conversations.
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

public class Intercom {
    private static Intercom client;

    private Registration registration;
    private boolean registered;
    private UserAttributes userAttributes;
    private int bottomPadding;
    private boolean messengerVisible;

    public static synchronized void initialize(Application application, String apiKey, String appId) {
        client = new Intercom();
    }

    public static synchronized Intercom client() {
        if (client == null) throw new IllegalStateException("Please call Intercom.initialize() before requesting the client.");
        return client;
    }

    public void registerUnidentifiedUser() {
        registration = null;
        registered = true;
    }

    public void registerIdentifiedUser(Registration registration) {
        this.registration = registration;
        registered = registration != null;
    }

    public void updateUser(UserAttributes userAttributes) {
        this.userAttributes = userAttributes;
    }

    public void setBottomPadding(int bottomPadding) {
        this.bottomPadding = bottomPadding;
    }

    public void displayMessenger() {
        messengerVisible = registered;
    }

    public int getUnreadConversationCount() {
        return 0;
    }

    public void logout() {
        registration = null;
        registered = false;
        userAttributes = null;
        messengerVisible = false;
    }

    public boolean isMessengerVisible() {
        return messengerVisible;
    }

    public Registration getRegistration() {
        return registration;
    }
}
