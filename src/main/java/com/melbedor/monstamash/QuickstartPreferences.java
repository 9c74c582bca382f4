/*
 * Public constant keys for token-sent-to-server and registration-complete states.
 */
package com.melbedor.monstamash;

public class QuickstartPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

}
