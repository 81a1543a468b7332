/*
 * Stores ExpressionItems for the graph list, gives each one a numeric identifier from the lastId
 * counter, and converts the list to and from JSON. toJson writes version 3 with per-item fields.
 * restoreJson reads any version, and before version 3 it reads only the text and the first range.
 * Replacing an item's text builds a new ExpressionItem that keeps the identifier and settings.
 */
package us.evveno.android.graph;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import editor.Expression;
import editor.ExpressionHolder;

public class ExpressionList extends ExpressionHolder {

    /**
     * The highest identifier handed out or seen in parsed JSON. Each new one is ++lastId, so the
     * first is 1.
     */
    private int lastId;

    /**
     * Keeps the original's identifier unless it is -1, in which case a fresh one is taken. It is
     * synchronized with createItem so two calls cannot take the same number.
     */
    public synchronized ExpressionItem deriveItem(String text, ExpressionItem original) {
        int identifier;
        if ((identifier = original.getIdentifier()) == -1) {
            identifier = ++lastId;
        }
        return new ExpressionItem(text, identifier, original);
    }

    @Override
    public Expression createDerived(String text, Expression original) {
        return deriveItem(text, (ExpressionItem) original);
    }

    @Override
    public synchronized ExpressionItem createItem(String text) {
        return new ExpressionItem(text, ++lastId);
    }

    @Override
    public ExpressionItem fromJson(String s) throws JSONException {
        // A single item is always read with the version 3 keys.
        return parseItem(new JSONObject(s), 3);
    }

    /**
     * Writes only non-null fields, and checked only when true, so absent keys read back as null or
     * false. No "id" is written, so parseItem gives restored items fresh identifiers.
     */
    public JSONObject itemToJson(ExpressionItem item) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("expr", item.getText());
        if (item.getRangeStart() != null) {
            json.put("rstart0", item.getRangeStart());
        }
        if (item.getRangeEnd() != null) {
            json.put("rend0", item.getRangeEnd());
        }
        if (item.getRangeStep() != null) {
            json.put("rstep0", item.getRangeStep());
        }

        if (item.getRangeStart1() != null) {
            json.put("rstart1", item.getRangeStart1());
        }
        if (item.getRangeEnd1() != null) {
            json.put("rend1", item.getRangeEnd1());
        }
        if (item.getRangeStep1() != null) {
            json.put("rstep1", item.getRangeStep1());
        }

        if (item.getType() != null) {
            json.put("type", item.getType());
        }
        if (item.getLine1() != null) {
            json.put("line1", item.getLine1());
        }
        if (item.getChecked()) {
            json.put("checked", true);
        }
        List l = item.getArgs();
        if (l != null) {
            json.put("args", new JSONArray(l));
        }
        l = item.getValues();
        if (l != null) {
            json.put("values", new JSONArray(l));
        }
        return json;
    }

    /**
     * Replaces the whole list and the selection from a toJson string; the "count" key is not read.
     */
    @Override
    public void restoreJson(String json) throws JSONException {
        List items = new ArrayList<>();
        JSONObject main = new JSONObject(json);
        JSONArray jsonArray = main.getJSONArray("items");
        int version = main.optInt("version", 0);
        for (int i = 0; i < jsonArray.length(); i++) {
            items.add(parseItem(jsonArray.getJSONObject(i), version));
        }
        this.expressions = items;
        selected = main.optInt("selected", 0);
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject main = new JSONObject();
        main.put("version", 3);
        main.put("count", expressions.size());
        main.put("selected", selected);
        JSONArray jsonArray = new JSONArray();
        for (ExpressionItem item : (List<ExpressionItem>) expressions) {
            jsonArray.put(itemToJson(item));
        }
        main.put("items", jsonArray);
        return main.toString();
    }

    /**
     * Replaces the selected item with a copy that carries newText and the same identifier. With no
     * valid selection a new item is appended and selected, so an empty list gets item 0.
     */
    @Override
    public void setText(String newText, boolean splitFunctions) {
        if (selected >= 0 && selected < expressions.size()) {
            ExpressionItem item = (ExpressionItem) expressions.get(selected);
            expressions.set(selected, new ExpressionItem(newText, item.getIdentifier(),
                    item));
        } else {
            selected = expressions.size();
            expressions.add(createItem(newText));
        }
    }

    /**
     * Joins the texts in order with delimiter: "x" and "2x" with ", " give "x, 2x", and an empty
     * list gives "".
     */
    @Override
    public String joinTexts(String delimiter) {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < expressions.size(); i++) {
            ExpressionItem item = (ExpressionItem) expressions.get(i);
            if (i > 0) {
                buffer.append(delimiter);
            }
            buffer.append(item.getText());
        }
        return buffer.toString();
    }

    protected ExpressionItem parseItem(JSONObject o, int version) throws JSONException {
        // A missing or zero "id" gets the next counter value. A given id raises lastId to at least
        // that value, so later items do not reuse it.
        int identifier = o.optInt("id");
        if (identifier == 0) {
            identifier = ++lastId;
        } else {
            lastId = Math.max(lastId, identifier);
        }
        ExpressionItem item = new ExpressionItem(o.getString("expr"), identifier);
        // Before version 3 only the unsuffixed range keys exist, and the later fields stay null or
        // false.
        if (version < 3) {
            item.setRangeStart(o.optString("rstart", null));
            item.setRangeEnd(o.optString("rend", null));
            item.setRangeStep(o.optString("rstep", null));
        } else {
            item.setRangeStart(o.optString("rstart0", null));
            item.setRangeEnd(o.optString("rend0", null));
            item.setRangeStep(o.optString("rstep0", null));
            item.setRangeStart1(o.optString("rstart1", null));
            item.setRangeEnd1(o.optString("rend1", null));
            item.setRangeStep1(o.optString("rstep1", null));
            item.setType(o.optString("type", null));
            item.setLine1(o.optString("line1", null));
            item.setChecked(o.optBoolean("checked", false));
            if (o.has("args")) {
                JSONArray jsonArray = o.getJSONArray("args");
                List<String> list = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    list.add(jsonArray.getString(i));
                }
                item.setArgs(list);
            }
            if (o.has("values")) {
                JSONArray jsonArray = o.getJSONArray("values");
                List<String> list = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    list.add(jsonArray.getString(i));
                }
                item.setValues(list);
            }
        }
        return item;
    }
}
