/*
 * Stand-in for Google sign-in (Play services are not served on the registries here and a sign-in
 * service is not rebuilt): it hands back one fixed test account. The stand-in server's login
 * accepts this account's id token.
 */
package de.priletix.radio;

import android.content.Context;

final class GoogleSignIn {
    private GoogleSignIn() {}

    static final class Account {
        final String idToken, name, email;

        Account(String idToken, String name, String email) {
            this.idToken = idToken;
            this.name = name;
            this.email = email;
        }
    }

    /** Signs in the device's account; the stand-in always has the same test account. */
    static Account signIn(Context context) {
        return new Account("test-id-token-anna", "Anna Beispiel", "anna@example.org");
    }
}
