/*
 * Lazily created singleton that forwards login calls to an AuthService and passes the user data of
 * a successful result through an after-login hook. reLogin starts the network request and login
 * reads its outcome, so login only gives a meaningful answer after that request has finished.
 */
package com.pelbevik.braina_ai_chat_command.auth;

import com.pelbevik.braina_ai_chat_command.data.session.UserPrefs;

public class AuthRepository {

    private static volatile AuthRepository instance;

    private AuthService authService;

    private AuthRepository(AuthService authService) {
        this.authService = authService;
    }

    /**
     * Only the service passed on the first call is kept; arguments on later calls are ignored.
     */
    public static AuthRepository getInstance(AuthService dataSource) {
        if (instance == null) {
            instance = new AuthRepository(dataSource);
        }
        return instance;
    }

    public void reLogin(String username, String password){
        authService.reLogin(username, password);
    }

    public Result<UserPrefs> login() {

        Result<UserPrefs> result = authService.login();
        // Only a Success carries user data for the hook; an Error is returned unchanged.
        if ( result instanceof Result.Success) {
            Result.Success<UserPrefs> data = (Result.Success<UserPrefs>) result;
            handleResult(data.getData());
        }
        return result;
    }

    private void handleResult(UserPrefs user) {

    }
}
