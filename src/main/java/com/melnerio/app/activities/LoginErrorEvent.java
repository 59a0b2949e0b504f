/*
 * Immutable record of a failed login step: the LoginTask state it happened in, the thrown error
 * and a message.
 */
package com.melnerio.app.activities;

import com.melnerio.app.activities.LoginTask.LoginState;

class LoginErrorEvent {
    final LoginState loginState;
    final Throwable error;
    final String message;
    
    public LoginErrorEvent(LoginState loginState, Throwable error, String message) {
        this.loginState = loginState;
        this.error = error;
        this.message = message;
    }
}
