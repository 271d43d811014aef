/* Part of the Dropbox SDK stand-in (see android.AuthActivity): a Dropbox account. */
package com.dropbox.core.v2.users;

public class FullAccount {
    private final String accountId;
    private final Name name;

    FullAccount(String accountId, Name name) {
        this.accountId = accountId;
        this.name = name;
    }

    /** The account's id. */
    public String getAccountId() {
        return accountId;
    }

    public Name getName() {
        return name;
    }
}
