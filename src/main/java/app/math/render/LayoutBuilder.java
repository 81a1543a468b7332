/*
 * Turns placeholder token boxes in a layout tree into operator boxes, choosing for each a form
 * (prefix, infix or postfix) from its place among its siblings, and parses attribute strings into
 * units and enum values. layoutRoot seeds a FIFO queue with the root row as Infix; processQueue
 * pops each (node, form) pair and processChildren dispatches on the node's type, handing each
 * child to resolveOrQueue. A StubBox child is replaced at once by an OperatorBox built from
 * dictionary attributes merged through the subclass's resolveStyle, while any other child is
 * queued, so the tree is walked breadth-first. Each replacement also updates nodesById and nodes.
 */
package app.math.render;

import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import formula.units.BorderWidth;
import formula.units.MLength;
import formula.units.Spacing;

public abstract class LayoutBuilder {
  protected MathDictionary dictionary;
  /**
   * Label-to-box registry; resolveNode drops the stub's label and registers the replacement's
   * label.
   */
  protected Map nodesById = new HashMap();
  /**
   * Flat list of boxes, returned by getNodes as the same list object; resolveNode swaps a stub for
   * its replacement at the same position.
   */
  protected List nodes = new ArrayList();
  
  public LayoutBuilder(MathDictionary dictionary) {
    this.dictionary = dictionary;
  }

  /**
   * Looks up dictionary attributes for the stub's text in the given form, lets resolveStyle merge
   * the stub's own style over them, builds the operator box, then updates both registries. The
   * caller stores the returned box in the parent's slot.
   */
  private LayoutBox resolveNode(StubBox stubBox, OperatorBox.Form defaultForm) {
    String tokenText = stubBox.getText();
    TokenAttributes styleInfo = dictionary.tokenAttributes(tokenText, defaultForm);
    OperatorBox resolved = createTokenNode(tokenText, defaultForm, 
        resolveStyle(stubBox.getStyle(), styleInfo));

    // Removing before putting means that if stub and replacement share a label, the map ends up
    // holding the replacement.
    String oldLabel = stubBox.label;
    if (oldLabel != null) {
      nodesById.remove(oldLabel);
    }

    String newLabel = resolved.label;
    if (newLabel != null) {
      nodesById.put(newLabel, resolved);
    }

    if (resolved.styleInfo != null) {
      // The replacement takes the stub's index, so list order is kept; this step is skipped when
      // the resolved box carries no styleInfo.
      int index = nodes.indexOf(stubBox);
      nodes.set(index, resolved);
    }
    return resolved;
  }

  /**
   * processChildren may add pairs while this loop runs, so draining continues until no queued
   * subtree is left.
   */
  private void processQueue(Queue queue) {
    while (!queue.isEmpty()) {
      Pair p = (Pair) queue.poll();
      processChildren((LayoutBox) p.first, (OperatorBox.Form) p.second, queue);
    }
  }

