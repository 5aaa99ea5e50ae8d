/*
 * Otto event that hands a User object to bus subscribers.
 */
package com.ixrilix.residency.otto;

import com.ixrilix.residency.messaging.User;

public class UserAlteredEvent {
    public User user;

    public UserAlteredEvent(User userObject) {
        user = userObject;
    }

}
