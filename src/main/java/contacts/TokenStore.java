package contacts;

import app.contacts.SessionStore;

/**
 * The session store under the name the account module gives it. The graph's one shared store is
 * the SessionStore binding; this one is built for provideAccountManager, which does not use it.
 */
public class TokenStore extends SessionStore {
}
