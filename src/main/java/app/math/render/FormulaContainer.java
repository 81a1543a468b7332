package app.math.render;

import android.util.Log;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import editing.BoxAnnotation;
import editing.BoxMetrics;
import formula.units.MColor;
import formula.units.MLength;

/**
 * Builds the box tree of one formula from MathML elements fed in document order (see
 * app.text.CallbackMathMLBuilder): a token element (mi, mn, mo, mtext, ms, mspace) comes as one
 * call with its text; any other element opens with its tag and attributes and closes with "/" and
 * its tag. The "start" and "end" attributes bind a box to its span of the row's text; the row's
 * flags mark spans that start at a flagged position.
 */
public class FormulaContainer extends LayoutBuilder {

	private static final String TAG = "FormulaContainer";

	private final BitSet flags;
	private final LinkedList stack = new LinkedList();
	private RowNode root;

	/** An open element: its tag, attributes and the boxes of its children so far. */
	private static class Frame {
		final String tag;
		final Map attrs;
		final List children = new ArrayList();

		Frame(String tag, Map attrs) {
			this.tag = tag;
			this.attrs = attrs;
		}
	}

	/** Reads the attributes of one element. */
	private static class MapReader implements AttributeReader {
		private final Map attrs;

		MapReader(Map attrs) {
			this.attrs = attrs;
		}

		@Override
		public String lookup(String name) {
			if (attrs == null)
				return null;
			Object v = attrs.get(name);
			return v == null ? null : v.toString();
		}

		@Override
		public String toString() {
			return String.valueOf(attrs);
		}
	}

	public FormulaContainer(MathDictionary dictionary, BitSet flags) {
		super(dictionary);
		this.flags = flags;
		startFormula();
	}

	/** Drops any earlier formula and opens the root row. */
	public void startFormula() {
		stack.clear();
		nodes.clear();
		nodesById.clear();
		root = null;
		stack.push(new Frame("math", null));
	}

	public void addElement(String tag, Map attrs, String content) {
		if (tag.startsWith("/")) {
			closeElement(tag.substring(1));
			return;
		}
		MapReader reader = new MapReader(attrs);
		LayoutBox box;
		switch (tag) {
		case "mi": {
			MathStyle style = bind(new MathStyle(), reader);
			// A single-letter identifier is italic unless told otherwise.
			style.variant = content != null && content.length() == 1
					? MathStyle.MathVariant.Italic : MathStyle.MathVariant.Normal;
			applyVariant(style, reader);
			TextLeaf leaf = new TextLeaf(style);
			leaf.setText(content != null ? content : "");
			box = leaf;
			break;
		}
		case "mn": {
			MathStyle style = bind(new MathStyle(), reader);
			applyVariant(style, reader);
			NumberBox number = new NumberBox(style);
			number.setText(content != null ? content : "");
			box = number;
			break;
		}
		case "mtext":
		case "ms": {
			MathStyle style = bind(new MathStyle(), reader);
			applyVariant(style, reader);
			TextElement text = new TextElement(style);
			text.setText(content != null ? content : "");
			box = text;
			break;
		}
		case "mo": {
			LayoutAttributes attributes = bind(new LayoutAttributes(), reader);
			box = new StubBox(attributes, content != null ? content : "", reader);
			break;
		}
		case "mspace": {
			ColorAttributes space = bind(new ColorAttributes(), reader);
			String width = reader.lookupNonEmpty("width");
			String height = reader.lookupNonEmpty("height");
			String depth = reader.lookupNonEmpty("depth");
			if (width != null)
				space.color = new MLength(width);
			if (height != null)
				space.foreground = new MLength(height);
			if (depth != null)
				space.background = new MLength(depth);
			String lineBreak = reader.lookupNonEmpty("linebreak");
			if (lineBreak != null)
				space.breakStyle = parseLineBreak(lineBreak);
			box = new SpaceBox(space);
			break;
		}
		default:
			stack.push(new Frame(tag, attrs));
			return;
		}
		add(box);
	}

	/**
	 * Closes every element still open and returns the formula's root row, operators resolved; its
	 * properties name the boxes bound to the text (TextBlock finds taps and the caret among them).
	 */
	public RowNode getRootNode() {
		if (root == null) {
			while (stack.size() > 1)
				closeElement(((Frame) stack.peek()).tag);
			Frame top = (Frame) stack.pop();
			root = row(top.children, new FormulaRoot());
			layoutRoot(root);
			root.properties = new HashMap(nodesById);
		}
		return root;
	}

