package us.evveno.android.lib;

import androidx.lifecycle.LiveData;

import app.entries.FunctionEntity;

import java.util.List;

/**
 * Access to the functions table. getFormulas, getById and getActive return LiveData instead of plain
 * values.
 */
public interface FunctionDao
{
    int deleteById(long id);

    int update(FunctionEntity entity);

    FunctionEntity getByName(String name);

    List getAll();

    long insert(FunctionEntity entity);

    LiveData getFormulas();

    LiveData getById(long id);

    LiveData getActive();

    void updateStatus(LibraryDatabase.RowIdentity rowId);
}
