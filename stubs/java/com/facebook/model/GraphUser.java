// Stand-in for the Facebook SDK 3.x sign-in service (not served from any registry):
// the signed-in user's fields that the app reads.
package com.facebook.model;

public interface GraphUser {
    String getId();

    String getFirstName();

    String getLastName();

    String getUsername();
}
