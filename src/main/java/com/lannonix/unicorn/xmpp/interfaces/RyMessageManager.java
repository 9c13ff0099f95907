package com.lannonix.unicorn.xmpp.interfaces;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

/**
 * 消息管理器
 * 
 * 
 */
public interface RyMessageManager {

	/**
	 * 获取最新消息
	 * 
	 * @param jid
	 *            The binding jid.
	 * @return The message.
	 */
	RyMessage getLastMessage(String jid);
	
	/**
	 * 获取第一条未读@我息的位置
	 * 
	 * @param jid
	 *            The binding jid.
	 * @param resource
	 *            [可选] The binding resource of the jid or null.
	 * @return The posotion.
	 */
	int getFirstUnreadRemindMessagePosition(String jid, String resource);
	
	/**
	 * 获取最后一条未读@我息的位置
	 * 
	 * @param jid
	 *            The binding jid.
	 * @param resource
	 *            [可选] The binding resource of the jid or null.
	 * @return The posotion.
	 */
	int getLastUnreadRemindMessagePosition(String jid, String resource);

	/**
	 * 获取最新消息
	 * 
	 * @param jid
	 *            The binding jid.
	 * @param types
	 *            The message type enumeration.
	 * @return The message.
	 */
	RyMessage getLastMessage(String jid, Collection<RyMessage.Type> types);

	/**
	 * 获取最新消息
	 * 
	 * @param jid
	 *            The binding jid.
	 * @param resource
	 *            [可选] The binding resource of the jid or null.
	 * 
	 * @return The message.
	 */
	RyMessage getLastMessage(String jid, String resource);

	/**
	 * 根据ID获取消息，包括多条消息集合中其中的一条
	 * 
	 * @param messageId
	 *            The message id.
	 * @return The message.
	 */
	RyMessage getMessage(long messageId);
	
	/**
	 * 根据多条消息通知ID字符串以逗号分隔获取消息集合
	 * 
	 * @param messageIds
	 *            The message id.
	 * @return The message.
	 */
	RyMessage getMessage(String messageIds);

	/**
	 * 获取消息数量
	 * 
	 * @param jid
	 *            The binding jid.
	 * @return The count of messages.
	 */
	int getCount(String jid);

	/**
	 * 获取未读消息数量
	 * 
	 * @param jid
	 *            The binding jid.
	 * @return The count of the unread messages.
	 */
	int getUnread(String jid);

	/**
	 * 清空消息
	 * 
	 * @param jid
	 *            The binding jid.
	 */
	void clear(String jid);

	/**
	 * 清空消息
	 * 
	 * @param jid
	 *            The binding jid.
	 * @param types
	 *            The message type enumeration.
	 */
	void clear(String jid, Collection<RyMessage.Type> types);

	/**
	 * 获取未读消息数量
	 * 
	 * @param jid
	 *            The binding jid.
	 * @param type
	 *            The message type enumeration.
	 * @return The count of the unread messages.
	 */
	int getUnread(String jid, RyMessage.Type type);

	/**
	 * 获取有未读消息的jid
	 * 
	 * @return The jids.
	 */
	Collection<String> getUnreadJids();

	/**
	 * 获取未读消息
	 * 
	 * @param jid
	 *            The binding jid.
	 * @return The unread messages.
	 */
	List<RyMessage> getUnreadMessage(String jid);

	/**
	 * 分页获取消息
	 * 
	 * @param jid
	 *            The binding jid.
	 * @param start
	 *            The offset.
	 * @param count
	 *            The count.
	 * @return The messages.
	 */
	List<RyMessage> getMessages(String jid, int start, int count);

	/**
	 * 分页获取消息
	 * 
	 * @param jid
	 *            The binding jid.
	 * @param types
	 *            The message type enumeration.
	 * @param start
	 *            The offset.
	 * @param count
	 *            The count.
	 * @return The messages.
	 */
	Collection<RyMessage> getMessages(String jid, Collection<RyMessage.Type> types, int start, int count);