	/** The number of boxes bound to the text. */
	public int getNodeCount() {
		return nodes.size();
	}

	@Override
	protected TokenAttributes resolveStyle(AttributeReader reader, TokenAttributes styleParent) {
		TokenAttributes t = bind(styleParent, reader);
		String s;
		if ((s = reader.lookupNonEmpty("stretchy")) != null)
			t.stretchy = Boolean.parseBoolean(s);
		if ((s = reader.lookupNonEmpty("symmetric")) != null)
			t.symmetric = Boolean.parseBoolean(s);
		if ((s = reader.lookupNonEmpty("largeop")) != null)
			t.large = Boolean.parseBoolean(s);
		if ((s = reader.lookupNonEmpty("accent")) != null)
			t.accent = Boolean.parseBoolean(s);
		if ((s = reader.lookupNonEmpty("separator")) != null)
			t.separator = Boolean.parseBoolean(s);
		if ((s = reader.lookupNonEmpty("lspace")) != null)
			t.leftSpace = new MLength(s);
		if ((s = reader.lookupNonEmpty("rspace")) != null)
			t.rightSpace = new MLength(s);
		if ((s = reader.lookupNonEmpty("minsize")) != null)
			t.minSize = new MLength(s);
		if ((s = reader.lookupNonEmpty("maxsize")) != null)
			t.maxSize = new MLength(s);
		if ((s = reader.lookupNonEmpty("linebreak")) != null)
			t.breakPolicy = parseLineBreak(s);
		if ((s = reader.lookupNonEmpty("linebreakstyle")) != null)
			t.breakStyle = parseBreakStyle(s);
		if ((s = reader.lookupNonEmpty("mathsize")) != null)
			t.size = parseMathSize(s);
		applyVariant(t, reader);
		return t;
	}

	/** Adds a finished box to the open element, recording it by id and as a text-bound node. */
	private void add(LayoutBox box) {
		if (box.label != null)
			nodesById.put(box.label, box);
		if (box.styleInfo != null)
			nodes.add(box);
		((Frame) stack.peek()).children.add(box);
	}

	/**
	 * Sets what every element shares: its id (one of its own for a box bound to the text), its
	 * span of the text, whether that span is flagged, and its colours.
	 */
	private <T extends LayoutAttributes> T bind(T attrs, AttributeReader reader) {
		String id = reader.lookupNonEmpty("id");
		if (id != null)
			attrs.name = id;
		String start = reader.lookupNonEmpty("start");
		if (start != null) {
			if (id == null)
				attrs.name = nextId();
			int s = Integer.parseInt(start);
			String end = reader.lookupNonEmpty("end");
			attrs.styleInfo = new BoxMetrics(s, end != null ? Integer.parseInt(end) : s);
			attrs.extraInfo = new BoxAnnotation(id, flags != null && flags.get(s));
		}
		String color = reader.lookupNonEmpty("mathcolor");
		if (color != null)
			attrs.mathColor = new MColor(color);
		String background = reader.lookupNonEmpty("mathbackground");
		if (background != null)
			attrs.mathBackground = new MColor(background);
		return attrs;
	}

	private void applyVariant(MathStyle style, AttributeReader reader) {
		String variant = reader.lookupNonEmpty("mathvariant");
		if (variant != null)
			style.variant = MathStyle.MathVariant.valueOf(toCamelCase(variant));
	}

	private RowNode row(List children, FormulaRoot attrs) {
		RowNode row = new RowNode(attrs);
		row.setChildren(new ArrayList(children));
		return row;
	}

	/** The children as one box: the child itself when there is one, else a row of them. */
	private LayoutBox single(List children) {
		if (children.size() == 1)
			return (LayoutBox) children.get(0);
		return row(children, new FormulaRoot());
	}

	private LayoutBox child(List children, int i) {
		return i < children.size() ? (LayoutBox) children.get(i) : EmptyBox.EMPTY;
	}

