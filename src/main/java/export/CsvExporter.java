package export;

import android.app.Activity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import app.settings.ExportItem;
import us.evveno.android.graph.Table2DView;

/**
 * The rows of a 2D table as a CSV file: the table computes the rows from the first row chosen for
 * as many rows as asked; by default those on screen.
 */
public class CsvExporter implements ExportItem {
	private final Activity activity;
	private final Table2DView table;
	private long startRow;
	private int rowCount;

	public CsvExporter(Activity activity, Table2DView table) {
		this.activity = activity;
		this.table = table;
		long[] range = table.getVisibleRange(0);
		startRow = range[0];
		rowCount = (int) (range[1] - range[0]);
	}

	public long getStartRow() {
		return startRow;
	}

	public int getRowCount() {
		return rowCount;
	}

	public void setRange(long startRow, int rowCount) {
		this.startRow = startRow;
		this.rowCount = rowCount;
	}

	public String getText() {
		return table.exportCsv(startRow, rowCount);
	}

	@Override
	public void writeTo(FileOutputStream out) throws IOException {
		try (OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
			writer.write(getText());
		}
	}

	@Override
	public Long getSize() {
		return null; // the rows are computed while writing
	}

	@Override
	public String getTitle() {
		return activity.getTitle() + ".csv";
	}

	@Override
	public String getType() {
		return "text/csv";
	}

	@Override
	public void invalidate() {}
}