	/**
	 * 分页获取消息
	 * 
	 * @param jid
	 *            The binding jid.
	 * @param start
	 *            The offset.
	 * @param count
	 *            The count.
	 * @return The messages.
	 */
	Collection<RyMessage> getMessages(String jid, boolean ascending, int start, int count);

	/**
	 * 分页获取消息
	 * 
	 * @param jid
	 *            The binding jid.
	 * @param types
	 *            The message type enumeration.
	 * @param start
	 *            The offset.
	 * @param count
	 *            The count.
	 * @return The messages.
	 */
	Collection<RyMessage> getMessages(String jid, boolean ascending, Collection<RyMessage.Type> types, int start,
			int count);

	/**
	 * 分页获取文件消息
	 * 
	 * @param jid
	 *            The binding jid.
	 * @param start
	 *            The offset.
	 * @param count
	 *            The count.
	 * @return The messages.
	 */
	Collection<RyMessage> getFileMessages(String jid, int start, int count);

	/**
	 * 分页获取图片消息
	 * 
	 * @param jid
	 *            The binding jid.
	 * @param start
	 *            The offset.
	 * @param count
	 *            The count.
	 * @return The messages.
	 */
	List<RyMessage> getImageMessages(String jid, int start, int count);

	/**
	 * 获取图片消息数量
	 * 
	 * @param jid
	 *            The binding jid.
	 * @return The count.
	 */
	int getImageMessagesCount(String jid);

	/**
	 * 分页获取视频消息
	 * 
	 * @param jid
	 *            The binding jid.
	 * @param start
	 *            The offset.
	 * @param count
	 *            The count.
	 * @return The messages.
	 */
	Collection<RyMessage> getVideoMessages(String jid, int start, int count);

	/**
	 * 获取视频消息数量
	 * 
	 * @param jid
	 *            The binding jid.
	 * @return The count.
	 */
	int getVideoMessagesCount(String jid);

	/**
	 * 插入文件会话消息
	 * 
	 * @param session
	 *            The file session.
	 */
	void insert(RyFileSession session);

	/**
	 * 标记消息已播放
	 * 
	 * @param messageId
	 *            The message id.
	 */
	void play(long messageId);

	/**
	 * 标记消息已读
	 * 
	 * @param messageId
	 *            The message id.
	 */
	void read(long messageId, boolean notify);

	/**
	 * 标记消息已读
	 * 
	 * @param jid
	 *            The binding jid.
	 * @param types
	 *            The message type enumeration.
	 */
	void read(String jid, Collection<RyMessage.Type> types, boolean notify);

	/**
	 * 标记消息已读
	 * 
	 * @param jid
	 *            The binding jid.
	 */
	void read(String jid, boolean notify);

	/**
	 * 删除消息
	 * 
	 * @param messageId
	 *            The message id.
	 */
	void remove(long messageId);

	/**
	 * 搜索消息
	 * 
	 * @return The messages.
	 */
	Collection<RyMessage> search(String jid, String resource, String keyword, int start, int count);

	/**
	 * 发送消息回执
	 * 
	 * @param messageId
	 *            The message id.
	 */
	void sendReceipt(long messageId) throws RyXMPPException;

	/**
	 * 消息一次到达事件
	 * 
	 */
	class RyEventMessageReceived extends RyXMPPEventBase {
		private String jid;
		private String resource;
		private long messageId;
		private Timestamp timestamp;
		/**
		 * The manager is kept only so that getMessage can resolve messageId lazily; the
		 * constructor fetches nothing.
		 */
		private RyMessageManager messageManager;
		private RyMessage message;

