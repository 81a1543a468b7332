package us.evveno.android.lib;

import androidx.lifecycle.LiveData;

import java.util.List;

import app.entries.ConstantEntity;
import app.entries.FunctionListItem;

/**
 * Access to the constants table. The LiveData methods re-query on table changes; the rest block
 * the calling thread.
 */
public interface ConstantDao {

    LiveData<List<ConstantEntity>> getActive();

    LiveData<List<FunctionListItem>> getFormulas();

    List<ConstantEntity> getAll();

    LiveData<ConstantEntity> getById(long id);

    ConstantEntity findByName(String name, String subscript);

    long insert(ConstantEntity item);

    int update(ConstantEntity item);

    void updateStatus(LibraryDatabase.RowIdentity row);

    int deleteById(long id);

}