	private void closeElement(String tag) {
		Frame frame = (Frame) stack.pop();
		if (!frame.tag.equals(tag))
			Log.w(TAG, "Closing " + tag + " inside " + frame.tag);
		MapReader reader = new MapReader(frame.attrs);
		List children = frame.children;
		LayoutBox box;
		switch (frame.tag) {
		case "math":
		case "mrow":
			box = row(children, bind(new FormulaRoot(), reader));
			break;
		case "mstyle": {
			StyleBox style = new StyleBox(bind(new Style(), reader));
			style.setEnclosed(single(children));
			box = style;
			break;
		}
		case "mfrac": {
			RenderOptions options = bind(new RenderOptions(), reader);
			String s;
			if ((s = reader.lookupNonEmpty("linethickness")) != null)
				options.colorSpec = parseThickness(s);
			if ((s = reader.lookupNonEmpty("numalign")) != null)
				options.horizontalAlign = parseAlignment(s);
			if ((s = reader.lookupNonEmpty("denomalign")) != null)
				options.verticalAlign = parseAlignment(s);
			FractionElement fraction = new FractionElement(options);
			fraction.setNumerator(child(children, 0));
			fraction.setDenominator(child(children, 1));
			box = fraction;
			break;
		}
		case "msqrt": {
			SqrtBox sqrt = new SqrtBox(bind(new LayoutAttributes(), reader));
			sqrt.setBase(single(children));
			box = sqrt;
			break;
		}
		case "mroot": {
			RootNode root = new RootNode(bind(new LayoutAttributes(), reader));
			root.setBase(child(children, 0));
			root.setIndex(child(children, 1));
			box = root;
			break;
		}
		case "msub": {
			GappedBox gaps = bind(new GappedBox(), reader);
			String s = reader.lookupNonEmpty("subscriptshift");
			if (s != null)
				gaps.gap = new MLength(s);
			SubNode sub = new SubNode(gaps);
			sub.setBase(child(children, 0));
			sub.setSubscript(child(children, 1));
			box = sub;
			break;
		}
		case "msup": {
			SupBox gaps = bind(new SupBox(), reader);
			String s = reader.lookupNonEmpty("superscriptshift");
			if (s != null)
				gaps.gap = new MLength(s);
			SupNode sup = new SupNode(gaps);
			sup.setBase(child(children, 0));
			sup.setSuperscript(child(children, 1));
			box = sup;
			break;
		}
		case "msubsup": {
			ScriptGaps gaps = bind(new ScriptGaps(), reader);
			String s;
			if ((s = reader.lookupNonEmpty("subscriptshift")) != null)
				gaps.subGap = new MLength(s);
			if ((s = reader.lookupNonEmpty("superscriptshift")) != null)
				gaps.superGap = new MLength(s);
			SubSupNode subsup = new SubSupNode(gaps);
			subsup.setBase(child(children, 0));
			subsup.setSubscript(child(children, 1));
			subsup.setSuperscript(child(children, 2));
			box = subsup;
			break;
		}
		case "munder": {
			UnderOverOptions options = bind(new UnderOverOptions(), reader);
			options.align = parseAlignment(reader.lookupOrDefault("align", "center"));
			options.stacked = "true".equals(reader.lookup("accentunder"));
			UnderElement under = new UnderElement(options);
			under.setBase(child(children, 0));
			under.setUnderscript(child(children, 1));
			box = under;
			break;
		}
		case "mover": {
			AlignBox options = bind(new AlignBox(), reader);
			options.alignment = parseAlignment(reader.lookupOrDefault("align", "center"));
			options.stretchy = "true".equals(reader.lookup("accent"));
			OverNode over = new OverNode(options);
			over.setBase(child(children, 0));
			over.setOverscript(child(children, 1));
			box = over;
			break;
		}
		case "munderover": {
			UnderOverSpec spec = bind(new UnderOverSpec(), reader);
			spec.align = parseAlignment(reader.lookupOrDefault("align", "center"));
			spec.hasUnderscript = "true".equals(reader.lookup("accentunder"));
			spec.hasOverscript = "true".equals(reader.lookup("accent"));
			UnderOverBox underOver = new UnderOverBox(spec);
			underOver.setBase(child(children, 0));
			underOver.setUnderscript(child(children, 1));
			underOver.setOverscript(child(children, 2));
			box = underOver;
			break;
		}
		case "mtable": {
			TableAttributes table = bind(new TableAttributes(), reader);
			String s;
			if ((s = reader.lookupNonEmpty("columnalign")) != null)
				table.columnAligns = parseList(s, TableAttributes.HorizontalAlign.class);
			if ((s = reader.lookupNonEmpty("rowalign")) != null)
				table.rowAligns = parseList(s, TableAttributes.VerticalAlign.class);
			if ((s = reader.lookupNonEmpty("align")) != null)
				table.rowAlign = new TableAttributes.Alignment(
						TableAttributes.VerticalAlign.valueOf(s.trim().split(" ")[0]));
			List rows = new ArrayList();
			for (Iterator it = children.iterator(); it.hasNext();) {
				Object c = it.next();
				rows.add(c instanceof TableRow ? c : tableRow(List.of(c), new CellAttributes()));
			}
			TableLayout layout = new TableLayout(table);
			layout.setRows(rows);
			box = layout;
			break;
		}
		case "mtr":
		case "mlabeledtr":
			box = tableRow(children, cellAttributes(reader));
			break;
		case "mtd": {
			CellNode cell = new CellNode(cellAttributes(reader));
			cell.setElement(single(children));
			box = cell;
			break;
		}
		case "mfenced": {
			String open = reader.lookupOrDefault("open", "(");
			String close = reader.lookupOrDefault("close", ")");
			OperatorBox first = new OperatorBox(dictionary.lookup(open, OperatorBox.Form.Prefix), open,
					OperatorBox.Form.Prefix);
			OperatorBox last = new OperatorBox(dictionary.lookup(close, OperatorBox.Form.Postfix), close,
					OperatorBox.Form.Postfix);
			box = new SeparatedRow(bind(new FormulaRoot(), reader), children, first, last,
					reader.lookup("separators"), dictionary);
			break;
		}
		case "mphantom": {
			PhantomNode phantom = new PhantomNode(bind(new LayoutAttributes(), reader));
			phantom.setEnclosed(single(children));
			box = phantom;
			break;
		}
		case "mpadded": {
			PaddedNode padded = new PaddedNode(bind(new LayoutAttributes(), reader));
			padded.setEnclosed(single(children));
			box = padded;
			break;
		}
		case "merror": {
			ErrorLayout error = new ErrorLayout(bind(new LayoutAttributes(), reader));
			error.setChild(single(children));
			box = error;
			break;
		}
		case "menclose": {
			NotationAttributes notation = notations(reader, "notation");
			StrikeDecorator enclose = new StrikeDecorator(bind(new LayoutAttributes(), reader));
			enclose.setElement(single(children));
			enclose.applyStyle(new MatrixCell(notation, null), 0);
			box = enclose;
			break;
		}
		case "mstack": {
			AlignedAttributes aligned = bind(new AlignedAttributes(), reader);
			String s;
			if ((s = reader.lookupNonEmpty("stackalign")) != null)
				aligned.alignment = AlignedAttributes.HorizontalAlign.valueOf(s);
			if ((s = reader.lookupNonEmpty("charalign")) != null)
				aligned.side = AlignedAttributes.Side.valueOf(s);
			StackBox stack = new StackBox(aligned);
			stack.getGroup().setChildren(stackLines(children));
			box = stack;
			break;
		}
		case "mlongdiv": {
			RowAttributes attrs = bind(new RowAttributes(), reader);
			RowAttributes.RowAlignment style = RowAttributes.RowAlignment.fromString(
					reader.lookupOrDefault("longdivstyle", "lefttop"));
			if (style != null)
				attrs.alignment2 = style;
			ScriptBox division = new ScriptBox(attrs);
			division.getGroup().setChildren(stackLines(children));
			box = division;
			break;
		}
		case "msgroup": {
			GroupAttributes group = bind(new GroupAttributes(), reader);
			String s;
			if ((s = reader.lookupNonEmpty("position")) != null)
				group.offset = Integer.parseInt(s);
			if ((s = reader.lookupNonEmpty("shift")) != null)
				group.step = Integer.parseInt(s);
			GroupLayout layout = new GroupLayout(group);
			layout.setChildren(stackLines(children));
			box = layout;
			break;
		}
		case "msrow": {
			RowBox row = new RowBox(rowSpec(reader));
			row.setColumns(stackCells(children));
			box = row;
			break;
		}
		case "msline": {
			MatrixStyle line = bind(new MatrixStyle(), reader);
			String s;
			if ((s = reader.lookupNonEmpty("length")) != null)
				line.columns = Integer.parseInt(s);
			if ((s = reader.lookupNonEmpty("position")) != null)
				line.rows = Integer.parseInt(s);
			if ((s = reader.lookupNonEmpty("mslinethickness")) != null)
				line.baseVariant = parseThickness(s);
			if ((s = reader.lookupNonEmpty("leftoverhang")) != null)
				line.spacing = new MLength(s);
			if ((s = reader.lookupNonEmpty("rightoverhang")) != null)
				line.gap = new MLength(s);
			box = new LineElement(line);
			break;
		}
		case "mscarries": {
			ChainedLayout carries = new ChainedLayout(rowSpec(reader));
			List cells = new ArrayList();
			for (Iterator it = children.iterator(); it.hasNext();) {
				Object c = it.next();
				cells.add(c instanceof MatrixCell ? c
						: new MatrixCell(notations(reader, "crossout"), decorate((LayoutBox) c)));
			}
			carries.setCells(cells);
			box = carries;
			break;
		}
		case "mscarry": {
			// Not a box: the cell goes straight to the enclosing mscarries.
			((Frame) stack.peek()).children.add(new MatrixCell(notations(reader, "crossout"),
					decorate(single(children))));
			return;
		}
		default:
			Log.w(TAG, "Unknown element " + frame.tag + ", laid out as a row");
			box = row(children, bind(new FormulaRoot(), reader));
			break;
		}
		add(box);
	}

