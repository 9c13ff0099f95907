/*
 * Stores and queries LessonInfo rows per user: queryAll, query, save and clear filter on the uid
 * from getApplication(), while queryAllNoUser and delete do not. Every call reaches the table
 * through OutDatabaseHelper.getLessonDao().
 */
package com.veldevia.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.branoro.database.BaseDao;
import com.veldevia.model.LessonInfo;

import java.sql.SQLException;
import java.util.List;

import org.androidannotations.annotations.EBean;

@Deprecated
@EBean(scope = EBean.Scope.Singleton)
public class LessonDao extends BaseDao<LessonInfo,Integer> {

	public LessonDao() {}
	
	@Override
	public Dao<LessonInfo, Integer> getDao() throws SQLException {
		// Null if the helper could not create the Dao, which makes the callers here throw
		// NullPointerException.
		return OutDatabaseHelper.getHelper(context).getLessonDao();
	}
	
	public List<LessonInfo> queryAllNoUser() throws SQLException {
		QueryBuilder<LessonInfo, Integer> qb = getDao()
				.queryBuilder();
		return qb.query();
	}

	@Override
	public List<LessonInfo> queryAll() throws SQLException {
		QueryBuilder<LessonInfo, Integer> qb = getDao()
				.queryBuilder();
		qb.where().eq("uid",
				getApplication().getUid());
		return qb.query();
	}
    
	public LessonInfo query(String lessonID) throws SQLException {
    	QueryBuilder<LessonInfo, Integer> qb = getDao()
				.queryBuilder();
		qb.where().eq("uid", getApplication().getUid())
		.and().eq("lesson_id", lessonID);
		// Null when this uid has no lesson with that lesson_id.
		return qb.queryForFirst();
    }
	
	public void save(LessonInfo item) throws SQLException {
		if (item != null) {
			// The uid is set before create so queryAll and clear can find the row later.
			item.setUid(getApplication().getUid());
			getDao().create(item);
		}
	}
	
	public void clear() throws SQLException {
		DeleteBuilder<LessonInfo, Integer> db = getDao()
				.deleteBuilder();
		db.where().eq("uid", getApplication().getUid());
		db.delete();
	}

	public void delete(LessonInfo lesson) throws SQLException {
		DeleteBuilder<LessonInfo, Integer> db = getDao()
				.deleteBuilder();
		// Matches lesson_id in every user's rows, not just the current uid.
		db.where().eq("lesson_id", lesson.getLessonId());
		db.delete();
	}

}
