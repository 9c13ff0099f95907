package com.branoro.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.branoro.model.ServiceMessageInfo;
import com.branoro.model.ServiceSubscribeInfo;

import java.sql.SQLException;
import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * Message queries join to the subscribe table, so the user and serviceId filters live on the
 * subscribe side.
 */
@EBean(scope = EBean.Scope.Singleton)
public class ServiceMessageDao extends BaseDao<ServiceMessageInfo, Integer> {
    @Override
    public Dao<ServiceMessageInfo, Integer> getDao() throws SQLException {
        return ConnectDatabaseHelper.getHelper(context).getServiceMessageDao();
    }


    @Bean
    ServiceSubscribeDao subscribeDao;

    /**
     * 查询服务号的所有消息
     */
    public List<ServiceMessageInfo> queryForSid(String pServiceId) throws SQLException {
        QueryBuilder<ServiceMessageInfo, Integer> messageBuilder = getDao().queryBuilder();
        QueryBuilder<ServiceSubscribeInfo, Integer> subscribeBuilder = subscribeDao.getDao().queryBuilder();
        subscribeBuilder.where().eq("user_id", getApplication().getUid()).and().
                eq("serviceId", pServiceId);
        messageBuilder.orderBy("updateTime", false);
        // The join links messages to subscriptions matching the current uid and pServiceId.
        // Messages without such a subscription are left out.
        messageBuilder.join(subscribeBuilder);
        return messageBuilder.query();
    }

    /**
     * 查询分页消息
     *
     * @param leftCount  左边界，表明从第几条开始
     * @param pageCount  总共查几条数据
     * @throws java.sql.SQLException
     */
    public List<ServiceMessageInfo> queryPageForSid(String pServiceId, int leftCount, int pageCount) throws SQLException {
        QueryBuilder<ServiceMessageInfo, Integer> messageBuilder = getDao().queryBuilder();
        QueryBuilder<ServiceSubscribeInfo, Integer> subscribeBuilder = subscribeDao.getDao().queryBuilder();
        subscribeBuilder.where().eq("user_id", getApplication().getUid()).and().
                eq("serviceId", pServiceId);
        messageBuilder.orderBy("updateTime", false);
        messageBuilder.join(subscribeBuilder);
        // offset skips leftCount rows and limit caps the page at pageCount. For example, leftCount
        // 20 and pageCount 10 returns rows 21–30, newest first.
        messageBuilder.offset(leftCount);
        messageBuilder.limit(pageCount);
        return messageBuilder.query();
    }

    /**
     * 查询服务号的未读消息数
     */
    public long getUnRead(String pServiceId) throws SQLException {
        QueryBuilder<ServiceMessageInfo, Integer> messageBuilder = getDao().queryBuilder();
        QueryBuilder<ServiceSubscribeInfo, Integer> subscribeBuilder = subscribeDao.getDao().queryBuilder();
        // The isRead condition is applied to the subscribe-side query, not to the message query.
        subscribeBuilder.where().eq("user_id", getApplication().getUid()).and().
                eq("serviceId", pServiceId).and().
                eq("isRead", false);
        messageBuilder.orderBy("updateTime", false);
        messageBuilder.join(subscribeBuilder);
        return messageBuilder.countOf();
    }

    /**
     * 删除某个服务号的所有消息
     */
    public void deleteForSid(String pServiceId) throws SQLException {
        QueryBuilder<ServiceMessageInfo, Integer> messageBuilder = getDao().queryBuilder();
        QueryBuilder<ServiceSubscribeInfo, Integer> subscribeBuilder = subscribeDao.getDao().queryBuilder();
        subscribeBuilder.where().eq("user_id", getApplication().getUid()).and().
                eq("serviceId", pServiceId);
        //在内部增加where语句
        messageBuilder.join(subscribeBuilder);

        DeleteBuilder<ServiceMessageInfo, Integer> deleteBuilder = getDao().deleteBuilder();
        // The delete is written as message_id IN (select of the joined query). selectColumns
        // narrows that select to the single message_id column the IN needs.
        deleteBuilder.where().in("message_id", messageBuilder.selectColumns("message_id"));
        deleteBuilder.delete();
    }

}
