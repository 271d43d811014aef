/* Part of the Dropbox SDK stand-in (see android.AuthActivity): a Dropbox account. */
package com.dropbox.core.v2.users;

public class a {
    private final String accountId;
    private final Name name;

    a(String accountId, Name name) {
        this.accountId = accountId;
        this.name = name;
    }

    /** The account's id. */
    public String a() {
        return accountId;
    }

    public Name b() {
        return name;
    }
}