		/**
		 * The constructor.
		 * 
		 * @param connection
		 *            The connection.
		 * @param jid
		 *            The jid of the message.
		 * @param resource
		 *            The resource of the message.
		 * @param messageId
		 *            The message id.
		 * @param timestamp
		 *            The timestamp.
		 * 
		 * @see #getJid()
		 * @see #getResource()
		 * @see #getMessageId()
		 * @see #getTimestamp()
		 * @see #getMessage()
		 */
		public RyEventMessageReceived(RyConnection connection, RyMessageManager messageManager, long messageId, String jid,
				String resource, Timestamp timestamp) {
			super(connection);
			// The argument order is manager, id, jid, resource, timestamp, which differs from the
			// javadoc order above. Jid and resource are both Strings, so swapping them at a call
			// site still compiles.
			this.messageManager = messageManager;
			this.messageId = messageId;
			this.jid = jid;
			this.resource = resource;
			this.timestamp = timestamp;
		}

		/**
		 * Gets the message id.
		 * 
		 * @return The message id.
		 * @see #RyEventMessageReceived(RyConnection, RyMessageManager, long, String, String, java.sql.Timestamp)
		 */
		public long getMessageId() {
			return messageId;
		}

		/**
		 * Gets the message.
		 * 
		 * @return The message.
		 * @see #RyEventMessageReceived(RyConnection, RyMessageManager, long, String, String, java.sql.Timestamp)
		 */
		public RyMessage getMessage() {
			// The message is looked up when this is first called, not when the event is built, so
			// it reflects the store at that moment. Null doubles as the "not loaded" marker, so a
			// null lookup result is retried on every later call.
			if (message == null) {
				this.message = messageManager.getMessage(messageId);
			}
			return message;
		}

		/**
		 * Gets the jid.
		 * 
		 * @return The jid of the message.
		 * @see #RyEventMessageReceived(RyConnection, RyMessageManager, long, String, String, java.sql.Timestamp)
		 */
		public String getJid() {
			return jid;
		}

		/**
		 * Gets the resource.
		 * 
		 * @return The resource of the message.
		 * @see #RyEventMessageReceived(RyConnection, RyMessageManager, long, String, String, java.sql.Timestamp)
		 */
		public String getResource() {
			return resource;
		}

		/**
		 * Gets the time stamp.
		 * 
		 * @return The time stamp of the message.
		 * @see #RyEventMessageReceived(RyConnection, RyMessageManager, long, String, String, java.sql.Timestamp)
		 */
		public Timestamp getTimestamp() {
			return timestamp;
		}
	}
	
	/**
	 * 消息到达事件
	 * 
	 */
	class RyEventMessageSent extends RyXMPPEventBase {
		private String jid;
		private String resource;
		private long messageId;
		private Timestamp timestamp;
		private RyMessageManager messageManager;
		private RyMessage message;

		/**
		 * The constructor.
		 * 
		 * @param connection
		 *            The connection.
		 * @param jid
		 *            The jid of the message.
		 * @param resource
		 *            The resource of the message.
		 * @param messageId
		 *            The message id.
		 * @param timestamp
		 *            The timestamp.
		 * 
		 * @see #getJid()
		 * @see #getResource()
		 * @see #getMessageId()
		 * @see #getTimestamp()
		 * @see #getMessage()
		 */
		public RyEventMessageSent(RyConnection connection, RyMessageManager messageManager, long messageId, String jid,
				String resource, Timestamp timestamp) {
			// Same parameter order as the received event. Jid and resource are adjacent Strings
			// and easy to transpose.
			super(connection);
			this.messageManager = messageManager;
			this.messageId = messageId;
			this.jid = jid;
			this.resource = resource;
			this.timestamp = timestamp;
		}

		/**
		 * Gets the message id.
		 * 
		 * @return The message id.
		 * @see #RyEventMessageSent(RyConnection, RyMessageManager, long, String, String, java.sql.Timestamp)
		 */
		public long getMessageId() {
			return messageId;
		}

