package org.lorlerix.config;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * The agent's configuration.
 */
public class FSAConfiguration {

    /**
     * Answers a proxy's request for a password with the configured proxy credentials.
     */
    public static class ProxyAuthenticator extends Authenticator {

        private final String user;
        private final String pass;

        public ProxyAuthenticator(String user, String pass) {
            this.user = user;
            this.pass = pass;
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            if (getRequestorType() != RequestorType.PROXY || user == null) {
                return null;
            }
            return new PasswordAuthentication(user, pass == null ? new char[0] : pass.toCharArray());
        }
    }
}