  /**
   * Gives each child a form by its role, sends it to resolveOrQueue and writes the result back
   * through setters so stub replacements land in the tree. Types with no branch are left alone.
   * Branch order matters for subclasses: ScriptBox extends StackBox, so a ScriptBox takes the
   * StackBox branch.
   */
  private void processChildren(LayoutBox node, OperatorBox.Form defaultForm, Queue queue) {
    if (node instanceof RowNode) {
      List children = ((RowNode) node).getChildren();
      // Only non-stretchable children count as operators here; stretchable ones are skipped and
      // get no form.
      int operatorCount = 0;
      for (LayoutBox c : (List<LayoutBox>) children) {
        if (!c.isStretchable()) {
          operatorCount++;
        }
      }
      int operatorIndex = 1;
      int index = 0;
      for (LayoutBox child : (List<LayoutBox>) children) {
        if (!child.isStretchable()) {
          LayoutBox result;
          // Example with three operators: the first gets Prefix, the third Postfix, the second
          // Infix. With exactly one operator both positional tests fail because count > 1 is
          // false, so it inherits the parent's defaultForm.
          if (operatorIndex == 1 && operatorCount > 1) {
            result = resolveOrQueue(child, OperatorBox.Form.Prefix, queue);
          } else if (operatorIndex == operatorCount && operatorCount > 1) {
            result = resolveOrQueue(child, OperatorBox.Form.Postfix, queue);
          } else {
            if (operatorCount == 1) {
              result = resolveOrQueue(child, defaultForm, queue);
            } else {
              result = resolveOrQueue(child, OperatorBox.Form.Infix, queue);
            }
          }
          // Writing back with set during the for-each is not a structural change, so the iteration
          // stays valid.
          if (result != child) {
            children.set(index, result);
          }
          operatorIndex++;
        }
        // index counts every child, stretchable or not, so it stays equal to the list position
        // used by set.
        index++;
      }
    } else if (node instanceof SubNode) {
      SubNode subscriptNode = (SubNode) node;
      // The base keeps the parent's form; scripts are always treated as postfix.
      subscriptNode.setBase(resolveOrQueue(subscriptNode.getBase(), defaultForm, queue));
      subscriptNode.setSubscript(resolveOrQueue(subscriptNode.getSubscript(),
          OperatorBox.Form.Postfix, queue));
    } else if (node instanceof SubSupNode) {
      SubSupNode subSupNode = (SubSupNode) node;
      subSupNode.setBase(resolveOrQueue(subSupNode.getBase(), defaultForm, queue));
      subSupNode.setSubscript(resolveOrQueue(subSupNode.getSubscript(), OperatorBox.Form.Postfix,
          queue));
      subSupNode.setSuperscript(resolveOrQueue(subSupNode.getSuperscript(),
          OperatorBox.Form.Postfix, queue));
    } else if (node instanceof SupNode) {
      SupNode supNode = (SupNode) node;
      supNode.setBase(resolveOrQueue(supNode.getBase(), defaultForm, queue));
      supNode.setSuperscript(resolveOrQueue(supNode.getSuperscript(), OperatorBox.Form.Postfix,
          queue));
    } else if (node instanceof UnderOverBox) {
      UnderOverBox underOverNode = (UnderOverBox) node;
      underOverNode.setBase(resolveOrQueue(underOverNode.getBase(), defaultForm, queue));
      underOverNode.setUnderscript(resolveOrQueue(underOverNode.getUnderscript(),
          OperatorBox.Form.Postfix, queue));
      underOverNode.setOverscript(resolveOrQueue(underOverNode.getOverscript(),
          OperatorBox.Form.Postfix, queue));
    } else if (node instanceof OverNode) {
      OverNode overNode = (OverNode) node;
      overNode.setBase(resolveOrQueue(overNode.getBase(), defaultForm, queue));
      overNode.setOverscript(resolveOrQueue(overNode.getOverscript(), OperatorBox.Form.Postfix,
          queue));
    } else if (node instanceof UnderElement) {
      UnderElement underNode = (UnderElement) node;
      underNode.setBase(resolveOrQueue(underNode.getBase(), defaultForm, queue));
      underNode.setUnderscript(resolveOrQueue(underNode.getUnderscript(), OperatorBox.Form.Postfix,
          queue));
    } else if (node instanceof FractionElement) {
      FractionElement fractionNode = (FractionElement) node;
      // Both fraction parts restart as Infix whatever the parent's form.
      fractionNode.setDenominator(resolveOrQueue(fractionNode.getDenominator(),
          OperatorBox.Form.Infix, queue));
      fractionNode.setNumerator(resolveOrQueue(fractionNode.getNumerator(),
          OperatorBox.Form.Infix, queue));
    } else if (node instanceof RootNode) {
      RootNode rootNode = (RootNode) node;
      // Root base and index also restart as Infix.
      rootNode.setBase(resolveOrQueue(rootNode.getBase(), OperatorBox.Form.Infix, queue));
      rootNode.setIndex(resolveOrQueue(rootNode.getIndex(), OperatorBox.Form.Infix, queue));
    } else if (node instanceof SqrtBox) {
      SqrtBox sqrtNode = (SqrtBox) node;
      sqrtNode.setBase(resolveOrQueue(sqrtNode.getBase(), OperatorBox.Form.Infix, queue));
    } else if (node instanceof PaddedNode) {
      PaddedNode paddedNode = (PaddedNode) node;
      paddedNode.setEnclosed(resolveOrQueue(paddedNode.getEnclosed(), defaultForm, queue));
    } else if (node instanceof PhantomNode) {
      PhantomNode phantomNode = (PhantomNode) node;
      phantomNode.setEnclosed(resolveOrQueue(phantomNode.getEnclosed(), defaultForm, queue));
    } else if (node instanceof TableLayout) {
      TableLayout table = (TableLayout) node;
      for (TableRow row : (List<TableRow>) table.getRows()) {
        // The return value is not stored, so each row is only queued and then visited in a later
        // round.
        resolveOrQueue(row, OperatorBox.Form.Infix, queue);
      }
    } else if (node instanceof TableRow) {
      TableRow row = (TableRow) node;
      for (CellNode cell : (List<CellNode>) row.getCells()) {
        resolveOrQueue(cell, OperatorBox.Form.Infix, queue);
      }
    } else if (node instanceof CellNode) {
      CellNode cell = (CellNode) node;
      resolveOrQueue(cell.getElement(), OperatorBox.Form.Infix, queue);
    } else if (node instanceof StackBox) {
      StackBox row = (StackBox) node;
      resolveOrQueue(row.getGroup(), OperatorBox.Form.Infix, queue);
    } else if (node instanceof GroupLayout) {
      GroupLayout group = (GroupLayout) node;
      for (AbstractGroupLayout groupChild : (List<AbstractGroupLayout>) group.getChildren()) {
        resolveOrQueue(groupChild, OperatorBox.Form.Infix, queue);
      }
    } else if (node instanceof RowBox) {
      RowBox row = (RowBox) node;
      List cells = row.getColumns();
      // Forms follow column position: with three columns Prefix, Infix, Postfix; with two, Prefix
      // and Postfix; a single column gets Prefix because i == 0 is tested first. Null elements are
      // skipped.
      for (int i = 0; i < cells.size(); i++) {
        StrikeDecorator cell = (StrikeDecorator) cells.get(i);
        LayoutBox element = cell.getElement();
        if (element != null) {
          cell.setElement(resolveOrQueue(element,
              i == 0 ? OperatorBox.Form.Prefix : (i == cells.size() - 1 ? OperatorBox.Form.Postfix
                  : OperatorBox.Form.Infix), queue));
        }
      }
    } else if (node instanceof ChainedLayout) {
      ChainedLayout row = (ChainedLayout) node;
      List cells = row.getCells();
      for (MatrixCell cell : (List<MatrixCell>) cells) {
        StrikeDecorator element = cell.getElement();
        if (element != null) {
          // Only non-null elements are visited, and the result is not stored.
          resolveOrQueue(element, OperatorBox.Form.Infix, queue);
        }
      }
    } else if (node instanceof StyleBox) {
      StyleBox style = (StyleBox) node;
      style.setEnclosed(resolveOrQueue(style.getEnclosed(), defaultForm, queue));
    }
  }

