/*
 * Reads and clears the category table through the Dao that DatabaseHelper holds. It also joins
 * each category with modules fetched from ModuleDao, running one module query per category.
 */
package com.branoro.database;

import com.branoro.model.CategoryInfo;
import com.branoro.model.ModuleInfo;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app catalogue's categories in midea.db.
 */
@EBean(scope = EBean.Scope.Singleton)
public class CategoryDao extends BaseDao<CategoryInfo, String> {

    @Bean
    ModuleDao moduleDao;

    @Override
    public Dao<CategoryInfo, String> getDao() throws SQLException {
        return DatabaseHelper.getHelper(context).getCategoryDao();
    }

    public void deleteAll() throws SQLException {
        // Removes every row but keeps the table itself.
        TableUtils.clearTable(getDao().getConnectionSource(), CategoryInfo.class);
    }

    /**
     * All categories, highest sortingWeight first.
     */
    public List<CategoryInfo> queryAllBySort() throws SQLException {
        // false means descending, so higher weights come first.
        return getDao().queryBuilder().orderBy("sortingWeight", false).query();
    }

    /**
     * The categories, sorted, each with the current user's visible modules; categories without
     * such modules are left out.
     */
    public List<CategoryInfo> queryWithModule() throws SQLException {
        List<CategoryInfo> result = new ArrayList<>();
        for (CategoryInfo category : queryAllBySort()) {
            // The categories from the query are changed in place, so each result carries its own
            // modules.
            List<ModuleInfo> modules = moduleDao.queryByCategory(category.getId(), false, false);
            // A category with an empty module list is dropped even though the table holds it.
            if (!modules.isEmpty()) {
                category.setModules(modules);
                result.add(category);
            }
        }
        return result;
    }
}
