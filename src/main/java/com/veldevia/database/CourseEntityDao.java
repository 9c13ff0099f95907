/*
 * Accesses CourseEntityInfo rows keyed by fileID; unlike CourseDao, its non-deprecated lookup,
 * delete and clear ignore the uid. The deprecated queries join against the LessonInfo table
 * instead, whose where clause keeps only the current uid, so an entity comes back only when it is
 * linked to a lesson owned by that uid.
 */
package com.veldevia.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.branoro.database.BaseDao;
import com.veldevia.model.CourseEntityInfo;
import com.veldevia.model.LessonInfo;

import java.sql.SQLException;
import java.util.List;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class CourseEntityDao extends BaseDao<CourseEntityInfo,Integer> {

	public CourseEntityDao() {}
	
	@Override
	public Dao<CourseEntityInfo, Integer> getDao() throws SQLException {
		return OutDatabaseHelper.getHelper(context).getCourseEntityDao();
	}
	
	public List<CourseEntityInfo> queryAllNoUser() throws SQLException {
		QueryBuilder<CourseEntityInfo, Integer> qb = getDao()
				.queryBuilder();
		return qb.query();
	}

	@Deprecated
	public Dao<LessonInfo, Integer> geontLessonDao() throws SQLException {
		return OutDatabaseHelper.getHelper(context).getLessonDao();
	}
	
	public CourseEntityInfo query(String fileID) throws SQLException {
    	QueryBuilder<CourseEntityInfo, Integer> qb = getDao()
				.queryBuilder();
		qb.where().eq("fileID", fileID);
		// Null when no row has this fileID.
		return qb.queryForFirst();
    }
	
	@Override
	@Deprecated
	public List<CourseEntityInfo> queryAll() throws SQLException {
		QueryBuilder<CourseEntityInfo, Integer> qb = getDao().queryBuilder();
		QueryBuilder<LessonInfo, Integer> qbl = geontLessonDao().queryBuilder();
		qbl.where().eq("uid", getApplication().getUid());
		// ORMLite joins on the foreign-field link between the two entity classes and applies the
		// lesson where clause as an extra filter.
		return qb.join(qbl).query();
	}
	@Deprecated
	public List<CourseEntityInfo> queryForDownloading() throws SQLException {
		QueryBuilder<CourseEntityInfo, Integer> qb = getDao().queryBuilder();
		// Selects rows with no status set yet, then narrows them to the current uid through the
		// lesson join.
		qb.where().isNull("status");
		
		QueryBuilder<LessonInfo, Integer> qbl = geontLessonDao().queryBuilder();
		qbl.where().eq("uid", getApplication().getUid());
		return qb.join(qbl).query();
	}

	@Deprecated
	public CourseEntityInfo queryForQueryId(long queryId) throws SQLException {
		QueryBuilder<CourseEntityInfo, Integer> qb = getDao().queryBuilder();
		qb.where().eq("queryId", queryId);
		
		QueryBuilder<LessonInfo, Integer> qbl = geontLessonDao().queryBuilder();
		qbl.where().eq("uid", getApplication().getUid());
		// First match only; null if none.
		return qb.join(qbl).queryForFirst();
	}

    public void delete(CourseEntityInfo courseEntityInfo) throws SQLException {
        DeleteBuilder<CourseEntityInfo, Integer> db = getDao().deleteBuilder();
        // Deletes every row with this fileID, for all users.
        db.where().eq("fileID", courseEntityInfo.getFileID());
        db.delete();
    }

    public void clear() throws SQLException {
        DeleteBuilder<CourseEntityInfo, Integer> db = getDao().deleteBuilder();
        // No where clause, so every row in the table is removed.
        db.delete();
    }
}
