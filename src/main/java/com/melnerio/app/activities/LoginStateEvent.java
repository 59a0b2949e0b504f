/*
 * Immutable notice that a login has moved to the given LoginTask state.
 */
package com.melnerio.app.activities;

import com.melnerio.app.activities.LoginTask.LoginState;

class LoginStateEvent {
    final LoginState state;
    
    public LoginStateEvent(LoginState loginStep) {
        this.state = loginStep;
    }
}
