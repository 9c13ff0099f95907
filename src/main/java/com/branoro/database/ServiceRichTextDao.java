/*
 * Fetches the rich-text parts of one service message by joining ServiceRichTextInfo to
 * ServiceMessageInfo. The injected messageDao builds the message side of the join.
 */
package com.branoro.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.branoro.model.ServiceMessageInfo;
import com.branoro.model.ServiceRichTextInfo;

import java.sql.SQLException;
import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class ServiceRichTextDao extends BaseDao<ServiceRichTextInfo, Integer> {

    @Override
    public Dao<ServiceRichTextInfo, Integer> getDao() throws SQLException {
        return ConnectDatabaseHelper.getHelper(context).getServiceRichTextDao();
    }


    @Bean
    ServiceMessageDao messageDao;

    /**
     * 查询某条消息的富文本内容，按index升序
     *
     * @throws java.sql.SQLException
     */
    public List<ServiceRichTextInfo> queryForMessageId(int messageId) throws SQLException {
        QueryBuilder<ServiceRichTextInfo, Integer> richBuilder = getDao().queryBuilder();
        // The message query carries only the message_id filter. join merges it into the rich-text
        // query, which ORMLite links through the foreign field between the two entities.
        QueryBuilder<ServiceMessageInfo, Integer> messageBuilder = messageDao.getDao().queryBuilder();
        messageBuilder.where().eq("message_id",messageId);
        richBuilder.join(messageBuilder);
        // Parts come back in ascending index order, so indices stored as 2, 0, 1 are returned as
        // 0, 1, 2.
        richBuilder.orderBy("index", true);
        return richBuilder.query();
    }

}
