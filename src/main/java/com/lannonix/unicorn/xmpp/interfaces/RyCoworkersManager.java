package com.lannonix.unicorn.xmpp.interfaces;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * 
 * 同事圈相关管理器
 * 
 * 
 */
public interface RyCoworkersManager {

	/**
	 * 初始化同事圈
	 */
	void init();

	/**
	 * 发布同事圈
	 * 
	 * @param text
	 *            动态内容
	 * @param pictures
	 *            图片地址
	 * @param remind
	 *            被@同事的JID
	 * @param location
	 *            位置
	 * @param pictureText
	 *            图文部分
	 */
	void publishDynamic(String text, List<String> pictures, List<String> remind, String location,
			RyDynamic.PictureText pictureText) throws RyXMPPException;

	/**
	 * 评论动态
	 * 
	 * @param dynamicId
	 *            动态标识
	 * @param text
	 *            评论内容
	 * @param target
	 *            被回复人的JID
	 */
	void commentDynamic(String dynamicId, String text, String target) throws RyXMPPException;

	/**
	 * 点赞动态
	 * 
	 * @param dynamicId
	 *            动态标识
	 */
	void praiseDynamic(String dynamicId) throws RyXMPPException;

	/**
	 * 取消点赞动态
	 * 
	 * @param dynamicId
	 *            动态标识
	 */
	void cancelDynamicPraise(String dynamicId) throws RyXMPPException;

	/**
	 * 删除动态
	 * 
	 * @param dynamicId
	 *            动态标识
	 */
	void deleteDynamic(String dynamicId) throws RyXMPPException;

	/**
	 * 修改背景
	 * 
	 * @param path
	 */
	void setBackground(String path) throws RyXMPPException;

	/**
	 * 获取用户背景地址
	 * 
	 * @param jid
	 *            用户标识<br>
	 * 		  <code>null</code>[默认]表示获取自己的背景地址
	 * 
	 */
	String getBackground(String jid) throws RyXMPPException;

	/**
	 * 删除评论
	 * 
	 * @param dynamicId
	 *            动态标识
	 * @param commentId
	 *            评论标识
	 */
	void deleteDynamicComment(String dynamicId, String commentId) throws RyXMPPException;

	/**
	 * 获取动态
	 * 
	 * @return
	 */
	Collection<RyDynamic> getDynamics();

	/**
	 * 获取关注同事的动态
	 * 
	 * @return
	 */
	Collection<RyDynamic> getFollowDynamics();

	/**
	 * 获取目标的动态
	 * 
	 * @return
	 */
	Collection<RyDynamic> getTargetDynamics();

	/**
	 * 获取动态
	 * 
	 * @param id
	 *            动态id
	 * @return 动态
	 */
	RyDynamic getDynamic(String id) throws RyXMPPException;

	/**
	 * 获取缓存
	 * 
	 * @return
	 */
	List<RyDynamic> getCache();

	/**
	 * 保存缓存
	 */
	void saveCache();

	/**
	 * 客户关注同事列表
	 * 
	 * @return 同事JID列表
	 */
	List<String> getFollow() throws RyXMPPException;

	/**
	 * 初始化关注同事信息
	 */
	void initFollow();

	/**
	 * 初始化动态目标
	 */
	void initTarget();

	/**
	 * 设置客户关注同事
	 * 
	 * @param jid_list
	 *            同事JID列表
	 */
	void setFollow(List<String> jid_list) throws RyXMPPException;

	/**
	 * 分页获取动态
	 * 
	 * @param target
	 *            动态标签(A B C 等)
	 * @param before
	 *            起始时间
	 * @param after
	 *            结束时间
	 * @param max
	 *            动态数量
	 * @param index
	 *            动态数量偏移量
	 * @see DynamicResult
	 */
	DynamicResult getPageDynamic(String target, String before, String after, int max, int index)
			throws RyXMPPException;

	/**
	 * 分页获取动态
	 * 
	 * @param before
	 *            起始时间
	 * @param after
	 *            结束时间
	 * @param max
	 *            动态数量
	 * @param index
	 *            动态数量偏移量
	 * 
	 * @see DynamicResult
	 */
	DynamicResult getAllTargetPageDynamic(String before, String after, int max, int index)
			throws RyXMPPException;
	
	/**
	 * 获取目标下的动态数
	 * 
	 * @param target
	 * 			cisable目标
	 * @param before
	 * 			起始时间
	 * @param after
	 * 			结束时间
	 * @return 动态数
	 */
	int getTargetDynamicCount(String target, String before, String after) throws RyXMPPException;
	
