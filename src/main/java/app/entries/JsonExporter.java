/*
 * Serializes the library database into one indented JSON document holding three arrays: constants,
 * functions and expressions. Each DAO's full list is read in turn, and each row is copied field by
 * field into a new JSONObject. Constants and functions with status 2 are left out, while every
 * expression row is written. Function and expression bodies that start with "{" are parsed and
 * nested as JSON objects after three keys are stripped; any other body is written as a string.
 */
package app.entries;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.evveno.android.lib.LibraryDatabase;

public abstract class JsonExporter {
    /**
     * Throws JSONException if a body starting with "{" is not valid JSON, so the whole export
     * fails rather than skipping that row.
     */
    public static String exportToJson(Context context) throws JSONException {
        LibraryDatabase libDb = LibraryDatabase.getInstance(context);

        JSONArray constantsArray = new JSONArray();
        List<ConstantEntity> constants = libDb.constantDao().getAll();
        for (ConstantEntity entity : constants) {
            if (entity.status == 2) {
                continue;
            }
            JSONObject jo = new JSONObject();
            // org.json removes a key whose value is null, so empty fields simply do not appear in
            // the output.
            jo.put("name", entity.name);
            jo.put("subscript", entity.subscript);
            jo.put("description", entity.description);
            jo.put("expression", entity.expression);
            jo.put("status", entity.status);
            constantsArray.put(jo);
        }

        JSONArray functionsArray = new JSONArray();
        List<FunctionEntity> functions = libDb.functionDao().getAll();
        for (FunctionEntity entity : functions) {
            if (entity.status == 2) {
                continue;
            }
            JSONObject jo = new JSONObject();
            jo.put("name", entity.name);
            jo.put("params", entity.params);
            jo.put("description", entity.description);
            // The null check guards startsWith; a body like {"count":3,"a":1} is nested as
            // {"a":1}, while x^2 stays a plain string.
            if (entity.expression != null && entity.expression.startsWith("{")) {
                JSONObject expressionJo = new JSONObject(entity.expression);
                expressionJo.remove("count");
                expressionJo.remove("selected");
                expressionJo.remove("shifty");
                jo.put("expression", expressionJo);
            } else {
                jo.put("expression", entity.expression);
            }
            jo.put("status", entity.status);
            functionsArray.put(jo);
        }

        JSONArray expressionsArray = new JSONArray();
        List<ExpressionEntity> expressions = libDb.expressionDao().getAllExpressions();
        for (ExpressionEntity entity : expressions) {
            JSONObject jo = new JSONObject();
            jo.put("name", entity.name);
            jo.put("description", entity.description);
            if (entity.expression != null && entity.expression.startsWith("{")) {
                JSONObject expressionJo = new JSONObject(entity.expression);
                expressionJo.remove("count");
                expressionJo.remove("selected");
                expressionJo.remove("shifty");
                jo.put("expression", expressionJo);
            } else {
                jo.put("expression", entity.expression);
            }
            // Expressions carry type instead of status, and no status filter is applied to them.
            jo.put("type", entity.type);
            expressionsArray.put(jo);
        }

        JSONObject jo = new JSONObject();
        jo.put("constants", constantsArray);
        jo.put("functions", functionsArray);
        jo.put("expressions", expressionsArray);

        // Indents each nesting level by two spaces.
        return jo.toString(2);
    }
}
