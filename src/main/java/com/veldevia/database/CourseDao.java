/*
 * Reads and writes CourseInfo rows through the shared OutDatabaseHelper, scoping most queries and
 * deletes to the uid from getApplication(). Each method fetches the ORMLite Dao afresh via
 * getDao(), builds a where clause on column names given as strings, and runs it; save stamps the
 * uid so later uid-filtered calls find the row.
 */
package com.veldevia.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.branoro.database.BaseDao;
import com.veldevia.model.CourseInfo;

import java.sql.SQLException;
import java.util.List;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class CourseDao extends BaseDao<CourseInfo,Integer> {

	public CourseDao() {}
	
	@Override
	public Dao<CourseInfo, Integer> getDao() throws SQLException {
		return OutDatabaseHelper.getHelper(context).getCourseDao();
	}
	
	/**
	 * Returns every row regardless of uid, unlike queryAll.
	 */
	public List<CourseInfo> queryAllNoUser() throws SQLException {
		QueryBuilder<CourseInfo, Integer> qb = getDao()
				.queryBuilder();
		return qb.query();
	}

	@Override
	public List<CourseInfo> queryAll() throws SQLException {
		QueryBuilder<CourseInfo, Integer> qb = getDao()
				.queryBuilder();
		qb.where().eq("uid",
				getApplication().getUid());
		// false means descending, so the highest id comes first.
		qb.orderBy("id", false);
		return qb.query();
	}
    
	public CourseInfo query(String courseID) throws SQLException {
    	QueryBuilder<CourseInfo, Integer> qb = getDao()
				.queryBuilder();
		qb.where().eq("uid", getApplication().getUid())
		.and().eq("courseID", courseID);
		// Null when no row matches; if several rows share the courseID, only the first is
		// returned.
		return qb.queryForFirst();
    }
	
	public void save(CourseInfo item) throws SQLException {
		if (item != null) {
			// Overwrites any uid already on the item with the current one.
			item.setUid(getApplication().getUid());
			getDao().create(item);
		}
	}
	
	/**
	 * Removes only the current uid's rows; other users' courses stay.
	 */
	public void clear() throws SQLException {
		DeleteBuilder<CourseInfo, Integer> db = getDao()
				.deleteBuilder();
		db.where().eq("uid", getApplication().getUid());
		db.delete();
	}

	public void delete(CourseInfo course) throws SQLException {
		DeleteBuilder<CourseInfo, Integer> db = getDao()
				.deleteBuilder();
		// Matches courseID within the current uid only.
		db.where().eq("uid", getApplication().getUid())
		.and().eq("courseID", course.getCourseID());
		db.delete();
	}

}
