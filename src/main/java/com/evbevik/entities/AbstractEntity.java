package com.evbevik.entities;

import android.content.ContentValues;

import java.io.Serializable;

/**
 * Base of every stored row: the uuid that identifies it, and its columns for the provider.
 */
public abstract class AbstractEntity implements Serializable {

    protected String uuid;

    public String getUuid() {
        return this.uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * The columns to insert or update for this row; each subclass lists its own.
     */
    public abstract ContentValues getContentValues();
}