  /**
   * Stubs are resolved now and returned for the caller to store; every other node is queued with
   * its form and returned unchanged. A null node is also queued and, once polled, matches no
   * branch in processChildren.
   */
  private LayoutBox resolveOrQueue(LayoutBox node, OperatorBox.Form defaultForm, Queue queue) {
    LayoutBox result = node;
    if (node instanceof StubBox) {
      result = resolveNode((StubBox) node, defaultForm);
    } else {
      queue.add(Pair.create(node, defaultForm));
    }
    return result;
  }

  /**
   * Static, so ids are shared across every builder in the process; nextId yields "0", "1", "2" and
   * so on because the increment happens after the read.
   */
  private static int idCounter = 0;

  static String nextId() {
    return Integer.toString(idCounter++);
  }

  /**
   * Entry point: the root row starts as Infix, and the whole tree is processed before this
   * returns.
   */
  void layoutRoot(RowNode root) {
    Queue queue = new LinkedList();
    queue.add(Pair.create(root, OperatorBox.Form.Infix));
    processQueue(queue);
  }

  /**
   * The three keywords map to shared constants; any other text, null included, is handed to
   * MLength to interpret.
   */
  Spacing parseSpacing(String text) {
    if ("loose".equals(text))
      return Spacing.LOOSE;
    if ("medium".equals(text))
      return Spacing.MEDIUM;
    if ("tight".equals(text))
      return Spacing.TIGHT;
    return new Spacing(new MLength(text));
  }

  /**
   * Returns null both for a missing form and, after logging a warning under the tag MathParser,
   * for an unknown one, so callers must treat null as "no form".
   */
  protected OperatorBox.Form parseForm(String form) {
    if (form == null)
      return null;
    if ("prefix".equals(form))
      return OperatorBox.Form.Prefix;
    if ("infix".equals(form))
      return OperatorBox.Form.Infix;
    if ("postfix".equals(form))
      return OperatorBox.Form.Postfix;
    Log.w("MathParser", "Unexpected form: " + form);
    return null;
  }

  public List getNodes() {
    return nodes;
  }

