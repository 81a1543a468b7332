/*
 * Declares the storage operations for saved expressions: insert, update, delete by row id, lookup
 * by name and type, and LiveData queries whose results can be observed.
 */
package app.entries;

import androidx.lifecycle.LiveData;

import java.util.List;

public interface CalculatorDao {
    long insertExpression(ExpressionEntity ee);

    List getAllExpressions();

    LiveData getFormulas();

    LiveData getListItemsByType(String type);

    LiveData observeExpressionByName(String name);

    LiveData observeExpressionById(long rowId);

    int updateExpression(ExpressionEntity ee);

    int deleteById(long rowId);

    ExpressionEntity findExpression(String name, String type);
}