	private TableRow tableRow(List children, CellAttributes attrs) {
		List cells = new ArrayList();
		for (Iterator it = children.iterator(); it.hasNext();) {
			Object c = it.next();
			if (c instanceof CellNode) {
				cells.add(c);
			} else {
				CellNode cell = new CellNode(new CellAttributes());
				cell.setElement((LayoutBox) c);
				cells.add(cell);
			}
		}
		TableRow row = new TableRow(attrs);
		row.setCells(cells);
		return row;
	}

	private CellAttributes cellAttributes(AttributeReader reader) {
		CellAttributes attrs = bind(new CellAttributes(), reader);
		String s;
		if ((s = reader.lookupNonEmpty("columnalign")) != null)
			attrs.columnAligns = parseList(s, TableAttributes.HorizontalAlign.class);
		if ((s = reader.lookupNonEmpty("rowalign")) != null)
			attrs.rowAlign = TableAttributes.VerticalAlign.valueOf(s.trim());
		return attrs;
	}

	private RowSpec rowSpec(AttributeReader reader) {
		RowSpec spec = bind(new RowSpec(), reader);
		String s = reader.lookupNonEmpty("position");
		if (s != null)
			spec.offset = Integer.parseInt(s);
		return spec;
	}

	private NotationAttributes notations(AttributeReader reader, String name) {
		NotationAttributes attrs = new NotationAttributes();
		attrs.notations = EnumSet.noneOf(NotationAttributes.Notation.class);
		String s = reader.lookupNonEmpty(name);
		if (s != null) {
			for (String n : s.trim().split("\\s+")) {
				Object notation = NotationAttributes.Notation.byName.get(n);
				if (notation != null)
					attrs.notations.add(notation);
			}
		}
		return attrs;
	}

