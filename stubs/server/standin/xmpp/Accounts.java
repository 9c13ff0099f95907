package standin.xmpp;

import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountCreationException;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.authorization.UserAuthorization;

import standin.Users;

/**
 * The accounts of the XMPP stand-in (the messenger's XMPP server can't be had here): SASL PLAIN
 * checks against {@link Users}, the same users and passwords as the REST stand-in's login. No
 * account can be made or changed over XMPP.
 */
final class Accounts implements UserAuthorization, AccountManagement {

    public boolean verifyCredentials(Entity jid, String passwordCleartext, Object credentials) {
        return check(jid.getBareJID(), passwordCleartext);
    }

    public boolean verifyCredentials(String username, String passwordCleartext, Object credentials) {
        return check(EntityImpl.parseUnchecked(username).getBareJID(), passwordCleartext);
    }

    private static boolean check(Entity jid, String password) {
        return Users.DOMAIN.equals(jid.getDomain()) && jid.getNode() != null
                && Users.check(jid.getNode(), password) != null;
    }

    public boolean verifyAccountExists(Entity jid) {
        return Users.DOMAIN.equals(jid.getDomain()) && jid.getNode() != null && Users.get(jid.getNode()) != null;
    }

    public void addUser(Entity username, String password) throws AccountCreationException {
        throw new AccountCreationException("accounts are fixed in standin.Users");
    }

    public void changePassword(Entity username, String password) throws AccountCreationException {
        throw new AccountCreationException("accounts are fixed in standin.Users");
    }
}