	/**
	 * 获取目标下的动态数
	 * 
	 * @param before
	 * 			起始时间
	 * @param after
	 * 			结束时间
	 * @return 动态数
	 */
	int getAllTargetDynamicCount(String before, String after) throws RyXMPPException;
	
	/**
	 * 按动态类型获取关注用户的动态数
	 * 
	 * @param before
	 * 			起始时间
	 * @param after
	 * 			结束时间
	 * @return
	 * 		 动态数
	 */
	int getFollowDynamicCount(String before, String after) throws RyXMPPException;
	
	/**
	 * 分页获取关注用户的动态
	 * 
	 * @param before
	 * 			起始时间
	 * @param after
	 * 			结束时间
	 * @param max
	 * 			动态数量
	 * @param index
	 * 			动态数量偏移量
	 * @return
	 * 		 动态
	 */
	DynamicResult getFollowPageDynamic(String before, String after, int max, int index) throws RyXMPPException;
	
	/**
	 * 获取提醒消息
	 * 
	 * @return
	 */
	Collection<RyCoworkerRemind> getUnreadRemind();

	/**
	 * 已读提醒消息
	 */
	void readRemind();

	/**
	 * 动态点赞事件
	 * 
	 */
	class RyEventPraised extends RyXMPPEventBase {
		// 动态标识
		private String dynamicId;

		/**
		 * 构造方法
		 * 
		 * @param connection
		 *            The connection.
		 * @param dynamicId
		 */
		public RyEventPraised(RyConnection connection, String dynamicId) {
			// The connection goes to the base event, and the id is stored as given without a null
			// check.
			super(connection);
			this.dynamicId = dynamicId;
		}

		/**
		 * 获取动态标识
		 * 
		 * @return 动态标识
		 */
		public String getDynamicId() {
			return dynamicId;
		}
	}

	/**
	 * 取消动态点赞事件
	 * 
	 */
	class RyEventCancelPraise extends RyXMPPEventBase {
		// 动态标识
		private String dynamicId;

		/**
		 * 构造方法
		 * 
		 * @param connection
		 *            The connection.
		 * @param dynamicId
		 */
		public RyEventCancelPraise(RyConnection connection, String dynamicId) {
			super(connection);
			this.dynamicId = dynamicId;
		}

		/**
		 * 获取动态标识
		 * 
		 * @return 动态标识
		 */
		public String getDynamicId() {
			return dynamicId;
		}
	}

	/**
	 * 删除动态事件
	 * 
	 */
	class RyEventDelDynamic {
		// 删除动态标识
		private String dynamicId;

		/**
		 * 构造方法
		 * 
		 * @param dynamicId
		 *            删除动态标识
		 */
		public RyEventDelDynamic(String dynamicId) {
			// This event does not extend RyXMPPEventBase, so it carries no connection, only the
			// deleted id.
			this.dynamicId = dynamicId;
		}

		public String getDynamicId() {
			return dynamicId;
		}
	}

	/**
	 * 动态评论事件
	 * 
	 */
	class RyEventCommentDynamic {
		/**
		 * 构造方法
		 * 
		 * @param from
		 */
		public RyEventCommentDynamic(String from) {
		}
	}

	/**
	 * 信息提醒事件
	 * 
	 */
	class RyEventRemind {
		// 提醒对象
		public RyCoworkerRemind mRemind;

		/**
		 * 构造方法 The constructor.
		 * 
		 * @param remind
		 *            The remind body.
		 */
		public RyEventRemind(RyCoworkerRemind remind) {
			// mRemind is public, so it can be reassigned directly. getRemind() returns whatever
			// the field holds at call time.
			mRemind = remind;
		}

		/**
		 * The remind body.
		 * 
		 * @return The remind body.
		 */
		public RyCoworkerRemind getRemind() {
			return mRemind;
		}
	}

	/**
	 * 背景改变事件
	 * 
	 */
	class RyEventBackgroundChanged extends RyXMPPEventBase {
		// 背景URL
		private String url;

		/**
		 * 构造方法
		 * 
		 * @param connection
		 *            The connection.
		 * @param url
		 *            URL
		 */
		public RyEventBackgroundChanged(RyConnection connection, String url) {
			super(connection);
			// The URL is stored exactly as passed; no validation or normalisation happens here.
			this.url = url;

		}

