package standin;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The users that every stand-in knows: the REST login, the XMPP server's SASL PLAIN, the wallet and
 * the cloud disk all check against this one list.
 */
public final class Users {

    /** The XMPP domain (sys_domain): a user's jid is uid@DOMAIN; the out package's tests set imlink.company.example. */
    public static final String DOMAIN = System.getProperty("standin.domain", "im.company.example");

    public static final class User {
        public final String uid;
        public final String password;
        public final String name;
        public final String mobile;
        public final String email;
        /** comma-separated role tags, as the login returns them (rolestag) */
        public final String roles;
        public final String employeeNo;
        public final String department;

        User(String uid, String password, String name, String mobile, String email, String roles,
             String employeeNo, String department) {
            this.uid = uid;
            this.password = password;
            this.name = name;
            this.mobile = mobile;
            this.email = email;
            this.roles = roles;
            this.employeeNo = employeeNo;
            this.department = department;
        }

        public String jid() {
            return uid + "@" + DOMAIN;
        }
    }

    private static final Map<String, User> ALL = new LinkedHashMap<String, User>();

    static {
        add(new User("alice", "alice123", "Alice Chen", "13800000001", "alice@example.com",
                "MideaLink_wallet,create_group_role,lucky_money_role_id,leader_lucky_money_role_id", "E1001", "Research"));
        add(new User("bob", "bob123", "Bob Li", "13800000002", "bob@example.com",
                "quanshi_role_id,connect_supplier_role_id,lucky_money_role_id", "E1002", "Research"));
        add(new User("carol", "carol123", "Carol Wang", "13800000003", "carol@example.com",
                "supplier", "S2001", "Suppliers"));
        add(new User("dave", "dave123", "Dave Zhou", "13800000004", "dave@example.com",
                "shoppers,MideaLink_wallet", "G3001", "Sales"));
    }

    private Users() {
    }

    private static void add(User u) {
        ALL.put(u.uid, u);
    }

    public static User get(String uid) {
        return ALL.get(uid);
    }

    /** The user when the password matches, else null. */
    public static User check(String uid, String password) {
        User u = ALL.get(uid);
        return u != null && u.password.equals(password) ? u : null;
    }

    public static Collection<User> all() {
        return Collections.unmodifiableCollection(ALL.values());
    }
}
