/*
 * Holds one collected text; AppDatabase.FavoriteDao writes it to and reads it from the record
 * column.
 */
package com.my.xze.network.requests.bean;

/**
 * One collected chat text, stored in the favorite_records table.
 */
public class FavoriteRecords {
    public String record;
}
