/* Part of the Box SDK stand-in: a Box user. */
package com.box.boxjavalibv2.dao;

public class BoxUser extends BoxTypedObject {
    private final String login;

    public BoxUser(String id, String login) {
        super(id, null);
        this.login = login;
    }

    /** The user's sign-in name. */
    public String getLogin() {
        return login;
    }
}
