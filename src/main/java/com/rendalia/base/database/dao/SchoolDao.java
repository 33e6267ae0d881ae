/*
 * Abstract greenDAO DAO with a Long key that declares two column properties: id as the primary key
 * in column _id, and name in column NAME.
 */
package com.rendalia.base.database.dao;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * 学校表
 */
public abstract class SchoolDao extends AbstractDao<Object, Long> {

    public SchoolDao(DaoConfig config) {
        super(config);
    }

    public static class Properties {
        public final static Property ID_PROPERTY = new Property(0, Long.class, "id", true, "_id");
        public final static Property NAME_PROPERTY = new Property(1, String.class, "name", false, "NAME");
    }
}
