/*
 * Shows a table of values for the expression the user types, backed by one GraphInput that the
 * table view, the ExpressionController, the keypad and the menu listeners all share. onCreate
 * builds the views and the controller. loadPreferences then wires the graph loader and loads the
 * graph for currentGraphId, so it relies on onCreate having run first. loadGraph copies that
 * graph's expression into the edit box and refreshes the table. savePreferences and selectGraph
 * write the graph back under its id before it is replaced.
 */
package us.evveno.android;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import us.evveno.android.graph.GraphDefinition;
import us.evveno.android.graph.GraphInput;
import us.evveno.android.graph.GraphLoader;
import us.evveno.android.graph.TableView;
import us.evveno.android.lib.AdHelper;
import us.evveno.android.util.AppSettings;
import us.evveno.android.util.CsvMenuListener;
import us.evveno.android.util.ErrorStore;
import us.evveno.android.util.Licensing;
import us.evveno.android.util.ScreenUtil;
import us.evveno.android.util.TextMenuListener;

/**
 * 
 * {@link TableActivity} displays a table of values for a mathematical
 * expression entered by the user.
 *
 */
public class TableActivity extends BaseActivity {
    TableView tableView;
    EditText exprEdit;
    GraphInput graph;
    ExpressionController controller;
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        
        // initDrawer is called only for the drawer layout; both layouts must provide the same view
        // ids used below.
        if (ScreenUtil.useDrawerLayout(this)) {
            setContentView(Layouts.table_drawer);
            initDrawer();
        } else {
            setContentView(Layouts.table);
        }
        tableView = (TableView) findViewById(ViewIds.tableView);
        tableView.setProgressBar((ProgressBar) findViewById(ViewIds.progressView));
        tableView.setErrorView(findViewById(ViewIds.buttonError));
        tableView.setDictionary(AppSettings.dictionary);
    
        exprEdit = (EditText) findViewById(ViewIds.exprText);
        exprEdit.requestFocus();
        // Input is capped at 100 characters, and longer pasted text is truncated.
        exprEdit.setFilters(new InputFilter[] { 
                new InputFilter.LengthFilter(100)
        });        
        exprEdit.addTextChangedListener(new ExpressionWatcher(this));
        
        attachEditor(exprEdit);
        
        setupKeyboard();
        setupButtons();
        
        // The graph must exist before the controller is built, because the controller keeps this
        // same instance.
        graph = new GraphInput();
        