		/**
		 * Gets the message.
		 * 
		 * @return The message.
		 * @see #RyEventMessageSent(RyConnection, RyMessageManager, long, String, String, java.sql.Timestamp)
		 */
		public RyMessage getMessage() {
			// Same lazy lookup as the received event: the first call fetches and caches the
			// message, and a null result is fetched again next time.
			if (message == null) {
				this.message = messageManager.getMessage(messageId);
			}
			return message;
		}

		/**
		 * Gets the jid.
		 * 
		 * @return The jid of the message.
		 * @see #RyEventMessageSent(RyConnection, RyMessageManager, long, String, String, java.sql.Timestamp)
		 */
		public String getJid() {
			return jid;
		}

		/**
		 * Gets the resource.
		 * 
		 * @return The resource of the message.
		 * @see #RyEventMessageSent(RyConnection, RyMessageManager, long, String, String, java.sql.Timestamp)
		 */
		public String getResource() {
			return resource;
		}

		/**
		 * Gets the time stamp.
		 * 
		 * @return The time stamp of the message.
		 * @see #RyEventMessageSent(RyConnection, RyMessageManager, long, String, String, java.sql.Timestamp)
		 */
		public Timestamp getTimestamp() {
			return timestamp;
		}
	}

	/**
	 * 消息回执事件
	 * 
	 */
	class RyEventMessageReceipt extends RyXMPPEventBase {
		private String jid;
		private long messageId;
		private RyMessageManager messageManager;
		private RyMessage message;

		/**
		 * The constructor.
		 * 
		 * @param connection
		 *            The connection.
		 * @param jid
		 *            The jid of the message.
		 * @param messageId
		 *            The message id.
		 * 
		 * @see #getJid()
		 * @see #getMessageId()
		 * @see #getMessage()
		 */
		public RyEventMessageReceipt(RyConnection connection, RyMessageManager messageManager, long messageId, String jid) {
			// Unlike the sent and received events, no resource or timestamp is recorded here.
			super(connection);
			this.messageManager = messageManager;
			this.messageId = messageId;
			this.jid = jid;
		}

		/**
		 * Gets the message id.
		 * 
		 * @return The message id.
		 * @see #RyEventMessageReceipt(RyConnection, RyMessageManager, long, String)
		 */
		public long getMessageId() {
			return messageId;
		}

		/**
		 * Gets the message.
		 * 
		 * @return The message.
		 * @see #RyEventMessageReceipt(RyConnection, RyMessageManager, long, String)
		 */
		public RyMessage getMessage() {
			// The message is resolved on first call only. The receipt itself carries just the id
			// and the jid.
			if (message == null) {
				this.message = messageManager.getMessage(messageId);
			}
			return message;
		}

		/**
		 * Gets the jid.
		 * 
		 * @return The jid of the message.
		 * @see #RyEventMessageReceipt(RyConnection, RyMessageManager, long, String)
		 */
		public String getJid() {
			return jid;
		}
	}
	
	/**
	 * 消息状态事件
	 * 
	 */
	class RyEventMessageState extends RyXMPPEventBase {
		private String jid;
		private RyMessage.State state;
		private long messageId;
		private RyMessageManager messageManager;
		private RyMessage message;

		/**
		 * The constructor.
		 * 
		 * @param connection
		 *            The connection.
		 * @param jid
		 *            The jid of the message.
		 * @param messageId
		 *            The message id.
		 * @param state
		 *            The message state.
		 * 
		 * @see #getJid()
		 * @see #getMessageId()
		 * @see #getMessage()
		 */
		public RyEventMessageState(RyConnection connection, RyMessageManager messageManager, long messageId, String jid,
				RyMessage.State state) {
			// The state is the last argument and is kept exactly as passed, including null.
			super(connection);
			this.messageManager = messageManager;
			this.messageId = messageId;
			this.jid = jid;
			this.state = state;
		}

		/**
		 * Gets the message id.
		 * 
		 * @return The message id.
		 * @see #RyEventMessageState(RyConnection, RyMessageManager, long, String, RyMessage.State)
		 */
		public long getMessageId() {
			return messageId;
		}

