/*
 * Holds a worksheet and its load state as LiveData, and rebuilds the rendered expressions of the
 * worksheet's items on a worker task. loadProblem bumps a generation counter and submits a
 * PageLoadTask to a request queue. The task prepares a step-engine session, renders every dirty
 * item, then advances the engine one step at a time, rendering and publishing after each step.
 * Progress and completion reach LiveData only while the task's generation still equals the
 * model's, so a newer load silences older tasks. Settings, context and display metrics are read by
 * the task, so they need to be set before loading.
 */
package us.evveno.android.math;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import us.evveno.android.a.ExpressionParser;
import us.evveno.android.a.ExpressionContext;
import us.evveno.android.a.ExpressionNode;
import us.evveno.android.a.Expression;
import us.evveno.android.a.ListNodeFactory;
import us.evveno.android.a.NodeBuilder;
import us.evveno.android.a.RenderSettings;
import us.evveno.android.a.TextExpression;
import us.evveno.android.a.ViewRenderer;
import us.evveno.android.a.a.SymbolSet;
import us.evveno.android.a.c.RenderUtils;
import us.evveno.android.c.RequestQueue;
import us.evveno.android.util.ConnectivityUtils;
import us.evveno.android.util.LoadState;
import us.evveno.android.util.MathException;

public class MathViewModel extends AndroidViewModel {
  
  private final Tracker tracker = new Tracker();
  
  private final MutableLiveData<Worksheet> problemData = new MutableLiveData<>();
  private final MutableLiveData<LoadState> stateData = new MutableLiveData<>();
  
  private MathSettings settings;
  private ExpressionContext context;
  private DisplayMetrics displayMetrics;
  
  private StepEngine engine;
  private RequestQueue requestQueue = new RequestQueue(30000, true);
  /**
   * Incremented under the model's lock for each load; a task publishes results only while its own
   * copy equals this value.
   */
  private int generation;
  
  public MathViewModel(Application application) {
    super(application);
  }
  
  public LiveData<Worksheet> getProblemData() {
    return problemData;
  }

  public LiveData<LoadState> getStateData() {
    return stateData;
  }

  public void setContext(ExpressionContext context) {
    this.context = context;
  }
  
  public StepEngine getEngine() {
    return engine;
  }
  
  public void setSettings(MathSettings settings) {
    this.settings = settings;
  }

  public void setEngine(StepEngine engine) {
    this.engine = engine;
  }

  public void setDisplayMetrics(DisplayMetrics displayMetrics) {
    this.displayMetrics = displayMetrics;
  }

  public synchronized void loadProblem(Worksheet problem) {
    if (engine == null) {
      return;
    }
    // Pre-increment, so the first load gets 1 and each later load a strictly higher number that
    // marks all earlier tasks as superseded.
    final int g = ++generation;
    // The task iterates its own list snapshot, but the Item objects are still shared with the
    // worksheet.
    List<Item> items = new ArrayList<>(problem.getItems());
    PageLoadTask task = new PageLoadTask(problem, items, g);
    try {
      requestQueue.submit(task);
    } catch (RuntimeException e) {
      // A failed submit still ends the load through finishLoad, so observers get a non-loading
      // state carrying the error instead of waiting forever.
      task.state.error = new MathException(items.toString(), e);
      task.finishLoad(null);
    }
  }
  
  private final class PageLoadTask extends AsyncTask<Void, Void, Void> implements RequestQueue.Listener {
    
    private final Worksheet problem;
    private final List<Item> items;
    private final int generation;
    /**
     * Created on the caller's thread inside loadProblem, before the task runs.
     */
    private final StepEngine.Session session;
    private RenderSettings renderSettings;
    private ViewRenderer renderer;
    
    private LoadState state;
    
    private PageLoadTask(Worksheet problem, List<Item> items, int generation) {
      this.problem = problem;
      this.items = items;
      this.generation = generation;
      session = engine.createSession();
      
      state = new LoadState();
    }

