/*
 * Subclasses call these helpers from their own code, and at most one progress dialog is tracked at
 * a time, so showing a new one first closes the previous one.
 */
package com.mivoria.mobile.common.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.cinix.mobile.record.R;

/**
 * Base of the app's screens: the up button finishes the screen, and the dialogs that the screens
 * share live here.
 */
public class CommonActionBarActivity extends AppCompatActivity {
	private ProgressDialog progressDialog;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning true marks the home item as handled, so the superclass does not process it as
		// well.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void showUpgradeDialog(int idMessage) {
		new AlertDialog.Builder(this).setTitle(R.string.upgrade)
				.setMessage(idMessage).setPositiveButton(R.string.ok, null)
				.show();
	}

	public void showInfoDialog(String title, String message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.ok, null).show();
	}

	public void showNoTokenDialog() {
		showInfoDialog(getString(R.string.no_token_title),
				getString(R.string.no_token));
	}

	/**
	 * The last two arguments make it indeterminate and not cancelable, so only
	 * dismissProgressDialog closes it.
	 */
	public void showProgressDialog(String info) {
		dismissProgressDialog();
		progressDialog = ProgressDialog.show(this, null, info, true, false);
	}

	/**
	 * Does nothing when no progress dialog is open, for example after dismissProgressDialog.
	 */
	public void setProcessDialogInfo(String info) {
		if (progressDialog != null) {
			progressDialog.setMessage(info);
		}
	}

	/**
	 * Clearing the field makes repeated calls do nothing and lets setProcessDialogInfo skip a
	 * dismissed dialog.
	 */
	public void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