		public String getUrl() {
			return url;
		}
	}

	/**
	 * 动态评论删除事件
	 * 
	 */
	class RyDynamicCommentDelete extends RyXMPPEventBase {
		/**
		 * 构造方法 RyDynamicCommentDelete
		 * 
		 * @param connection
		 */
		public RyDynamicCommentDelete(RyConnection connection) {
			// Only the connection is carried. The event names neither the dynamic nor the comment
			// that was deleted.
			super(connection);
		}
	}

	/**
	 * 动态消息事件
	 * 
	 */
	class RyEventDynamicPublished extends RyXMPPEventBase {
		private RyDynamic dynamic;

		/**
		 * The constructor.
		 * 
		 * @param connection
		 *            The connection.
		 * @param dynamic
		 *            The dynamic.
		 */
		public RyEventDynamicPublished(RyConnection connection, RyDynamic dynamic) {
			super(connection);
			// The dynamic is stored by reference, not copied, so later changes to that object are
			// visible through getDynamic().
			this.dynamic = dynamic;
		}

		public RyDynamic getDynamic() {
			return dynamic;
		}
	}

	/**
	 * 接收到动态事件
	 * 
	 */
	class RyEventDynamicReceiver extends RyXMPPEventBase {
		private String dynamicId;

		/**
		 * 获取动态ID
		 * 
		 * @return The dynamic id of the message.
		 * @see #RyEventDynamicReceiver(RyConnection, String)
		 */
		public String getDynamicId() {
			return dynamicId;
		}

		/**
		 * 构造方法
		 * 
		 * @param connection
		 *            The connection.
		 * @param dynamicId
		 *            The dynamic id of the message.
		 * @see #getDynamicId()
		 */
		public RyEventDynamicReceiver(RyConnection connection, String dynamicId) {
			super(connection);
			// The id is stored as given. Resolving it to a dynamic is left to whoever handles the
			// event.
			this.dynamicId = dynamicId;
		}
	}

	/**
	 * 同事圈服务器发现事件
	 * 
	 */
	class RyEventServicedDiscovery extends RyXMPPEventBase {

		public RyEventServicedDiscovery(RyConnection connection) {
			// This event has no payload; it only signals that discovery happened on this
			// connection.
			super(connection);
		}
	}

	/**
	 * 动态实体
	 * 
	 */
	class DynamicResult {
		/**
		 * All four fields are Strings, including begin, end and count. Nothing here parses them or
		 * checks that count is numeric.
		 */
		private String target;
		private String begin;
		private String end;
		private String count;

		/**
		 * 构造方法 DynamicResult
		 * 
		 */
		public DynamicResult(String target, String begin, String end, String count) {
			// No argument is checked, so any field may be null.
			this.target = target;
			this.begin = begin;
			this.end = end;
			this.count = count;
		}

		/**
		 * @return the target
		 */
		public String getTarget() {
			return target;
		}

		/**
		 * @param target
		 *            the target to set
		 */
		public void setTarget(String target) {
			// Every field has a setter, so a result can be changed after it is returned to a
			// caller.
			this.target = target;
		}

		/**
		 * @return the begin
		 */
		public String getBegin() {
			return begin;
		}

		/**
		 * @param begin
		 *            the begin to set
		 */
		public void setBegin(String begin) {
			this.begin = begin;
		}

		/**
		 * @return the end
		 */
		public String getEnd() {
			return end;
		}

		/**
		 * @param end
		 *            the end to set
		 */
		public void setEnd(String end) {
			this.end = end;
		}

		/**
		 * @return the count
		 */
		public String getCount() {
			// The count is returned as text. Callers must parse it and cope with null or
			// non-numeric values.
			return count;
		}

		/**
		 * @param count
		 *            the count to set
		 */
		public void setCount(String count) {
			this.count = count;
		}
	}

	/**
	 * 同事圈提醒 接口
	 * 
	 */
	interface RyCoworkerRemind {
		/**
		 * 获取The time stamp.
		 * 
		 */
		Date getStamp();

		/**
		 * 获取动态标志符
		 * 
		 * @return 动态标志符 The source id of the remind.
		 */
		String getDynamicId();

		/**
		 * 获取提醒类型
		 * 
		 * @return 提醒类型
		 */
		String getType();

		/**
		 * 获取 Jid.
		 * 
		 */
		String getFrom();

		/**
		 * @return 评论或点赞列表id The comment id of the remind.
		 */
		String getComId();
	}
}