    @Override
    protected Void doInBackground(Void... args) {
      if (isCancelled()) {
        return null;
      }
      final int size = items.size();
      try {
        state.loading = true;
        // postValue is used because this runs on the worker thread; finishLoad later uses setValue
        // on the main thread.
        stateData.postValue(state);
        
        renderSettings = new RenderSettings();
        renderSettings.displayMode = settings.displayMode;
        renderSettings.symbols = new SymbolSet(settings.symbolStyle);
        renderSettings.precision = settings.precision;
        
        renderer = new ViewRenderer(displayMetrics);
        renderer.setTextSize(settings.textSize);
        renderer.setColorScheme(settings.colorScheme);
        
        // Must run before the first loadPages so the engine has set up the items and the session.
        engine.prepare(items, session);
        
        loadPages(size);
        if (isCancelled()) {
          return null;
        }

        publishProgress();

        // Each pass renders only the items left dirty after a single engine step; the loop ends
        // when advance returns false or the task is cancelled.
        while (engine.advance(items, session, 1) && !isCancelled()) {
          loadPages(size);
          publishProgress();
        }
      } catch (InterruptedException e) {
        // An interrupt ends the task with no error and skips the final render pass below.
        return null;
      } catch (Exception e) {
        // Errors from a cancelled task are dropped; an IOException gets a message that depends on
        // network availability.
        if (!isCancelled()) {
          e.printStackTrace();
          if (e instanceof IOException) {
            if (!ConnectivityUtils.isNetworkAvailable(getApplication(), e)) {
              state.error = new MathException("No network connection");
            } else {
              state.error = new MathException("Network error");
            }
          } else {
            state.error = new MathException(items.toString(), e);
          }
        }
      } catch (StackOverflowError e) {
        e.printStackTrace();
        state.error = new MathException(items.toString(), e);
      } catch (NoSuchMethodError e) {
        e.printStackTrace();
        state.error = new MathException(items.toString(), e);
      } catch (Throwable t) {
        state.error = new MathException(items.toString(), t);
      }
      // A final pass renders items dirtied by the last step or left dirty by a failure, so partial
      // results are still published.
      try {
        loadPages(size);
        publishProgress();
      } catch (Exception e) {
        state.error = new MathException(items.toString(), e);
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      finishLoad(result);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
      notifyProgress(values);
    }

    /**
     * The dirty flag is cleared only after loadItem succeeds, so an item whose load throws stays
     * dirty for the next pass.
     */
    protected void loadPages(int size) throws IOException, XmlPullParserException {
      for (int i = 0; i < size; ++i) {
        Item item = items.get(i);
        if (item.isDirty()) {
          loadItem(item);
          item.setDirty(false);
        }
      }
    }
    
    protected void loadItem(Item item) throws IOException, XmlPullParserException {
      String expressionString = item.getExpression();
      
      Expression expression = null;
      List<ExpressionNode> nodes = null;
      int count = 0;
      // An empty or null expression string falls back to the item's text, wrapped as the only
      // child of a list expression; with no text either, the item is left untouched.
      if (expressionString != null && expressionString.length() > 0) {
        ExpressionParser parser = new ExpressionParser(expressionString, context, item.getOptions());
        expression = parser.parse();
        count = parser.getNodeCount();
        nodes = parser.getNodes();
      } else {
        List<ExpressionNode> cells = new ArrayList<>();
        String text = item.getText();
        if (!TextUtils.isEmpty(text)) {
          TextExpression cell = new TextExpression(new NodeBuilder());
          cell.setText(text);
          cells.add(cell);
        }
        if (cells.size() > 0) {
          Expression list = new Expression(new ListNodeFactory());
          list.setChildren(cells);
          expression = list;
        }
      }
      
      if (expression != null) {
        // Large expressions are handled through RenderUtils
        if (count > 200) {
          RenderUtils.applySettings(expression, renderSettings);
          RenderUtils.render(expression, renderer);
        } else {
          expression.applySettings(renderSettings);
          expression.render(renderer, null);
        }
        // An empty but non-null string also stores the text-built expression, with nodes still
        // null.
        if (expressionString != null) {
          item.setExpression(expression);
          item.setNodes(nodes);
        }
      }
    }
    
    /**
     * Runs on the main thread through onProgressUpdate; it republishes the same worksheet object
     * and clears any non-null state.
     */
    protected void notifyProgress(Void... args) {
      synchronized (MathViewModel.this) {
        // Results of a superseded load are ignored
        if (generation == MathViewModel.this.generation) {
          problemData.setValue(problem);
          if (stateData.getValue() != null) {
            stateData.setValue(null);
          }
        }
      }
    }
    
    /**
     * Also called directly from loadProblem when submission fails.
     */
    protected void finishLoad(Void args) {
      if (!isCancelled()) {
        synchronized (MathViewModel.this) {
          if (generation == MathViewModel.this.generation) {
            state.loading = false;
            stateData.setValue(state);
          }
        }
      } else {
        // A cancelled task reports through onCancelled, which records a "Timeout" error.
        onCancelled();
      }
    }
    
    @Override
    protected void onCancelled() {
      synchronized (MathViewModel.this) {
        if (generation == MathViewModel.this.generation) {
        state.loading = false;
        state.error = new MathException("Timeout");
        stateData.setValue(state);
        }
      }
    }

    @Override
    public void onTimeout() {
      // Cancels the engine session that doInBackground passes to prepare and advance.
      session.cancel();
    }
  }
}
