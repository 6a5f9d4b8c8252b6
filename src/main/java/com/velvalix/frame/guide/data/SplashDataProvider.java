/*
 * Lazily created singleton DataSource for the splash requests. Every override ignores the
 * RequestSpec it gets: getIndexColumns returns an empty array and the rest return null, so it
 * supplies no table, where clause, ordering, defaults, entity or cursor parsing.
 */
package com.velvalix.frame.guide.data;

import android.database.Cursor;

import com.velvalix.frame.netutil.source.DataSource;
import com.velvalix.frame.netutil.source.RequestSpec;
import com.velvalix.frame.common.db.LocalDatabase;

import java.util.Map;

public class SplashDataProvider extends DataSource {
    
    private static SplashDataProvider instance;

    /**
     * Creates the instance only while the static field is still null, checking again inside the
     * class lock so two threads racing here end up sharing one provider.
     */
    public static SplashDataProvider getInstance(){
        if(instance == null){
            synchronized (SplashDataProvider.class){
                if (instance == null) {
                    instance = new SplashDataProvider();
                }
            }
        }
        return instance;
    }

    @Override
    public String[] getIndexColumns(RequestSpec spec) {
        // Zero-length array rather than null, unlike every other override here.
        return new String[0];
    }

    @Override
    public <T> T parseCursor(RequestSpec spec, Cursor cursor) {
        return null;
    }

    @Override
    public LocalDatabase createEntity(RequestSpec spec) {
        return null;
    }

    @Override
    public String getTableName(RequestSpec spec) {
        return null;
    }

    @Override
    public String getWhereClause(RequestSpec spec) {
        return null;
    }

    @Override
    public Map<String, String> getDefaultValues(RequestSpec spec) {
        return null;
    }

    @Override
    public String getOrderBy(RequestSpec spec) {
        return null;
    }

}