		/**
		 * Gets the message.
		 * 
		 * @return The message.
		 * @see #RyEventMessageState(RyConnection, RyMessageManager, long, String, RyMessage.State)
		 */
		public RyMessage getMessage() {
			// The state is stored in the event, while the message is fetched later. The fetched
			// message's own state may therefore differ from getState() if the store changed in
			// between.
			if (message == null) {
				this.message = messageManager.getMessage(messageId);
			}
			return message;
		}

		/**
		 * Gets the jid.
		 * 
		 * @return The jid of the message.
		 * @see #RyEventMessageState(RyConnection, RyMessageManager, long, String, RyMessage.State)
		 */
		public String getJid() {
			return jid;
		}
		
		/**
		 * Gets the state.
		 * 
		 * @return The state of the message.
		 * @see #RyEventMessageState(RyConnection, RyMessageManager, long, String, RyMessage.State)
		 */
		public RyMessage.State getState() {
			return state;
		}
	}

	/**
	 * 消息漫游事件
	 * 
	 */
	class RyEventRoamingMessageReciever extends RyXMPPEventBase {
		private long messageId;
		private RyMessageManager messageManager;
		private RyMessage message;
		private String jid;
		private boolean isSent;
		private boolean isNewest;
		private Timestamp timestamp;

		public Timestamp getTimestamp() {
			return timestamp;
		}

		public boolean isNewest() {
			return isNewest;
		}
		
		/**
		 * isNewest is the only field with a setter. A listener that changes it alters what later
		 * listeners of the same event object see.
		 */
		public void setIsNewest(boolean isNewest) {
			this.isNewest = isNewest;
		}

		/**
		 * Gets the message manager.
		 * 
		 * @return The message manager.
		 */
		public RyMessageManager getMessageManager() {
			return messageManager;
		}

		/**
		 * Gets the message.
		 * 
		 * @return The message.
		 */
		public RyMessage getMessage() {
			// This is a lazy lookup through the stored manager, identical in behaviour to the
			// other message events.
			if (message == null) {
				this.message = messageManager.getMessage(messageId);
			}
			return message;
		}
		
		/**
		 * Gets the message id.
		 * 
		 * @return The message id.
		 */
		public long getMessageId() {
			return messageId;
		}

		/**
		 * Gets the jid.
		 * 
		 * @return The jid of the message.
		 */
		public String getJid() {
			return jid;
		}
		
		/**
		 * Whether the message was sent.
		 * 
		 * @return Whether the message was sent.
		 */
		public boolean isSent() {
			return isSent;
		}

		/**
		 * The constructor.
		 * 
		 * @param connection
		 *            The connection.
		 * @param messageId
		 *            The message id.
		 * @param jid
		 *            The binding jid.
		 * 
		 * @see #getJid()
		 * @see #getMessage()
		 * @see #getMessageId()
		 */
		public RyEventRoamingMessageReciever(RyConnection connection, RyMessageManager messageManager, long messageId, String jid, boolean isSent, Timestamp timestamp, boolean isNewest) {
			// Two booleans, isSent and isNewest, sit on either side of the timestamp. Passing them
			// in the wrong order compiles without error.
			super(connection);
			this.jid = jid;
			this.messageId = messageId;
			this.messageManager = messageManager;
			this.isSent = isSent;
			this.timestamp = timestamp;
			this.isNewest = isNewest;
		}
	}
	
	/**
	 * 消息读取事件
	 * 
	 */
	class RyEventMessageRead extends RyXMPPEventBase {
		private String jid;

		/**
		 * The constructor.
		 * 
		 * @param connection
		 *            The connection.
		 * @param jid
		 *            The jid.
		 * 
		 * @see #getJid()
		 */
		public RyEventMessageRead(RyConnection connection, String jid) {
			// Only the jid is carried, with no message id or type set, so listeners cannot tell
			// from the event which messages were marked read.
			super(connection);
			this.jid = jid;
		}

