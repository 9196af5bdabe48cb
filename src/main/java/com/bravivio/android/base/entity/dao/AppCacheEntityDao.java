/*
 * Maps AppCacheEntity objects to rows of the APP_CACHE_ENTITY SQLite table for greenDAO. Static
 * methods create or drop the table and its two indexes. bindValues writes an entity's fields into
 * an insert or update statement, and readKey and the readEntity methods turn cursor rows back into
 * entities. Column order is shared by the Properties ordinals, the CREATE TABLE statement, the
 * 1-based bind positions and the 0-based cursor offsets, so adding or moving a column means
 * changing all four together. After an insert, the row id is written back into the entity's
 * cacheId.
 */
package com.bravivio.android.base.entity.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "APP_CACHE_ENTITY".
*/
public class AppCacheEntityDao extends AbstractDao<AppCacheEntity, Long> {

    public static final String TABLENAME = "APP_CACHE_ENTITY";

    /**
     * Properties of entity AppCacheEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The true flag marks _id as the primary key, and each ordinal from 0 to 5 must match that
         * column's position in createTable and in readEntity.
         */
        public final static Property CacheId = new Property(0, long.class, "cacheId", true, "_id");
        public final static Property CacheTag = new Property(1, String.class, "cacheTag", false, "CACHE_TAG");
        public final static Property CacheKey = new Property(2, String.class, "cacheKey", false, "CACHE_KEY");
        public final static Property CacheContent = new Property(3, String.class, "cacheContent", false, "CACHE_CONTENT");
        public final static Property Validate = new Property(4, long.class, "validate", false, "VALIDATE");
        public final static Property Time = new Property(5, long.class, "time", false, "TIME");
    }


    public AppCacheEntityDao(DaoConfig config) {
        super(config);
    }
    
    public AppCacheEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The same prefix goes on both CREATE INDEX statements, so calling with true on an
        // existing schema skips the indexes as well instead of failing on them.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"APP_CACHE_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: cacheId
                "\"CACHE_TAG\" TEXT," + // 1: cacheTag
                "\"CACHE_KEY\" TEXT," + // 2: cacheKey
                "\"CACHE_CONTENT\" TEXT," + // 3: cacheContent
                "\"VALIDATE\" INTEGER NOT NULL ," + // 4: validate
                "\"TIME\" INTEGER NOT NULL );"); // 5: time
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_APP_CACHE_ENTITY_CACHE_TAG ON \"APP_CACHE_ENTITY\"" +
                " (\"CACHE_TAG\" ASC);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_APP_CACHE_ENTITY_CACHE_KEY ON \"APP_CACHE_ENTITY\"" +
                " (\"CACHE_KEY\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // SQLite drops the two indexes together with the table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"APP_CACHE_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, AppCacheEntity entity) {
        // Clearing first matters because a null string is not bound at all; without it a reused
        // statement would keep the previous entity's value instead of NULL.
        stmt.clearBindings();
 
        // The primitive id is always bound, so an insert stores the entity's own cacheId, 0
        // included, as _id.
        stmt.bindLong(1, entity.getCacheId());
 
        String cacheTag = entity.getCacheTag();
        if (cacheTag != null) {
            stmt.bindString(2, cacheTag);
        }
 
        String cacheKey = entity.getCacheKey();
        if (cacheKey != null) {
            stmt.bindString(3, cacheKey);
        }
 
        String cacheContent = entity.getCacheContent();
        if (cacheContent != null) {
            stmt.bindString(4, cacheContent);
        }
        stmt.bindLong(5, entity.getValidate());
        stmt.bindLong(6, entity.getTime());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, AppCacheEntity entity) {
        // Same bindings as the DatabaseStatement overload above, so the two must change together.
        stmt.clearBindings();
 
        stmt.bindLong(1, entity.getCacheId());
 
        String cacheTag = entity.getCacheTag();
        if (cacheTag != null) {
            stmt.bindString(2, cacheTag);
        }
 
        String cacheKey = entity.getCacheKey();
        if (cacheKey != null) {
            stmt.bindString(3, cacheKey);
        }
 
        String cacheContent = entity.getCacheContent();
        if (cacheContent != null) {
            stmt.bindString(4, cacheContent);
        }
        stmt.bindLong(5, entity.getValidate());
        stmt.bindLong(6, entity.getTime());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // _id is the first column, so it is read at the row's starting offset.
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public AppCacheEntity readEntity(Cursor cursor, int offset) {
        // Offsets are relative to where this entity's columns begin in the cursor; nullable text
        // columns become null, while the NOT NULL integer columns are read directly.
        AppCacheEntity entity = new AppCacheEntity( //
            cursor.getLong(offset + 0), // cacheId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // cacheTag
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // cacheKey
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // cacheContent
            cursor.getLong(offset + 4), // validate
            cursor.getLong(offset + 5) // time
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, AppCacheEntity entity, int offset) {
        // Refills an existing entity in place, using the same column mapping as the constructor
        // path above.
        entity.setCacheId(cursor.getLong(offset + 0));
        entity.setCacheTag(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCacheKey(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCacheContent(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setValidate(cursor.getLong(offset + 4));
        entity.setTime(cursor.getLong(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(AppCacheEntity entity, long rowId) {
        // Stores the SQLite rowid, which for an INTEGER PRIMARY KEY column is the _id value, so
        // the entity matches its row.
        entity.setCacheId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(AppCacheEntity entity) {
        if(entity != null) {
            return entity.getCacheId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(AppCacheEntity entity) {
        // Always throws, since the key is a primitive long that has no unset state to test.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
