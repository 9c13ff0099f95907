/*
 * Manages LessonItem rows keyed by lesson_item_id. Lookup by id, delete and clear work on the
 * whole table, whereas queryAll, queryForDownloading and queryForQueryId join LessonItem to
 * LessonInfo and keep only items whose linked lesson belongs to the current uid.
 */
package com.veldevia.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.branoro.database.BaseDao;
import com.veldevia.model.LessonInfo;
import com.veldevia.model.LessonItem;

import java.sql.SQLException;
import java.util.List;

import org.androidannotations.annotations.EBean;

@Deprecated
@EBean(scope = EBean.Scope.Singleton)
public class LessonItemDao extends BaseDao<LessonItem,Integer> {

	public LessonItemDao() {}
	
	@Override
	public Dao<LessonItem, Integer> getDao() throws SQLException {
		return OutDatabaseHelper.getHelper(context).getLessonItemDao();
	}
	
	public List<LessonItem> queryAllNoUser() throws SQLException {
		QueryBuilder<LessonItem, Integer> qb = getDao()
				.queryBuilder();
		return qb.query();
	}

	/**
	 * Used here only to build the uid filter for the joins below.
	 */
	public Dao<LessonInfo, Integer> geontLessonDao() throws SQLException {
		return OutDatabaseHelper.getHelper(context).getLessonDao();
	}
	
	public LessonItem query(String lessonItemId) throws SQLException {
    	QueryBuilder<LessonItem, Integer> qb = getDao()
				.queryBuilder();
		qb.where().eq("lesson_item_id", lessonItemId);
		// Null when no item carries this id; the uid is not checked.
		return qb.queryForFirst();
    }
	
	@Override
	public List<LessonItem> queryAll() throws SQLException {
		QueryBuilder<LessonItem, Integer> qb = getDao().queryBuilder();
		QueryBuilder<LessonInfo, Integer> qbl = geontLessonDao().queryBuilder();
		qbl.where().eq("uid", getApplication().getUid());
		// The join adds the lesson table's uid condition, so items with no linked lesson for this
		// uid are left out.
		return qb.join(qbl).query();
	}
	
	public List<LessonItem> queryForDownloading() throws SQLException {
		QueryBuilder<LessonItem, Integer> qb = getDao().queryBuilder();
		// Only items whose status column is null pass.
		qb.where().isNull("status");
		
		QueryBuilder<LessonInfo, Integer> qbl = geontLessonDao().queryBuilder();
		qbl.where().eq("uid", getApplication().getUid());
		return qb.join(qbl).query();
	}

	public LessonItem queryForQueryId(long queryId) throws SQLException {
		QueryBuilder<LessonItem, Integer> qb = getDao().queryBuilder();
		qb.where().eq("queryId", queryId);
		
		QueryBuilder<LessonInfo, Integer> qbl = geontLessonDao().queryBuilder();
		qbl.where().eq("uid", getApplication().getUid());
		// Returns the first joined row with this queryId, or null.
		return qb.join(qbl).queryForFirst();
	}

    public void delete(LessonItem lessonItem) throws SQLException {
        DeleteBuilder<LessonItem, Integer> db = getDao().deleteBuilder();
        // Removes the item for every user, since there is no uid condition.
        db.where().eq("lesson_item_id", lessonItem.getLessonItemId());
        db.delete();
    }

    public void clear() throws SQLException {
        DeleteBuilder<LessonItem, Integer> db = getDao().deleteBuilder();
        // Empties the whole table.
        db.delete();
    }
}