		/**
		 * 获取jid.
		 * 
		 * @return The jid of the message.
		 * @see #RyEventMessageRead(RyConnection, String)
		 */
		public String getJid() {
			return jid;
		}
	}

	/**
	 * 删除消息事件
	 * 
	 */
	class RyEventRemoveMessage extends RyXMPPEventBase {
		private long messageId;
		private String jid;

		/**
		 * The constructor.
		 * 
		 * @param connection
		 *            The connection.
		 * @param messageId
		 *            The message id.
		 * 
		 * @see #getJid()
		 */
		public RyEventRemoveMessage(RyConnection connection, long messageId,
				String jid) {
			super(connection);
			// No manager is held here, so unlike the other message events this one offers no
			// getMessage, only the id and jid it was built with.
			this.messageId = messageId;
			this.jid = jid;
		}

		/**
		 * 获取messageId.
		 * 
		 * @return The message of the message.
		 * @see #RyEventRemoveMessage(RyConnection, long, String)
		 */
		public long getMessageId() {
			return messageId;
		}

		/**
		 * 获取jid.
		 * 
		 * @return The jid of the message.
		 * @see #RyEventRemoveMessage(RyConnection, long, String)
		 */
		public String getJid() {
			return jid;
		}
	}

	/**
	 * 应用程序角标改变事件
	 * 
	 */
	class RyEventAppBadgeChanged extends RyXMPPEventBase {
		private String mApplicationId;
		/**
		 * The count is kept as text. Callers that need a number must parse it and handle null or
		 * non-numeric values themselves.
		 */
		private String mMessageCount;

		/**
		 * The constructor.
		 * 
		 * @param connection
		 *            The connection.
		 * 
		 * @see #getApplicationId()
		 * @see #getMessageCount()
		 */
		public RyEventAppBadgeChanged(RyConnection connection,
				String applicationId, String messageCount) {
			super(connection);
			mApplicationId = applicationId;
			mMessageCount = messageCount;
		}

		/**
		 * 获取application id.
		 * 
		 * @return The application id.
		 * @see #RyEventAppBadgeChanged(RyConnection, String, String)
		 */
		public String getApplicationId() {
			return mApplicationId;
		}

		/**
		 * 获取消息数量.
		 * 
		 * @return The message count.
		 * @see #RyEventAppBadgeChanged(RyConnection, String, String)
		 */
		public String getMessageCount() {
			return mMessageCount;
		}
	}

	/**
	 * 讨论组成员退出消息事件
	 * 
	 */
	class RyEventDiscussMemberQuit extends RyXMPPEventBase {
		private String serviceJid;
		private String jid;

		/**
		 * The constructor.
		 * 
		 * @param connection
		 *            The connection.
		 * @param serviceJid
		 *            The jid of the message.
		 * @param jid
		 *            员工移信JID
		 * 
		 * @see #getJid()
		 */
		public RyEventDiscussMemberQuit(RyConnection connection,
				String serviceJid, String jid) {
			// serviceJid comes before jid, and both are Strings, so reversing them compiles
			// without error.
			super(connection);
			this.serviceJid = serviceJid;
			this.jid = jid;
		}

		/**
		 * 获取jid.
		 * 
		 * @return The jid of the message.
		 * @see #RyEventDiscussMemberQuit(RyConnection, String, String)
		 */
		public String getJid() {
			return jid;
		}

		/**
		 * 获取serviceJid.
		 * 
		 * @return The serviceJid of the message.
		 * @see #RyEventDiscussMemberQuit(RyConnection, String, String)
		 */
		public String getServiceJid() {
			return serviceJid;
		}
	}

	/**
	 * 消息配置
	 * 
	 */
	interface MessageConfiguration {
		/**
		 * These two hooks let the host decide which messages are filtered. One is a global switch
		 * and the other is per message.
		 */
		boolean filterAdvanceMessage();

		boolean filterMessage(RyMessage message);
	}
}
