/*
 * Holds the settings used to open the SQLite database: an Android context, which must be set, a
 * name defaulting to bmobPro.db, and a version that stays 1 because it has no setter.
 */
package db;

import android.content.Context;

/**
 * 数据库配置项
 * 
 *               1.setDbName -> 数据库名称(默认:bmobPro.db)
 *               2.setContext -> android 上下文（必填项）
 * 
 */
public final class DbConfig {

    private Context     mContext      = null;

    private String      dbName        = "bmobPro.db";

    private int         dbVersion     = 1;

    public final Context getContext() {
        return mContext;
    }

    public final void setContext(Context mContext) {
        this.mContext = mContext;
    }

    public final String getDbName() {
        return dbName;
    }

    public final void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public final int getDbVersion() {
        return dbVersion;
    }
}
