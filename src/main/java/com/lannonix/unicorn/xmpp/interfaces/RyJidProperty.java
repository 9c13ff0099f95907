package com.lannonix.unicorn.xmpp.interfaces;

/**
 * 获取Jid备注名、签名等属性
 * 
 * 
 */
public interface RyJidProperty {
	/**
	 * Every getter is keyed by a plain jid string, and the result for an unknown jid is not
	 * defined here.
	 */
	String getNickName(String jid);
	String getPosition(String jid);
	String getMobile(String jid);
	String getPhone(String jid);
	String getSip(String jid);
	String getGroup(String jid);
	String getEmail(String jid);
	Type getType(String jid);

	/**
	 * If these constants are ever stored or compared as text via name() or valueOf(), renaming one
	 * changes that text.
	 */
	enum Type {
		contact, discuss, groupchat, customerService
	}

	class RyEventPropertyChange extends RyXMPPEventBase {
		private String jid;
		private boolean mIsNickNameChanged;
		private boolean mIsHeadImageChanged;
		private boolean mIsNumberChanged;
		private boolean mIsPositionChanged;
		private boolean mIsGroupChanged;
		private boolean mIsEmailChanged;

		/**
		 * The constructor.
		 * 
		 * @param connection
		 *            The connection.
		 * @param jid
		 *            The binding jid.
		 * @param isNickNameChanged
		 *            The nick name changed.
		 * @param isHeadImageChanged
		 *            The head image changed.
		 * 
		 * @see #getJid()
		 * @see #isNickNameChanged()
		 * @see #isHeadImageChanged()
		 */
		public RyEventPropertyChange(RyConnection connection, String jid,
				boolean isNickNameChanged, boolean isHeadImageChanged,
				boolean isNumberChanged, boolean isPositionChanged,
				boolean isGroupChanged, boolean isEmailChanged) {
			// The six flags are positional booleans in this order: nick name, head image, number,
			// position, group, email. Any swap at a call site compiles silently.
			super(connection);
			this.jid = jid;
			mIsNickNameChanged = isNickNameChanged;
			mIsHeadImageChanged = isHeadImageChanged;
			mIsNumberChanged = isNumberChanged;
			mIsPositionChanged = isPositionChanged;
			mIsGroupChanged = isGroupChanged;
			mIsEmailChanged = isEmailChanged;
		}

		/**
		 * Gets the jid.
		 * 
		 * @return The jid.
		 * @see #RyEventPropertyChange(RyConnection,
		 *      String, boolean, boolean,boolean,boolean, boolean,boolean)
		 */
		public String getJid() {
			return jid;
		}

		/**
		 * 昵称是否改变
		 * 
		 * @return 状态是否改变.
		 * @see #RyEventPropertyChange(RyConnection,
		 *      String, boolean, boolean,boolean,boolean, boolean,boolean)
		 */
		public boolean isNickNameChanged() {
			return mIsNickNameChanged;
		}

		/**
		 * 头像是否改变
		 * 
		 * @return 状态是否改变.
		 * @see #RyEventPropertyChange(RyConnection,
		 *      String, boolean, boolean,boolean,boolean, boolean,boolean)
		 */
		public boolean isHeadImageChanged() {
			return mIsHeadImageChanged;
		}

		/**
		 * 电话号码是否改变
		 * 
		 * @return 状态是否改变.
		 */
		public boolean isNumberChanged() {
			return mIsNumberChanged;
		}

		/**
		 * 签名是否改变
		 * 
		 * @return 状态是否改变.
		 */
		public boolean isPositionChanged() {
			return mIsPositionChanged;
		}

		/**
		 * 组织机构是否改变
		 * 
		 * @return 状态是否改变.
		 */
		public boolean isGroupChanged() {
			return mIsGroupChanged;
		}

		/**
		 * Email是否改变
		 * 
		 * @return 状态是否改变.
		 */
		public boolean isEMailChanged() {
			return mIsEmailChanged;
		}
	}

	/**
	 * This is separate from the getters above and holds display preferences rather than per-jid
	 * data.
	 */
	interface Configuration {
		boolean isPreferenceShowOrgName();

		String getDefaultDiscussName();
	}
}
