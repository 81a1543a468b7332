/*
 * Imports constants, functions and saved expressions from a stream into the library database and
 * shows how many entries were written. importEntries picks the format from the first line: a line
 * starting with "{" means the whole stream is one JSON object with optional "constants",
 * "functions" and "expressions" arrays, otherwise the stream is read as line-based text with "#"
 * folder lines, "def" definitions and "exp<type>" blocks. Every save method looks up an existing
 * row by its key, skips it unless overwrite is set, and then inserts or updates it. importEntries
 * assigns the DAO fields, so it must run before any save method.
 */
package us.evveno.android.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import config.ExpressionParser;

import app.engine.FormatSettings;

import app.entries.CalculatorDao;
import app.entries.ConstantEntity;
import app.entries.ExpressionEntity;
import app.entries.FunctionEntity;

import eval.Assignment;
import eval.Node;
import eval.Variable;

import expr.Expression;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import plot.ExpressionEngine;

import task.StreamTask;

public class LibraryImportTask extends StreamTask {
    private FunctionDao functionDao;
    private ConstantDao constantDao;
    private CalculatorDao expressionDao;
    /**
     * When false, entries whose key already exists are left unchanged and are not counted.
     */
    private boolean overwrite;
    private Dialog progressDialog;
    
    LibraryImportTask(Activity activity, Uri file) {
        super(activity, file);
    }
    
    private boolean saveVariable(Variable var, String value) {
        // A variable with no index is stored with an empty subscript; the description is null and
        // the status is 0.
        return saveConstant(var.getName(),
                var.getIndex() == null ? "" : var.getIndex().format(true),
                value, null, 0);
    }
    
    /**
     * Constants are keyed by name plus subscript; the method returns true only when a row was
     * written.
     */
    private boolean saveConstant(String name, String index, String value, String description, int status) {
        ConstantEntity c = constantDao.findByName(name, index);
        if (c == null) {
            c = new ConstantEntity();
            c.name = name;
            c.subscript = index;
        } else if (!overwrite) {
            return false;
        }
        c.expression = value;
        c.description = description;
        c.status = status;
        // A newly constructed entity still has rowId 0, so it is inserted, while one that was
        // found is updated in place.
        if (c.rowId == 0L) {
            constantDao.insert(c);
        } else {
            constantDao.update(c);
        }
        
        return true;
    }
    
    /**
     * Expressions are keyed by name together with type, so the same name can exist under different
     * types.
     */
    private boolean saveExpression(String name, String description, String value, String type) {
        ExpressionEntity e = expressionDao.findExpression(name, type);
        if (e == null) {
            e = new ExpressionEntity();
            e.name = name;
        } else if (!overwrite) {
            return false;
        }
        e.expression = value;
        e.description = description;
        e.type = type;
        if (e.rowId == 0L) {
            expressionDao.insertExpression(e);
        } else {
            expressionDao.updateExpression(e);
        }
        
        return true;
    }
    
    private boolean saveExpressionLines(String name, String description, List lines, String type) {
        // The block lines are joined with newlines, and a null description is stored as an empty
        // string.
        return saveExpression(name, description == null ? "" : description,
                TextUtils.join("\n", lines), type);
    }
    
    private boolean saveFunction(String name, String params, String expression, String description, int status) {
        // Functions are keyed by name alone, so a definition with different params still counts as
        // the same entry.
        FunctionEntity f = functionDao.getByName(name);
        if (f == null) {
            f = new FunctionEntity();
            f.name = name;
        } else if (!overwrite) {
            return false;
        }
        f.params = params;
        f.expression = expression;
        f.description = description;
        f.status = status;
        if (f.rowId == 0L) {
            functionDao.insert(f);
        } else {
            functionDao.update(f);
        }
        
        return true;
    }
    
    private boolean saveFunctionLines(String name, String params, List lines) {
        return saveFunction(name, params, TextUtils.join("\n", lines), null, 0);
    }
    
