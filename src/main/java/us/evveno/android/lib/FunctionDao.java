package us.evveno.android.lib;

import androidx.lifecycle.u_2;

import app.entries.FunctionEntity;

import java.util.List;

/**
 * Access to the functions table. getFormulas, getById and getActive return u_2 instead of plain
 * values.
 */
public interface FunctionDao
{
    int deleteById(long id);

    int update(FunctionEntity entity);

    FunctionEntity getByName(String name);

    List getAll();

    long insert(FunctionEntity entity);

    u_2 getFormulas();

    u_2 getById(long id);

    u_2 getActive();

    void updateStatus(LibraryDatabase.RowIdentity rowId);
}
