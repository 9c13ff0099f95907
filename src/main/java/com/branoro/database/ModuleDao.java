/*
 * Reads, counts, updates and deletes ModuleInfo rows through ORMLite query, update and delete
 * builders on the Dao that getDao fetches from DatabaseHelper. Apart from deleteAll and
 * queryForIdentifierNoUser, every method keeps to rows whose user_id equals
 * getApplication().getUid(), so several users' modules share one table. On top of that, the
 * methods combine filters on category_id, identifier, hidden, installed, updatable, favorited and
 * the auto flags. Ordered lists sort on sortingWeight, favTime or favSortNum. The Singleton scope
 * gives every caller one shared instance.
 */
package com.branoro.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableUtils;
import com.branoro.common.log.FxLog;
import com.branoro.model.ModuleInfo;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class ModuleDao extends BaseDao<ModuleInfo, Integer> {

    @Override
    public Dao<ModuleInfo, Integer> getDao() throws SQLException {
        // The Dao is looked up again on every call, because each method below calls getDao afresh
        // instead of keeping a reference.
        return DatabaseHelper.getHelper(context).getModuleDao();
    }

    /**
     * 统计当前用户同Identifier应用的数量
     *
     * @throws java.sql.SQLException
     */
    public long count(String mId) throws SQLException {
        // Counts instead of loading rows, and insert relies on this to skip identifiers the
        // current uid already holds.
        QueryBuilder<ModuleInfo, Integer> builder = getDao().queryBuilder();
        builder.where().eq("user_id", getApplication().getUid())
                .and().eq("identifier", mId);
        return builder.countOf();
    }

    public long countByCategory(String category) throws SQLException {
        QueryBuilder<ModuleInfo, Integer> builder = getDao().queryBuilder();
        // Hidden rows are left out, so the result equals the size of queryForCategory for the same
        // category.
        builder.where().eq("user_id", getApplication().getUid())
                .and().eq("category_id", category).and().eq("hidden", false);
        return builder.countOf();
    }

    /**
     * 清空数据库
     *
     * @throws java.sql.SQLException
     */
    public void deleteAll() throws SQLException {
        // Unlike the other deletes, clearTable empties the whole ModuleInfo table with no user_id
        // filter, so the rows of every uid are removed.
        TableUtils.clearTable(getDao().getConnectionSource(), ModuleInfo.class);
    }

    /**
     * 删除指定数据(一一对应的情况)
     *
     * @throws java.sql.SQLException
     */
    public void deleteForIdentifier(String mId) throws SQLException {
        DeleteBuilder<ModuleInfo, Integer> builder = getDao().deleteBuilder();
        // Removes every matching row of the current uid, not only one, if the identifier was
        // stored more than once.
        builder.where().eq("user_id", getApplication().getUid())
                .and().eq("identifier", mId);
        builder.delete();
    }

    /**
     * 获取所有应用
     *
     * @throws java.sql.SQLException
     */
    public List<ModuleInfo> queryForAll() throws SQLException {
        QueryBuilder<ModuleInfo, Integer> builder = getDao().queryBuilder();
        // Hidden and uninstalled rows are included, while queryForAllShow applies the same filter
        // and drops the hidden ones.
        builder.where().eq("user_id", getApplication().getUid());
        return builder.query();
    }

    /**
     * 获取所有非隐藏应用
     *
     * @throws java.sql.SQLException
     */
    public List<ModuleInfo> queryForAllShow() throws SQLException {
        QueryBuilder<ModuleInfo, Integer> builder = getDao().queryBuilder();
        builder.where().eq("user_id", getApplication().getUid())
                .and().eq("hidden", false);
        return builder.query();
    }

    /**
     * 删除module_id重复的应用
     *
     * @throws java.sql.SQLException
     */
    public void deleteSame() throws SQLException {
        QueryBuilder<ModuleInfo, Integer> builder = getDao().queryBuilder();
        builder.where().eq("user_id", getApplication().getUid());
        // GROUP BY module_id with HAVING count(module_id)>1 returns one row for each module_id
        // that the current uid holds more than once.
        builder.groupBy("module_id").having("count(module_id)>1");
        List<ModuleInfo> list = builder.query();
        // Each pass deletes the row returned for each duplicated group and then queries again. For
        // a module_id stored three times, the loop ends only when that group no longer comes back,
        // which leaves at most one row for it.
        while (!list.isEmpty()) {
            for (ModuleInfo module : list) {
                getDao().delete(module);
            }
            list = builder.query();
        }
    }

    public List<ModuleInfo> queryForSearch(String param) throws SQLException {
        QueryBuilder<ModuleInfo, Integer> builder = getDao().queryBuilder();
        // The param is wrapped in % on both sides, so "ma" matches a name such as "Email". Any %
        // or _ inside param also acts as a LIKE wildcard, and hidden rows never match.
        builder.where().eq("user_id", getApplication().getUid())
                .and().like("name", "%" + param + "%").and().eq("hidden", false) ;
        return builder.query();
    }

    /**
     * 通过一一对应信息获取详情
     *
     * @throws java.sql.SQLException
     */
    public ModuleInfo queryForIdentifier(String identifier) throws SQLException {
        QueryBuilder<ModuleInfo, Integer> builder = getDao().queryBuilder();
        builder.where().eq("user_id", getApplication().getUid())
                .and().eq("identifier", identifier);
        // queryForFirst gives null when the current uid has no row with this identifier, and
        // otherwise whichever matching row the database yields first.
        return builder.queryForFirst();
    }

    public long countForIdentifier(String identifier) throws SQLException {
        QueryBuilder<ModuleInfo, Integer> builder = getDao().queryBuilder();
        // Same filter as count, so either method can serve as an existence check for an
        // identifier.
        builder.where().eq("user_id", getApplication().getUid())
                .and().eq("identifier", identifier);
        return builder.countOf();
    }

    /**
     * 获取主页列表内容
     */
    public List<ModuleInfo> queryForMain(String category) throws SQLException {
        QueryBuilder<ModuleInfo, Integer> builder = getDao().queryBuilder();
        // All three conditions must hold at once, so unlike queryForCategory, rows in the category
        // that are not installed are left out.
        builder.where().eq("user_id", getApplication().getUid())
                .and().eq("category_id", category)
                .and().eq("installed", true)
                .and().eq("hidden", false);
        return builder.query();
    }

    public List<ModuleInfo> queryForCategory(String category) throws SQLException {
        QueryBuilder<ModuleInfo, Integer> builder = getDao().queryBuilder();
        builder.where().eq("user_id", getApplication().getUid())
                .and().eq("category_id", category)
                .and().eq("hidden", false);
        return builder.query();
    }

    /**
     * 获取未安装应用
     */
    public List<ModuleInfo> queryForUnstall(String category) throws SQLException {
        QueryBuilder<ModuleInfo, Integer> builder = getDao().queryBuilder();
        // No hidden filter is applied here, so hidden uninstalled rows are returned too.
        // queryForInstall is the same query with installed true.
        builder.where().eq("user_id", getApplication().getUid())
                .and().eq("category_id", category)
                .and().eq("installed", false);
        return builder.query();
    }

    /**
     * 获取已安装应用
     *
     * @throws java.sql.SQLException
     */
    public List<ModuleInfo> queryForInstall(String category) throws SQLException {
        QueryBuilder<ModuleInfo, Integer> builder = getDao().queryBuilder();
        builder.where().eq("user_id", getApplication().getUid())
                .and().eq("category_id", category)
                .and().eq("installed", true);
        return builder.query();
    }

    /**
     * 获取可更新应用
     *
     * @throws java.sql.SQLException
     */
    public List<ModuleInfo> queryForUpdateable() throws SQLException {
        QueryBuilder<ModuleInfo, Integer> builder = getDao().queryBuilder();
        // A row is returned only when it is updatable, installed and not hidden, and the overload
        // below adds a category_id filter to the same conditions.
        builder.where().eq("user_id", getApplication().getUid())
                .and().eq("updatable", true).and().eq("installed", true)
                .and().eq("hidden", false);
        return builder.query();
    }

    public List<ModuleInfo> queryForUpdateable(String category) throws SQLException {
        QueryBuilder<ModuleInfo, Integer> builder = getDao().queryBuilder();
        builder.where().eq("user_id", getApplication().getUid())
                .and().eq("category_id", category)
                .and().eq("updatable", true).and().eq("installed", true)
                .and().eq("hidden", false);
        return builder.query();
    }

    /**
     * 可升级常用应用
     */
    public List<ModuleInfo> queryForFavUpdateable() throws SQLException {
        QueryBuilder<ModuleInfo, Integer> builder = getDao().queryBuilder();
        // Same conditions as queryForUpdateable with favorited true added.
        builder.where().eq("user_id", getApplication().getUid())
                .and().eq("updatable", true).and().eq("installed", true)
                .and().eq("favorited", true)
                .and().eq("hidden", false);
        return builder.query();
    }

    /**
     * 获取常用列表
     *
     * @throws java.sql.SQLException
     */
    public List<ModuleInfo> queryForFavorited() throws SQLException {
        QueryBuilder<ModuleInfo, Integer> builder = getDao().queryBuilder();
        builder.where().eq("user_id", getApplication().getUid())
                .and().eq("favorited", true).and().eq("hidden", false);
        // Passing false sorts favTime descending, so the row with the largest favTime comes first.
        builder.orderBy("favTime", false);
        return builder.query();
    }

    public void clearSort() throws SQLException {
        UpdateBuilder<ModuleInfo,Integer> builder = getDao().updateBuilder();

        // Sets favSortNum to 0 on every row of the current uid. queryForFavoritedBySort then finds
        // all favSortNum values equal, and its order falls back to sortingWeight descending.
        builder.updateColumnValue("favSortNum", 0);
        builder.where().eq("user_id", getApplication().getUid());
        builder.update();
    }

    /**
     * 获取常用列表,并按用户自定义排序
     *
     * @throws java.sql.SQLException
     */
    public List<ModuleInfo> queryForFavoritedBySort() throws SQLException {
        QueryBuilder<ModuleInfo, Integer> builder = getDao().queryBuilder();

        // where.and joins its three clauses into one AND: displayType is 1 or 2, user_id is the
        // current uid, and hidden is false. The filter uses displayType, not the favorited column.
        Where<ModuleInfo, Integer> where = builder.where();
        where.and(
                where.or(
                        where.eq("displayType", 1),
                        where.eq("displayType", 2)
                ),
                where.eq("user_id", getApplication().getUid()),
                where.eq("hidden", false)
        );
        // favSortNum ascending is the primary order, and sortingWeight descending only breaks
        // ties. For example, two rows at favSortNum 0 come out with the higher sortingWeight
        // first.
        builder.orderBy("favSortNum", true);

        builder.orderBy("sortingWeight", false); // 默认排序
        // prepare() builds the statement here only so its SQL can be logged, and query() below
        // prepares it again.
        FxLog.d("queryForFavoritedBySort sql=" + builder.prepare().getStatement());
        return builder.query();
    }

    public List<ModuleInfo> queryForFavoritedBySort2() throws SQLException {
        QueryBuilder<ModuleInfo, Integer> builder = getDao().queryBuilder();

        // Same ordering as queryForFavoritedBySort but without the displayType clause, so every
        // non-hidden row of the current uid is returned. The log line reuses the other method's
        // name.
        Where<ModuleInfo, Integer> where = builder.where();
        where.and(
                where.eq("user_id", getApplication().getUid()),
                where.eq("hidden", false)
        );
        builder.orderBy("favSortNum", true);

        builder.orderBy("sortingWeight", false); // 默认排序
        FxLog.d("queryForFavoritedBySort sql=" + builder.prepare().getStatement());
        return builder.query();
    }

    /**
     * 获取自动下载列表
     *
     * @throws java.sql.SQLException
     */
    public List<ModuleInfo> queryForAutoDownload() throws SQLException {
        QueryBuilder<ModuleInfo, Integer> builder = getDao().queryBuilder();
        // Returns rows flagged autoDownload that are not yet installed, and hidden is not checked.
        builder.where().eq("user_id", getApplication().getUid())
                .and().eq("autoDownload", true).and().eq("installed", false);
        return builder.query();
    }


    /**
     * 获取自动更新列表
     *
     * @throws java.sql.SQLException
     */
    public List<ModuleInfo> queryForAutoUpdate() throws SQLException {
        QueryBuilder<ModuleInfo, Integer> builder = getDao().queryBuilder();
        // Requires autoUpdate and updatable but, unlike queryForUpdateable, checks neither
        // installed nor hidden.
        builder.where().eq("user_id", getApplication().getUid())
                .and().eq("autoUpdate", true).and().eq("updatable", true);
        return builder.query();
    }

    /**
     * 获取自动收藏列表
     *
     * @throws java.sql.SQLException
     */
    public List<ModuleInfo> queryForAutoFav() throws SQLException {
        QueryBuilder<ModuleInfo, Integer> builder = getDao().queryBuilder();
        // favorited false keeps rows that are already favorited out, so only rows still to be
        // favorited come back.
        builder.where().eq("user_id", getApplication().getUid())
                .and().eq("autoFav", true).and().eq("favorited", false)
                .and().eq("hidden", false);
        return builder.query();
    }

    /**
     * 获取自动显示列表
     *
     * @throws java.sql.SQLException
     */
    public List<ModuleInfo> queryForAutoShow() throws SQLException {
        QueryBuilder<ModuleInfo, Integer> builder = getDao().queryBuilder();
        // The overload taking asc applies the same filter and adds a sortingWeight order.
        builder.where().eq("user_id", getApplication().getUid())
                .and().eq("isAutoShow", true).and().eq("hidden", false);
        return builder.query();
    }

    public void update(int mId, HashMap<String, Object> params) throws SQLException {
        // Does nothing when mId is not positive or params is empty. params must not be null,
        // because isEmpty is called on it.
        if (mId > 0 && !params.isEmpty()) {
            UpdateBuilder<ModuleInfo, Integer> builder = getDao().updateBuilder();
            if (!params.isEmpty()) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    // Each key is used as a column name and its value is written as given. For
                    // example, {"installed": true, "updatable": false} sets both columns on the
                    // row whose module_id is mId for the current uid.
                    builder.updateColumnValue(String.valueOf(entry.getKey()), entry.getValue());
                }
            }
            builder.where().eq("user_id", getApplication().getUid())
                    .and().eq("module_id", mId);
            builder.update();
        }
    }

    public void insert(ModuleInfo module) throws SQLException {
        //不存在则插入数据库
        if (this.count(module.getIdentifier()) <= 0) {
            // The identifier count above stops a second row with the same identifier being added
            // for this uid. createIfNotExists then also skips a module whose id is already in the
            // table.
            getDao().createIfNotExists(module);
        }
    }

    public List<ModuleInfo> queryByGroupId(String groupId) throws SQLException {
        QueryBuilder<ModuleInfo, Integer> builder = getDao().queryBuilder();
        builder.where().eq("user_id", getApplication().getUid())
                .and().like("groupId", groupId);
        return builder.query();
    }

    public ModuleInfo queryByServiceNo(String serviceNo) throws SQLException {
        QueryBuilder<ModuleInfo, Integer> builder = getDao().queryBuilder();
        builder.where().eq("user_id", getApplication().getUid())
                .and().like("serviceNo", serviceNo);
        // Returns null when no row of the current uid matches serviceNo.
        return builder.queryForFirst();
    }

    public Set<String> queryForServiceNo() throws SQLException {
        QueryBuilder<ModuleInfo, Integer> builder = getDao().queryBuilder();
        // Only serviceNo is selected, so each raw String[] row holds that value at index 0.
        builder.selectColumns("serviceNo");
        builder.where().eq("user_id", getApplication().getUid());
        GenericRawResults<String[]> results = builder.queryRaw();
        List<String[]> list = results.getResults();
        // The HashSet drops repeated serviceNo values, so the set can be smaller than the number
        // of rows.
        Set<String> serviceSet = new HashSet<>();
        for (String[] array : list) {
            if (array != null) {
                serviceSet.add(array[0]);
            }
        }
        return serviceSet;
    }

    public List<ModuleInfo> queryByCategory(String category) throws SQLException {
        QueryBuilder<ModuleInfo, Integer> builder = getDao().queryBuilder();
        builder.where().eq("user_id", getApplication().getUid())
                .and().eq("category_id", category);
        return builder.query();
    }

    public List<ModuleInfo> queryByCategory(String category, boolean asc, boolean isHidden) throws SQLException {
        QueryBuilder<ModuleInfo, Integer> builder = getDao().queryBuilder();
        // isHidden selects hidden or shown rows exactly, and asc chooses the direction of the
        // sortingWeight order.
        builder.where().eq("user_id", getApplication().getUid())
                .and().eq("category_id", category)
                .and().eq("hidden", isHidden);
        builder.orderBy("sortingWeight", asc);
        return builder.query();
    }

    public List<ModuleInfo> queryForWallet(String category) throws SQLException {
        QueryBuilder<ModuleInfo, Integer> builder = getDao().queryBuilder();
        // Leaves out rows with a null identifier and the row whose identifier is
        // "com.branoro.wallet", ordering the rest by sortingWeight descending.
        builder.where().eq("user_id", getApplication().getUid())
                .and().eq("category_id", category).and().isNotNull("identifier").and().ne("identifier", "com.branoro.wallet");
        builder.orderBy("sortingWeight", false);
        return builder.query();
    }

    public List<ModuleInfo> queryByCategory(String category, boolean asc) throws SQLException {
        QueryBuilder<ModuleInfo, Integer> builder = getDao().queryBuilder();
        builder.where().eq("user_id", getApplication().getUid())
                .and().eq("category_id", category);
        // Same as the two-argument overload before it, but hidden and shown rows are both
        // returned.
        builder.orderBy("sortingWeight", asc);
        return builder.query();
    }

    public List<ModuleInfo> query(boolean asc) throws SQLException {
        QueryBuilder<ModuleInfo, Integer> builder = getDao().queryBuilder();
        builder.where().eq("user_id", getApplication().getUid());
        // Every row of the current uid, in sortingWeight order.
        builder.orderBy("sortingWeight", asc);
        return builder.query();
    }

    public List<ModuleInfo> queryForAutoShow(boolean asc) throws SQLException {
        QueryBuilder<ModuleInfo, Integer> builder = getDao().queryBuilder();
        builder.where().eq("user_id", getApplication().getUid())
                .and().eq("isAutoShow", true).and().eq("hidden", false);
        builder.orderBy("sortingWeight", asc);
        return builder.query();
    }

    public ModuleInfo queryForIdentifierNoUser(String identifier) throws SQLException {
        QueryBuilder<ModuleInfo, Integer> builder = getDao().queryBuilder();
        // No user_id filter: this returns the first row with this identifier from any uid, or null
        // if none exists.
        builder.where().eq("identifier", identifier);
        return builder.queryForFirst();
    }
}
