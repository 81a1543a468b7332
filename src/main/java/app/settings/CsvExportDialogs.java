package app.settings;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import export.CsvExporter;
import us.evveno.android.R;
import us.evveno.android.util.ShareContentProvider;

/**
 * Asks for the first row and the number of rows of a table export, then shares the CSV.
 */
public class CsvExportDialogs {

	public static AlertDialog createCsvDialog(final Activity activity, final CsvExporter exporter) {
		final EditText start = new EditText(activity);
		start.setId(R.id.csvStartRow);
		start.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		start.setHint(R.string.csv_start_row);
		start.setText(String.valueOf(exporter.getStartRow()));
		final EditText count = new EditText(activity);
		count.setId(R.id.csvRowCount);
		count.setInputType(InputType.TYPE_CLASS_NUMBER);
		count.setHint(R.string.csv_row_count);
		count.setText(String.valueOf(exporter.getRowCount()));
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(start);
		layout.addView(count);
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.save_table_as_csv_menu)
				.setView(layout)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					try {
						exporter.setRange(Long.parseLong(start.getText().toString()),
								Integer.parseInt(count.getText().toString()));
					} catch (NumberFormatException e) {
						return; // the range stays as it was: nothing is shared
					}
					String name = exporter.getTitle();
					ShareContentProvider.setItem(name, exporter);
					activity.startActivity(Intent.createChooser(
							ShareContentProvider.createShareIntent(name, exporter.getType()),
							activity.getString(R.string.save_table_as_csv_menu)));
				})
				.create();
	}
}
