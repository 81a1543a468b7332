/*
 * Builds an error dialog from an ErrorInfo, offering to send a report when the error has a cause.
 * newInstance packs the message, the expression name and the stack text into arguments and draws
 * the given view into a static bitmap. onCreateDialog later hands that bitmap to an
 * ErrorReportTask run on a new thread. The Clear button calls onDialogAction on the parent
 * fragment or, failing that, on the host context, whichever implements DialogActionListener.
 */
package us.evveno.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.settings.ErrorInfo;

import java.io.PrintWriter;
import java.io.StringWriter;

import report.ErrorReportTask;

import us.evveno.android.R;

public class ErrorDialogFragment extends DialogFragment {

    /**
     * Static, so every instance shares it; the latest newInstance call decides which image a
     * report sends.
     */
    private static Bitmap screenshot;

	/**
	 * Called when the dialog's Clear button is pressed.
	 */
	public interface DialogActionListener {
		void onDialogAction();
	}

	public static ErrorDialogFragment newInstance(ErrorInfo errorInfo, View view) {
		ErrorDialogFragment fragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
		if (errorInfo != null) {
			args.putString("message", errorInfo.toString());
			args.putString("expression", errorInfo.name);
			if (errorInfo.cause != null) {
				args.putString("stack", stackTraceToString(errorInfo));
			}
		}
		// A null view clears any earlier screenshot, so a report then carries none.
		if (view != null) {
			ErrorDialogFragment.captureScreenshot(view);
		}
		else {
			ErrorDialogFragment.screenshot = null;
		}
		fragment.setArguments(args);
		return fragment;
	}

	// keeps the previous screenshot when the view has not been laid out yet
	private static void captureScreenshot(View view) {
		int height = view.getHeight();
		if (height <= 0) return;
		int width = view.getWidth();
		// The bitmap matches the view's current size and holds what view.draw renders onto it.
		screenshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screenshot);
		view.draw(canvas);
	}

    private static String stackTraceToString(ErrorInfo errorInfo) {
        // Returns null when there is no cause, which newInstance reads as no stack.
        if (errorInfo == null) return null;
        if (errorInfo.cause != null) {
            StringWriter errors = new StringWriter();
            errorInfo.cause.printStackTrace(new PrintWriter(errors));
            return errors.toString();
        }
        return null;
    }

    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();
        Bundle args = requireArguments();
        // Missing arguments fall back to empty text; stack stays null so the report branch is
        // skipped.
        final String message = args.getString("message", "");
        final String expression = args.getString("expression", "");
        final String stack = args.getString("stack", null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		// Send Report is offered only when a stack trace was captured; otherwise the dialog shows
		// just Close.
		if (stack != null) {
			alertDialogBuilder.setTitle(R.string.errorTitle);
			alertDialogBuilder.setCancelable(true);
			alertDialogBuilder.setPositiveButton(R.string.sendReport, (dialog, whichButton) -> {
				// The indeterminate, cancelable progress dialog goes to the task along with the
				// screenshot.
				ProgressDialog progress = ProgressDialog.show(context, "", context.getResources().getText(R.string.sendingReport), true, true);
				ErrorReportTask task = new ErrorReportTask(expression, stack, screenshot, progress, context);
				new Thread(task).start();
			});
			alertDialogBuilder.setNegativeButton(R.string.cancel, null);
		} else {
			alertDialogBuilder.setNegativeButton(R.string.close, null);
		}
		System.out.println("context="+context);
		final Fragment parent = this.getParentFragment();
		System.out.println("getParentFragment="+parent);
		// The parent fragment is preferred; the host context is used only when the parent is
		// absent or does not implement the listener.
		if (parent instanceof DialogActionListener) {
			alertDialogBuilder.setNeutralButton(R.string.clear,
					(dialog, whichButton) -> ((DialogActionListener)parent).onDialogAction());
        } else if (context instanceof DialogActionListener) {
            alertDialogBuilder.setNeutralButton(R.string.clear,
                    (dialog, whichButton) -> ((DialogActionListener) context).onDialogAction());
        }
		alertDialogBuilder.setMessage(message);
		return alertDialogBuilder.create();
	}
}