  /**
   * Unknown or null text falls back to Auto, the same as "auto".
   */
  TokenAttributes.BreakPolicy parseLineBreak(String text) {
    if ("auto".equals(text))
      return TokenAttributes.BreakPolicy.Auto;
    if ("newline".equals(text))
      return TokenAttributes.BreakPolicy.NewLine;
    if ("nobreak".equals(text))
      return TokenAttributes.BreakPolicy.NoBreak;
    if ("goodbreak".equals(text))
      return TokenAttributes.BreakPolicy.GoodBreak;
    if ("badbreak".equals(text))
      return TokenAttributes.BreakPolicy.BadBreak;
    return TokenAttributes.BreakPolicy.Auto;
  }

  /**
   * Unknown or null text falls back to Before.
   */
  TokenAttributes.BreakStyle parseBreakStyle(String text) {
    if ("before".equals(text))
      return TokenAttributes.BreakStyle.Before;
    if ("after".equals(text))
      return TokenAttributes.BreakStyle.After;
    if ("duplicate".equals(text))
      return TokenAttributes.BreakStyle.Duplicate;
    if ("infixlinebreakstyle".equals(text))
      return TokenAttributes.BreakStyle.InfixLineBreakStyle;
    return TokenAttributes.BreakStyle.Before;
  }

  /**
   * Keywords map to constants; other text goes to MLength.
   */
  BorderWidth parseThickness(String thickness) {
    if ("thin".equals(thickness))
      return BorderWidth.THIN;
    if ("medium".equals(thickness))
      return BorderWidth.MEDIUM;
    if ("thick".equals(thickness))
      return BorderWidth.THICK;
    return new BorderWidth(new MLength(thickness));
  }

  /**
   * Keywords map to constants; other text goes to MLength.
   */
  MathStyle.SizeSpec parseMathSize(String size) {
    if ("small".equals(size))
      return MathStyle.SizeSpec.small;
    if ("normal".equals(size))
      return MathStyle.SizeSpec.normal;
    if ("big".equals(size))
      return MathStyle.SizeSpec.big;
    return new MathStyle.SizeSpec(new MLength(size));
  }

  OperatorBox createTokenNode(String tokenText, OperatorBox.Form defaultForm,
                              TokenAttributes styleInfo) {
    OperatorBox result;
    if ("\u2061".equals(tokenText)) {
      result = new OperatorBox(styleInfo, "", defaultForm);
      styleInfo.breakPolicy = TokenAttributes.BreakPolicy.NoBreak;
      styleInfo.leftSpace = new MLength("mediummathspace");
    } else if ("\u2062".equals(tokenText)) {
      result = new OperatorBox(styleInfo, "", defaultForm);
      styleInfo.breakPolicy = TokenAttributes.BreakPolicy.NoBreak;
    } else if ("\u2063".equals(tokenText)) {
      result = new OperatorBox(styleInfo, "", defaultForm);
    } else {
      result = new OperatorBox(styleInfo, tokenText, defaultForm);
    }
    return result;
  }

  /**
   * Uppercases the first character, drops each hyphen and uppercases the character after it.
   * Example: "line-break" gives 'L', "ine", then '-' sets the flag so 'b' becomes 'B', then
   * "reak", giving "LineBreak". A doubled hyphen keeps the second one ("a--b" gives "A-b"), a
   * trailing hyphen is dropped, and "" gives "".
   */
  String toCamelCase(String s) {
    final StringBuilder text = new StringBuilder(s.length());
    boolean upper = true;
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      if (upper) {
        text.append(Character.toUpperCase(ch));
        upper = false;
      } else if (ch == '-') {
        upper = true;
      } else {
        text.append(ch);
      }
    }
    return text.toString();
  }

  /**
   * Subclasses merge the node's attributes over styleParent, the dictionary defaults; resolveNode
   * passes the result to createTokenNode, which may modify it.
   */
  protected abstract TokenAttributes resolveStyle(AttributeReader reader,
                                                  TokenAttributes styleParent);

  interface AttributeReader {
    String lookup(String name);

    /**
     * Null and empty values are treated alike as missing.
     */
    default String lookupNonEmpty(String name) {
      String s = lookup(name);
      if (s == null || s.length() == 0)
        return null;
      return s;
    }

    /**
     * An empty string also yields defaultValue, not "".
     */
    default String lookupOrDefault(String name, String defaultValue) {
      String s = lookup(name);
      if (s == null || s.length() == 0)
        return defaultValue;
      return s;
    }
  }
}