	private StrikeDecorator decorate(LayoutBox element) {
		if (element instanceof StrikeDecorator)
			return (StrikeDecorator) element;
		if (element instanceof NumberBox)
			return new NumberElement((NumberBox) element);
		StrikeDecorator cell = new StrikeDecorator(new LayoutAttributes());
		cell.setElement(element);
		return cell;
	}

	/** The children of a stack as its lines: groups stay, anything else becomes a one-line row. */
	private List stackLines(List children) {
		List lines = new ArrayList();
		for (Iterator it = children.iterator(); it.hasNext();) {
			Object c = it.next();
			if (c instanceof AbstractGroupLayout) {
				lines.add(c);
			} else {
				RowBox row = new RowBox(new RowSpec());
				row.setColumns(stackCells(List.of(c)));
				lines.add(row);
			}
		}
		return lines;
	}

	/** The children of a stack row as its cells; a number takes one column per digit. */
	private List stackCells(List children) {
		List cells = new ArrayList();
		for (Iterator it = children.iterator(); it.hasNext();)
			cells.add(decorate((LayoutBox) it.next()));
		return cells;
	}

	private LayoutAttributes.Alignment parseAlignment(String s) {
		if ("left".equals(s))
			return LayoutAttributes.Alignment.Left;
		if ("right".equals(s))
			return LayoutAttributes.Alignment.Right;
		return LayoutAttributes.Alignment.Center;
	}

	/** A space-separated list whose last value repeats for every later index. */
	private <E extends Enum<E>> List parseList(String s, Class<E> type) {
		TableAttributes.RepeatingList list = new TableAttributes.RepeatingList();
		for (String v : s.trim().split("\\s+"))
			list.add(Enum.valueOf(type, v));
		return list;
	}
}