    /**
     * "name" and "expression" are required in every entry, and "type" too for expressions; a
     * missing one throws JSONException, which stops the import at that entry. The optional keys
     * fall back to an empty string, null or 0.
     */
    private int importJson(String json) throws JSONException {
        int count = 0;
        JSONObject object = new JSONObject(json);
        
        JSONArray array = object.optJSONArray("constants");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject v = array.getJSONObject(i);
                if (saveConstant(v.getString("name"), v.optString("subscript", ""),
                        v.getString("expression"), v.optString("description", null),
                        v.optInt("status", 0))) {
                    count++;
                }
            }
        }
        
        array = object.optJSONArray("functions");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject f = array.getJSONObject(i);
                if (saveFunction(f.getString("name"), f.optString("params", ""),
                        f.getString("expression"), f.optString("description", null),
                        f.optInt("status", 0))) {
                    count++;
                }
            }
        }
        
        array = object.optJSONArray("expressions");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject e = array.getJSONObject(i);
                String name = e.getString("name");
                String value = e.getString("expression");
                if (saveExpression(name, e.optString("description", null), value, e.getString("type"))) {
                    count++;
                }
            }
        }
        
        return count;
    }
    
    /**
     * Collects trimmed lines up to the first line containing "}", keeping any text before that
     * brace; for "  a = 1" then "b}" it returns ["a = 1", "b"]. A line containing "{" is kept
     * whole and never ends the block, blank lines become empty strings, and end of stream also
     * ends the block.
     */
    private List readBlock(BufferedReader reader) throws IOException {
        String l;
        List lines = new ArrayList();
        
        while ((l = reader.readLine()) != null) {
            l = l.trim();
            if (l.indexOf('{') != -1) {
                lines.add(l);
                
                continue;
            }
            int i = l.indexOf('}');
            if (i != -1) {
                if (i > 0) {
                    l = l.substring(0, i).trim();
                    
                    lines.add(l);
                }
                break;
            } else {
                lines.add(l);
            }
        }
        
        return lines;
    }

    @Override
    public void importStream(InputStream is) {
        String msg = null;
        String message = null;
        try (InputStreamReader reader = new InputStreamReader(is)) {
            final int count = importEntries(activity, new BufferedReader(reader));
            msg = "Imported " + count + " entries";
        } catch (IOException | JSONException e) {
            msg = "Failed " + e.getMessage();
            e.printStackTrace();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        final String m = msg == null ? message : msg;
        activity.runOnUiThread(() -> Toast.makeText(activity, m, Toast.LENGTH_LONG).show());
    }
    
    int importEntries(Context context, BufferedReader reader) throws IOException, JSONException {
        LibraryDatabase db = LibraryDatabase.getInstance(context);
        constantDao = db.constantDao();
        functionDao = db.functionDao();
        expressionDao = db.expressionDao();
        // The first line is read once and then used either as the start of the JSON text or as the
        // first line of the text format.
        String l = reader.readLine();
        if (l != null && l.startsWith("{")) {
            // The JSON lines are concatenated without separators before parsing.
            StringBuilder sb = new StringBuilder();
            while (l != null) {
                sb.append(l);
                l = reader.readLine();
            }
            return importJson(sb.toString());
        }
        ExpressionEngine engine = new ExpressionEngine(new FormatSettings());
        String folder = null;
        int count = 0;
        while (l != null) {
            l = l.trim();
            // Blank lines and lines starting with "##" are ignored; a single "#" line sets the
            // folder, which becomes the description of the next expression block.
            if (l.length() > 0 && !l.startsWith("##")) {
                if (l.startsWith("#")) {
                    folder = l.substring(1).trim();
                } else if (l.startsWith("def ")) {
                    l = l.substring(4).trim();
                    boolean success = false;
                    // "def name(params) {" stores a function and "def name {" stores an expression
                    // of type "e"; the block is read before the name checks, so its body is
                    // consumed even when the definition is rejected.
                    if (l.endsWith("{")) {
                        List lines = readBlock(reader);
                        int i = l.indexOf('(');
                        String name;
                        String params;
                        if (i != -1) {
                            name = l.substring(0, i).trim();
                            int j = l.indexOf(')');
                            // If ")" is missing or comes before "(", the parameter list is empty.
                            if (j > i) {
                                params = l.substring(i + 1, j).trim();
                            } else {
                                params = "";
                            }
                            if (EditTextValidator.isValidName(name, 10, false)
                                    && CommaListValidator.validateList(params)) {
                                success = saveFunctionLines(name, params, lines);
                            }
                        } else {
                            name = l.substring(0, l.length() - 1).trim();
                            if (EditTextValidator.isValidName(name, 30, true)) {
                                success = saveExpressionLines(name, folder, lines, "e");
                            }
                        }
                    } else {
                        // Without a block, "def r = 2*pi" must parse as an assignment to a
                        // variable; the value is everything after the first "=", untrimmed, so
                        // here it is " 2*pi".
                        Node n = engine.parseSafe(l, new ExpressionParser());
                        if (n instanceof Assignment) {
                            Expression e = ((Assignment)n).getTarget();
                            if (e instanceof Variable) {
                                Variable var = (Variable)e;
                                String value = l.substring(l.indexOf('=') + 1);
                                success = saveVariable(var, value);
                            }
                        }
                    }
                    if (success) {
                        count++;
                    }
                    // The folder applies to one entry only and is cleared after each def line.
                    folder = null;
                } else if (l.startsWith("exp<")) {
                    String name = null;
                    // For exp<g>"My plot" { the type is "g", and the text from the first quote
                    // after ">" to the last quote, "My plot", is read as a JSON string, so escapes
                    // in the name are decoded.
                    int i = l.indexOf('>', 4);
                    int q = i == -1 ? -1 : l.indexOf('"', i);
                    // Without ">" the type is empty and no name is read, but the block is still
                    // consumed below so its lines are not read as top-level entries.
                    String type = i == -1 ? "" : l.substring(4, i);
                    l = q == -1 ? "" : l.substring(q, l.lastIndexOf('"') + 1);
                    JSONTokener tokener = new JSONTokener(l);
                    try {
                        Object o = tokener.nextValue();
                        if (o instanceof String) {
                            name = (String)o;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    List lines = readBlock(reader);
                    boolean success = false;
                    if (EditTextValidator.isValidName(name, 30, true)) {
                        success = saveExpressionLines(name, folder, lines, type);
                    }
                    if (success) {
                        count++;
                    }
                    folder = null;
                }
            }
            l = reader.readLine();
        }

        return count;
    }

    /**
     * Dismissed by importStream once the import ends, whether it succeeded or failed.
     */
    public void setProgressDialog(Dialog dialog) {
        progressDialog = dialog;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }
}