        controller = new ExpressionController(this, graph, exprEdit);
    }
        
    @Override
    protected void loadPreferences(final SharedPreferences settings) {
        super.loadPreferences(settings);
        
        tableView.setKeepScreenOn(keepScreenOn);
        
        // One AdHelper is created and reused, and it is restarted on every preference load in the
        // free version; in other versions the loader below receives a null helper.
        if (Licensing.isFreeVersion()) {
            if (adHelper == null) {
                adHelper = new AdHelper(this);
            }            
            adHelper.start();
        }
                
        GraphLoader loader = new GraphLoader(
        		AppSettings.graphConfig, Licensing.isFreeVersion(), Licensing.licenseType);
        loader.setAdHelper(adHelper);
        tableView.setGraphLoader(loader);
        tableView.setGraphSelectionListener(new GraphSelectionHandler(this));
       
		// The graph to show is the one identified by currentGraphId, which holds the state loaded
		// from preferences.
		loadGraph(currentGraphId);
    }
    
	protected void loadGraph(final int graphId) {
		GraphActivity.loadGraph(this, graph, graphId);
	
		// The selected entry is assumed to be a GraphDefinition; the cast fails otherwise.
		setExpression(((GraphDefinition)graph.getSelected()).getExpression());
		// The keypad edits the live Editable and reports its actions to the controller; it is
		// skipped when no keypad exists.
		if (keypad != null) {
		    keypad.attachText(exprEdit.getText());
		    keypad.setListener(controller);
		}
		
		updateTable(graph, tableView);
    }
    
    @Override
    protected void savePreferences(final SharedPreferences settings) {
        super.savePreferences(settings);
        
        SharedPreferences.Editor editor = settings.edit();
        
        if (graph != null) {
            GraphActivity.saveGraph(this, graph, currentGraphId);
            
            // The funcExpr key is dropped once the graph has been saved under its id.
            if (settings.contains("funcExpr")) {
                editor.remove("funcExpr");
            }
        }
        
        // commit writes synchronously, so lastActivity is stored before this method returns.
        editor.putString("lastActivity", "table");
        editor.commit();
    }
    
    protected void refreshTable() {
    	updateTable(graph, tableView);
    }
    
    protected void updateTable(final GraphInput d, final TableView view) {    	
    	// A graph with no entries clears the table instead of loading it, and a null view is
    	// ignored.
    	if (view != null) {
    		if (d.size() > 0) view.loadData(d); 
    		else view.clearTable();
    	}
    }
    
    protected void setExpression(final String text) {
    	expression = text;
    	
    	if (exprEdit != null) {
    		Editable edit = exprEdit.getEditableText();
    		// Replacing the whole text fires the ExpressionWatcher, and the cursor is then moved
    		// to the end.
    		edit.replace(0, edit.length(), text);
    		exprEdit.setSelection(edit.length());    		    	
    	}
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
        // Dialog 1 shows the graph's expression text, and dialog 2 is the error dialog opened from
        // onErrorClick.
        case 1: {
            final TextView expressionText = (TextView) dialog.findViewById(ViewIds.expressionText);
            expressionText.setText(graph.getExpressionText());
            break;
        }
        default:
            break;    
        }
    }

    @Override
    public void onErrorClick(View v) {
        // The error info is stored in the shared ErrorStore before dialog 2 opens, so that the
        // dialog can read it; null means there is no error and no dialog.
        ErrorStore.current.errorInfo = tableView.getErrorInfo();
        
        if (ErrorStore.current.errorInfo != null) {
            showDialog(2);
        }
    }
    
    @Override
    public void onZoomChanged(final boolean b) {
        super.onZoomChanged(b); 
        // On small screens, table zoom is disabled while the keypad is open; keypad is assumed
        // non-null here.
        if (screen.isSmall()) {        
            tableView.setZoomEnabled(!keypad.isOpen());
        }
    }    
    
    @Override
    public void onSizeChanged(int w, int h) {
        super.onSizeChanged(w, h);
        tableView.setScreenSize(w, h);
    }
    
    @Override
    public void onClear() {
        controller.setInput("");
    }
    
    @Override
    public void onCalculate() {
        controller.evaluate();
    }
	
	@Override
	public void selectGraph(final int graphId) {
		// Reselecting the current id does nothing. For example, switching from 3 to 5 saves graph
		// 3, loads 5, and then sets currentGraphId to 5; ids of 0 or below are not saved.
		if (graphId != currentGraphId) {
		    if (currentGraphId > 0) GraphActivity.saveGraph(this, graph, currentGraphId);
            
            loadGraph(graphId);				
			currentGraphId = graphId;
		}
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final boolean supported = super.onCreateOptionsMenu(menu);
        
        // The base menu must contain the load and save items with submenus; they are made visible
        // and extended here.
        final MenuItem loadMenuItem = menu.findItem(ViewIds.menuLoad);
        loadMenuItem.setVisible(true);
        
        final SubMenu loadMenu = loadMenuItem.getSubMenu();
        final MenuItem loadAsText = loadMenu.add(Strings.load_as_text_menu);
        loadAsText.setOnMenuItemClickListener(
                TextMenuListener.createLoadListener(this, controller));
        
        final MenuItem saveMenuItem = menu.findItem(ViewIds.menuSave);
        saveMenuItem.setVisible(true);
        
        final SubMenu saveMenu = saveMenuItem.getSubMenu();
        final MenuItem saveAsText = saveMenu.add(Strings.save_as_text_menu);
        saveAsText.setOnMenuItemClickListener(
                TextMenuListener.createSaveListener(this, graph));
        
        // The CSV export reads from both the table view and the graph.
        final MenuItem saveAsCsv = saveMenu.add(Strings.save_table_as_csv_menu);
        saveAsCsv.setOnMenuItemClickListener(
                CsvMenuListener.create(this, tableView, graph));
        
        return supported;
    }
}
