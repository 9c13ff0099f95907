/*
 * Declares invite access: single lookup by id, paged listing filtered by invite types, the latest
 * invite (overall or among given types), and clearing. Four event classes report a new, updated or
 * deleted invite and a full clear; each carries the connection from its base class.
 */
package com.lannonix.unicorn.xmpp.interfaces;

import java.util.List;

/**
 * 邀请管理器
 */
public interface RyInviteManager {

    RyInvite getInvite(long id);

    /**
     * 按时间倒序分页获取邀请
     */
    List<RyInvite> getInvites(RyInvite.Type[] types, int start, int count);

    RyInvite getLastInvite();

    /**
     * The types array narrows which invites count as latest, matching the filter used by
     * getInvites.
     */
    RyInvite getLastInvite(RyInvite.Type[] types);

    void clear();

    /**
     * Carries the newly arrived invite; listeners can read the whole invite or only its id.
     */
    class RyEventInviteNew extends RyXMPPEventBase {
        private RyInvite invite;

        public RyEventInviteNew(RyConnection connection, RyInvite invite) {
            super(connection);
            this.invite = invite;
        }

        public RyInvite getInvite() {
            return invite;
        }

        /**
         * Delegates to the held invite on every call, so an event built with a null invite throws
         * NullPointerException here.
         */
        public long getInviteId() {
            return invite.getId();
        }
    }

    class RyEventInviteUpdate extends RyXMPPEventBase {
        private RyInvite invite;

        public RyEventInviteUpdate(RyConnection connection, RyInvite invite) {
            super(connection);
            this.invite = invite;
        }

        public RyInvite getInvite() {
            return invite;
        }
    }

    class RyEventInviteDelete extends RyXMPPEventBase {
        private RyInvite invite;

        public RyEventInviteDelete(RyConnection connection, RyInvite invite) {
            super(connection);
            this.invite = invite;
        }

        public RyInvite getInvite() {
            return invite;
        }
    }

    /**
     * Carries no invite, since after clear there is no single invite to refer to.
     */
    class RyEventInviteClear extends RyXMPPEventBase {
        public RyEventInviteClear(RyConnection connection) {
            super(connection);
        }
    }
}
