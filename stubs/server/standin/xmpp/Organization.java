/*
 * Answers the organisation-tree IQ from Users.all(): a root group, then one group per department
 * with ids g2, g3 and so on in order of first appearance, then every user with his group, profile
 * fields and a running weight. A request that is version-only, or that names version 1, gets only
 * the version. Each request that is not version-only records the sender's lang attribute in a
 * shared map that language() reads. The vCard IQ answers a known user's department path, employee
 * number and email, or item-not-found. Sex, position and phone come from a fixed table or from
 * derived values rather than from Users.
 */
package standin.xmpp;

import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.stanza.StanzaErrorCondition;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.Users;

/**
 * The organisation tree (urn:xmpp:rooyee:organization:v1) and the organisation vCard
 * (urn:xmpp:rooyee:orgvcard:v1) of the XMPP stand-in (the messenger's XMPP server can't be had
 * here), built from {@link Users}: one root group for the company, one group per department, each
 * user in the group of his department. The users are fixed, so the tree has one version.
 */
final class Organization extends DefaultModule {

    static final String NAMESPACE = "urn:xmpp:rooyee:organization:v1";
    static final String VCARD_NAMESPACE = "urn:xmpp:rooyee:orgvcard:v1";
    static final String COMPANY = "Example Co.";

    private static final String VERSION = "1";
    private static final String ROOT = "g1";

    /** user -> the language of the user's last tree request ("en", or "" for the default) */
    private static final Map<String, String> LANGUAGES = new ConcurrentHashMap<String, String>();

    static String language(String jid) {
        return LANGUAGES.get(jid);
    }

    /** Sex and position of the users, which {@link Users} does not hold. */
    private static final Map<String, String[]> PROFILES = new LinkedHashMap<String, String[]>();

    static {
        PROFILES.put("alice", new String[] {"female", "Engineer"});
        PROFILES.put("bob", new String[] {"male", "Engineer"});
        PROFILES.put("carol", new String[] {"female", "Supplier Manager"});
        PROFILES.put("dave", new String[] {"male", "Sales Guide"});
    }

    static String sex(Users.User user) {
        String[] profile = PROFILES.get(user.uid);
        return profile == null ? "" : profile[0];
    }

    static String position(Users.User user) {
        String[] profile = PROFILES.get(user.uid);
        return profile == null ? "Staff" : profile[1];
    }

    /** The office phone: 010- and the digits of the employee number. */
    static String phone(Users.User user) {
        return "010-" + user.employeeNo.replaceAll("[^0-9]", "");
    }

    /** Department name to group id, in the order of {@link Users}. */
    private static Map<String, String> groups() {
        Map<String, String> groups = new LinkedHashMap<String, String>();
        for (Users.User user : Users.all()) {
            if (!groups.containsKey(user.department)) {
                groups.put(user.department, "g" + (groups.size() + 2));
            }
        }
        return groups;
    }

    @Override
    public String getName() {
        return "organization (stand-in)";
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
        dictionary.add(new NamespaceHandlerDictionary(NAMESPACE, new Stanzas.IqHandler("organization", NAMESPACE) {
            @Override
            Stanza answer(IQStanza iq, Entity from, boolean set, SessionContext session) {
                XMLElement request = iq.getFirstInnerElement();
                if (!"true".equals(request.getAttributeValue("version-only"))) {
                    String lang = request.getAttributeValue("lang");
                    LANGUAGES.put(Stanzas.bare(from), lang == null ? "" : lang);
                }
                StanzaBuilder reply = reply(iq, from).startInnerElement("organization", NAMESPACE)
                        .addAttribute("version", VERSION);
                if ("true".equals(request.getAttributeValue("version-only"))
                        || VERSION.equals(request.getAttributeValue("version"))) {
                    return reply.endInnerElement().build();
                }
                reply.startInnerElement("group", NAMESPACE).addAttribute("id", ROOT).addAttribute("name", COMPANY)
                        .addAttribute("weight", "0").endInnerElement();
                Map<String, String> groups = groups();
                int weight = 0;
                for (Map.Entry<String, String> group : groups.entrySet()) {
                    reply.startInnerElement("group", NAMESPACE).addAttribute("id", group.getValue())
                            .addAttribute("parent", ROOT).addAttribute("name", group.getKey())
                            .addAttribute("weight", String.valueOf(++weight)).endInnerElement();
                }
                weight = 0;
                for (Users.User user : Users.all()) {
                    reply.startInnerElement("user", NAMESPACE).addAttribute("jid", user.jid())
                            .addAttribute("group", groups.get(user.department)).addAttribute("name", user.name)
                            .addAttribute("sex", sex(user)).addAttribute("mobile", user.mobile)
                            .addAttribute("phone", phone(user)).addAttribute("email", user.email)
                            .addAttribute("position", position(user)).addAttribute("number", user.employeeNo)
                            .addAttribute("weight", String.valueOf(weight++)).endInnerElement();
                }
                return reply.endInnerElement().build();
            }
        }));
        dictionary.add(new NamespaceHandlerDictionary(VCARD_NAMESPACE, new Stanzas.IqHandler("vcard",
                VCARD_NAMESPACE) {
            @Override
            Stanza answer(IQStanza iq, Entity from, boolean set, SessionContext session) {
                String jid = Stanzas.bare(iq.getFirstInnerElement().getAttributeValue("jid"));
                Users.User user = Stanzas.isUser(jid) ? Users.get(Stanzas.userName(jid)) : null;
                if (user == null) {
                    return Stanzas.error(iq, StanzaErrorCondition.ITEM_NOT_FOUND);
                }
                StanzaBuilder reply = reply(iq, from).startInnerElement("vcard", VCARD_NAMESPACE)
                        .addAttribute("jid", user.jid());
                text(reply, "fullpath", COMPANY + "/" + user.department);
                text(reply, "group", user.department);
                text(reply, "number", user.employeeNo);
                text(reply, "email", user.email);
                text(reply, "organization", COMPANY);
                return reply.endInnerElement().build();
            }
        }));
    }

    private static void text(StanzaBuilder builder, String name, String value) {
        builder.startInnerElement(name, VCARD_NAMESPACE).addText(value).endInnerElement();
    }
}
