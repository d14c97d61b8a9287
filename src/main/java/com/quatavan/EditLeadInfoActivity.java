/*
 * Shows one lead's details read-only and lets the user edit its star rating, six follow-up
 * checkboxes and note, then save or soft-delete it. onCreate reads the lead id from the intent,
 * starts two CursorLoaders (the lead row and the follow-up code names) and queries Dictionary for
 * every label text. Each of the three results arrives through its own callback, sets a loaded flag
 * and calls invalidateProgressStatus, which keeps the progress view up until all three flags are
 * true. Save and delete both update the same lead URI through the content resolver and finish the
 * activity only when a row changed.
 */
package com.quatavan;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quatavan.database.MyContentProvider;
import com.quatavan.dictionary.Dictionary;
import com.quatavan.settings.CustomiseFollowUpsDialog;

import java.sql.Timestamp;
import java.util.HashMap;

public class EditLeadInfoActivity extends ProgressActivity implements
		Dictionary.DictionaryQueryCallback, LoaderManager.LoaderCallbacks<Cursor> {

	private static final String DICT_JOB_TITLE = "jobTitle";
	private static final String DICT_VIEW_CV = "viewCV";
	private static final String DICT_MOBILE_TITLE = "mobile";
	private static final String DICT_PHONE_TITLE = "phone";
	private static final String DICT_NOTES_TITLE = "note";
	private static final String DICT_NOTES_HINT = "wroteNote";
	private static final String DICT_FOLLOWUP_CODES_TITLE = "custFU";
	private static final String DICT_DEFAULT_FOLLOWUP = "followup";
	private static final String DICT_COUNTRY_TITLE = "country";
	private static final String DICT_POSTCODE_TITLE = "postcode";
	private static final String DICT_COUNTY_TITLE = "county";
	private static final String DICT_CITY_TITLE = "city";
	private static final String DICT_ADDRESS1_TITLE = "address";
	private static final String DICT_ADDRESS2_TITLE = "address2";
	private static final String DICT_ADDRESS3_TITLE = "address3";
	private static final String DICT_SAVE = "done";
	/**
	 * DICT_DELETE and DICT_DEL_LEAD hold the same key, so the trash menu title and the delete
	 * prompt text come from one dictionary entry.
	 */
	private static final String DICT_DELETE = "delLead";
	private static final String DICT_DEL_LEAD = "delLead";
	private static final String DICT_POSITIVE = "yes";
	private static final String DICT_NEGATIVE = "no";

	/**
	 * Loader ids, matched in onCreateLoader, onLoadFinished and onLoaderReset to route each
	 * cursor.
	 */
	private static final int LEAD_INFO_LOADER = 0;
	private static final int FOLLOWUP_INFO_LOADER = 1;

	/**
	 * Required; onCreate throws if it is absent.
	 */
	public static final String EXTRA_LEAD_ID = "com.quatavan.extra.lead_id";

	/**
	 * Appended as the last path segment of the leads URI for the loader, save and delete.
	 */
	private String mLeadId;

	/**
	 * Stays null until onDictionaryLoaded; onPrepareOptionsMenu and showDeletePromptDialog check
	 * it before reading any label.
	 */
	private HashMap<String, String> mDictionary;
	private boolean mDictionaryLoaded;
	/**
	 * Held so onPause can dismiss an open delete prompt.
	 */
	private AlertDialog mDeleteDialog;

	private TextView mViewCompany;
	private TextView mViewName;
	private TextView mViewEmail;
	private TextView mViewJobTitle;
	private TextView mViewPhone;
	private TextView mViewMobile;
	private TextView mViewAddress;
	private TextView mViewAddress2;
	private TextView mViewAddress3;
	private TextView mViewCity;
	private TextView mViewCounty;
	private TextView mViewPostCode;
	private TextView mViewCountry;
	private TextView mViewNotes;
	private TextView mTitleViewNotes;
	private TextView mTitleViewJobTitle;
	private TextView mTitleViewMobile;
	private TextView mTitleViewPhone;
	private TextView mTitleViewAddress;
	private TextView mTitleViewAddress2;
	private TextView mTitleViewAddress3;
	private TextView mTitleViewCity;
	private TextView mTitleViewCounty;
	private TextView mTitleViewPostcode;
	private TextView mTitleViewCountry;
	private TextView mTitleViewFollowupCodes;
	private Button mButtonViewCV;

	private RatingBar mViewRatingBar;
	/**
	 * Slot i matches column followup(i+1) in load and save, and the follow-up code whose _id is i.
	 */
	private CheckBox[] mFollowupBoxes;
	/**
	 * Together with mDictionaryLoaded, these decide whether invalidateProgressStatus keeps the
	 * progress view up.
	 */
	private boolean mLeadInfoLoaded;
	private boolean mFollowUpInfoLoaded;

	/**
	 * Soft delete: the row is kept and only flagged, with the same requires_sync and modified
	 * columns attemptSave writes. Returns false when no row matched the id, and the caller then
	 * stays open.
	 */
	private boolean attemptDelete() {
		String currentTimestamp = new Timestamp(System.currentTimeMillis())
				.toString();

		ContentValues cv = new ContentValues();

		cv.put("requires_sync", 1);
		cv.put("is_deleted", 1);
		cv.put("modified", currentTimestamp);

		int affectedRows = getContentResolver().update(
				Uri.withAppendedPath(MyContentProvider.Uris.LEADS, mLeadId),
				cv, null, null);

		return affectedRows > 0;
	}

	/**
	 * Writes only the editable fields; the contact and address fields shown are never written
	 * back. Returns true when at least one row was updated.
	 */
	private boolean attemptSave() {
		String currentTimestamp = new Timestamp(System.currentTimeMillis())
				.toString();

		ContentValues cv = new ContentValues();

		// The cast truncates, so a rating of 3.5 is stored as 3.
		cv.put("starRating", (int) mViewRatingBar.getRating());
		// Flags are written as the strings "1" and "0"; onLeadInfoLoaded reads them back with
		// getInt and compares against 1.
		cv.put("followup1", mFollowupBoxes[0].isChecked() ? "1"
				: "0");
		cv.put("followup2", mFollowupBoxes[1].isChecked() ? "1"
				: "0");
		cv.put("followup3", mFollowupBoxes[2].isChecked() ? "1"
				: "0");
		cv.put("followup4", mFollowupBoxes[3].isChecked() ? "1"
				: "0");
		cv.put("followup5", mFollowupBoxes[4].isChecked() ? "1"
				: "0");
		cv.put("followup6", mFollowupBoxes[5].isChecked() ? "1"
				: "0");
		// Trimmed, so a note of only spaces is saved as an empty string.
		cv.put("note", mViewNotes.getText().toString().trim());

		cv.put("requires_sync", 1);
		// Setting is_deleted to 0 means saving a lead also clears any earlier delete flag on that
		// row.
		cv.put("is_deleted", 0);
		cv.put("modified", currentTimestamp);

		int affectedRows = getContentResolver().update(
				Uri.withAppendedPath(MyContentProvider.Uris.LEADS, mLeadId),
				cv, null, null);

		return affectedRows > 0;
	}

	/**
	 * Progress stays shown while any of the three sources is missing. For example, with the
	 * dictionary and lead row in but the follow-up names pending, the expression is true. The
	 * change is animated, unlike the first call in onCreate.
	 */
	private void invalidateProgressStatus() {
		showProgress(!mDictionaryLoaded || !mFollowUpInfoLoaded
				|| !mLeadInfoLoaded, true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fails fast, because every query and update below needs the lead id.
		if (!getIntent().hasExtra(EXTRA_LEAD_ID)) {
			throw new IllegalStateException(
					"This activity should have com.quatavan.extra.lead_id set as an extra");
		}

		// String.valueOf accepts an extra of any type, so a long 42 and a string "42" both give
		// "42".
		mLeadId = String.valueOf(getIntent().getExtras().get(EXTRA_LEAD_ID));

		// ProgressActivity.onCreate has already built the progress frame, so the progress view can
		// be shown before the layout is placed into it; it starts shown with no animation.
		showProgress(true, false);
		setContentView(R.layout.activity_edit_lead_info);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mTitleViewJobTitle = (TextView) findViewById(R.id.text_jobtitle_title);

		mTitleViewPhone = (TextView) findViewById(R.id.text_phone_title);
		mTitleViewMobile = (TextView) findViewById(R.id.text_mobile_title);

		mTitleViewAddress = (TextView) findViewById(R.id.text_address1_title);
		mTitleViewAddress2 = (TextView) findViewById(R.id.text_address2_title);
		mTitleViewAddress3 = (TextView) findViewById(R.id.text_address3_title);
		mTitleViewCity = (TextView) findViewById(R.id.text_city_title);
		mTitleViewCounty = (TextView) findViewById(R.id.text_county_title);
		mTitleViewPostcode = (TextView) findViewById(R.id.text_postcode_title);
		mTitleViewCountry = (TextView) findViewById(R.id.text_country_title);
		mTitleViewFollowupCodes = (TextView) findViewById(R.id.followUpTitle);
		
		mButtonViewCV = (Button) findViewById(R.id.button_view_cv);
		mButtonViewCV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CVUtil.createAndLoadCVurl(EditLeadInfoActivity.this, mLeadId);
			}
		});

		mViewCompany = (TextView) findViewById(R.id.text_company);
		mViewName = (TextView) findViewById(R.id.text_name);
		mViewEmail = (TextView) findViewById(R.id.text_email);

		mViewJobTitle = (TextView) findViewById(R.id.text_jobtitle);

		mViewPhone = (TextView) findViewById(R.id.text_phone);
		mViewMobile = (TextView) findViewById(R.id.text_mobile);

		mViewAddress = (TextView) findViewById(R.id.text_address1);
		mViewAddress2 = (TextView) findViewById(R.id.text_address2);
		mViewAddress3 = (TextView) findViewById(R.id.text_address3);
		mViewCity = (TextView) findViewById(R.id.text_city);
		mViewCounty = (TextView) findViewById(R.id.text_county);
		mViewPostCode = (TextView) findViewById(R.id.text_postcode);
		mViewCountry = (TextView) findViewById(R.id.text_country);

		mViewRatingBar = (RatingBar) findViewById(R.id.ratingBar);

		// Six boxes, matching columns followup1 to followup6.
		mFollowupBoxes = new CheckBox[6];
		mFollowupBoxes[0] = (CheckBox) findViewById(R.id.followup1);
		mFollowupBoxes[1] = (CheckBox) findViewById(R.id.followup2);
		mFollowupBoxes[2] = (CheckBox) findViewById(R.id.followup3);
		mFollowupBoxes[3] = (CheckBox) findViewById(R.id.followup4);
		mFollowupBoxes[4] = (CheckBox) findViewById(R.id.followup5);
		mFollowupBoxes[5] = (CheckBox) findViewById(R.id.followup6);

		mTitleViewNotes = (TextView) findViewById(R.id.textNoteTitle);
		mViewNotes = (TextView) findViewById(R.id.textNote);

		findViewById(R.id.customFollowUp).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						FragmentManager fm = getSupportFragmentManager();
						CustomiseFollowUpsDialog customFollowupFragment = new CustomiseFollowUpsDialog();
						customFollowupFragment.show(fm,
								"customise_followup_codes_dialog");
					}
				});

		// Results come back through onLoadFinished, which uses the id to pick the handler.
		getSupportLoaderManager().initLoader(LEAD_INFO_LOADER, null, this);
		getSupportLoaderManager().initLoader(FOLLOWUP_INFO_LOADER, null, this);

		// Every key passed here must be one read in onDictionaryLoaded, onPrepareOptionsMenu or
		// showDeletePromptDialog; a key left out would read back as null from the map.
		Dictionary.query(
				this,
				this,
				DICT_DEFAULT_FOLLOWUP, DICT_DELETE,
				DICT_FOLLOWUP_CODES_TITLE, DICT_NOTES_HINT, DICT_NOTES_TITLE,
				DICT_SAVE, DICT_MOBILE_TITLE, DICT_PHONE_TITLE,
				DICT_JOB_TITLE, DICT_VIEW_CV, DICT_ADDRESS1_TITLE,
				DICT_ADDRESS2_TITLE, DICT_ADDRESS3_TITLE, DICT_CITY_TITLE,
				DICT_COUNTRY_TITLE, DICT_COUNTY_TITLE, DICT_POSTCODE_TITLE,
				DICT_DEL_LEAD, DICT_POSITIVE, DICT_NEGATIVE);
	}

	/**
	 * Both loaders load the whole result, with no selection or sort order.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri uri = null;
		String[] projection = null;
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = null;

		switch (id) {
		case LEAD_INFO_LOADER:
			// One row addressed by id; the projection lists every column onLeadInfoLoaded reads.
			uri = Uri.withAppendedPath(MyContentProvider.Uris.LEADS, mLeadId);
			projection = new String[] { "serverId", "starRating", "note",
					"followup1", "followup2", "followup3",
					"followup4", "followup5", "followup6",
					"address", "address2", "address3",
					"city", "country", "postcode",
					"county", "contact_name", "jobTitle",
					"phone", "mobile", "company",
					"email" };
			break;
		case FOLLOWUP_INFO_LOADER:
			uri = MyContentProvider.Uris.FOLLOWUP_CODES;
			projection = new String[] { "_id", "name" };
			break;
		default:
			break;
		}

		return new CursorLoader(this, uri, projection, selection,
				selectionArgs, sortOrder);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit_lead_info, menu);
		return true;
	}

	/**
	 * Fills every label from the map, then stores it so the menu and delete prompt can use it.
	 */
	@Override
	public void onDictionaryLoaded(HashMap<String, String> dictionary) {
		mTitleViewAddress.setText(dictionary.get(DICT_ADDRESS1_TITLE));
		mTitleViewAddress2.setText(dictionary.get(DICT_ADDRESS2_TITLE));
		mTitleViewAddress3.setText(dictionary.get(DICT_ADDRESS3_TITLE));
		mTitleViewCity.setText(dictionary.get(DICT_CITY_TITLE));
		mTitleViewCounty.setText(dictionary.get(DICT_COUNTY_TITLE));
		mTitleViewPostcode.setText(dictionary.get(DICT_POSTCODE_TITLE));
		mTitleViewCountry.setText(dictionary.get(DICT_COUNTRY_TITLE));
		mTitleViewFollowupCodes.setText(dictionary
				.get(DICT_FOLLOWUP_CODES_TITLE));
		mTitleViewJobTitle.setText(dictionary.get(DICT_JOB_TITLE));
		mTitleViewMobile.setText(dictionary.get(DICT_MOBILE_TITLE));
		mTitleViewNotes.setText(dictionary.get(DICT_NOTES_TITLE));
		mTitleViewPhone.setText(dictionary.get(DICT_PHONE_TITLE));
		
		mButtonViewCV.setText(dictionary.get(DICT_VIEW_CV));

		mViewNotes.setHint(dictionary.get(DICT_NOTES_HINT));

		// Only boxes still without text get the default label. If the follow-up names loaded first
		// they are kept; if the dictionary came first, the default is later overwritten by
		// onFollowupCodeNamesLoaded.
		for (CheckBox checkbox : mFollowupBoxes) {
			if (TextUtils.isEmpty(checkbox.getText().toString())) {
				checkbox.setText(dictionary.get(DICT_DEFAULT_FOLLOWUP));
			}
		}

		mDictionary = dictionary;
		// The menu was refused in onPrepareOptionsMenu while mDictionary was null; this asks for
		// it to be prepared again.
		supportInvalidateOptionsMenu();
		mDictionaryLoaded = true;
		invalidateProgressStatus();
	}

	@Override
	public void onDictionaryLoadFailed() {
	}

	/**
	 * Sets each follow-up checkbox label from its code name.
	 */
	private void onFollowupCodeNamesLoaded(Cursor cursor) {
		if (cursor.moveToFirst()) {
			do {
				// The _id column is used directly as the index into
				// the mFollowupBoxes array.
				int followUpId = cursor.getInt(cursor
						.getColumnIndexOrThrow("_id"));
				String followUp = cursor.getString(cursor
						.getColumnIndex("name"));
				// An _id outside 0..5 would throw ArrayIndexOutOfBoundsException.
				mFollowupBoxes[followUpId].setText(followUp);
			} while (cursor.moveToNext());
		}

		// Set even when the cursor has no rows, so the progress view can still be hidden.
		mFollowUpInfoLoaded = true;
	}

	/**
	 * Copies one lead row into the views. With no row, every view keeps its current content, but
	 * the flag is still set.
	 */
	private void onLeadInfoLoaded(Cursor cursor) {
		if (cursor.moveToFirst()) {
			// Any stored value other than 1 leaves the box unchecked.
			mFollowupBoxes[0]
					.setChecked(cursor.getInt(cursor
							.getColumnIndexOrThrow("followup1")) == 1);
			mFollowupBoxes[1]
					.setChecked(cursor.getInt(cursor
							.getColumnIndexOrThrow("followup2")) == 1);
			mFollowupBoxes[2]
					.setChecked(cursor.getInt(cursor
							.getColumnIndexOrThrow("followup3")) == 1);
			mFollowupBoxes[3]
					.setChecked(cursor.getInt(cursor
							.getColumnIndexOrThrow("followup4")) == 1);
			mFollowupBoxes[4]
					.setChecked(cursor.getInt(cursor
							.getColumnIndexOrThrow("followup5")) == 1);
			mFollowupBoxes[5]
					.setChecked(cursor.getInt(cursor
							.getColumnIndexOrThrow("followup6")) == 1);

			// Company, name and email have no separate label, so only the value view is hidden
			// when empty.
			setTextAndVisibility(cursor.getString(cursor
					.getColumnIndexOrThrow("company")), mViewCompany);
			setTextAndVisibility(cursor.getString(cursor
					.getColumnIndexOrThrow("contact_name")), mViewName);
			setTextAndVisibility(cursor.getString(cursor
					.getColumnIndexOrThrow("email")), mViewEmail);

			// Each labelled field also hides its title view when the value is empty, so no label
			// is left with nothing under it.
			setTextAndVisibility(cursor.getString(cursor
					.getColumnIndexOrThrow("jobTitle")), mViewJobTitle,
					mTitleViewJobTitle);
			setTextAndVisibility(cursor.getString(cursor
					.getColumnIndexOrThrow("phone")), mViewPhone,
					mTitleViewPhone);
			setTextAndVisibility(cursor.getString(cursor
					.getColumnIndexOrThrow("mobile")), mViewMobile,
					mTitleViewMobile);
			setTextAndVisibility(cursor.getString(cursor
					.getColumnIndexOrThrow("address")), mViewAddress,
					mTitleViewAddress);
			setTextAndVisibility(cursor.getString(cursor
					.getColumnIndexOrThrow("address2")), mViewAddress2,
					mTitleViewAddress2);
			setTextAndVisibility(cursor.getString(cursor
					.getColumnIndexOrThrow("address3")), mViewAddress3,
					mTitleViewAddress3);
			setTextAndVisibility(cursor.getString(cursor
					.getColumnIndexOrThrow("city")), mViewCity,
					mTitleViewCity);
			setTextAndVisibility(cursor.getString(cursor
					.getColumnIndexOrThrow("postcode")), mViewPostCode,
					mTitleViewPostcode);
			setTextAndVisibility(cursor.getString(cursor
					.getColumnIndexOrThrow("county")), mViewCounty,
					mTitleViewCounty);
			setTextAndVisibility(cursor.getString(cursor
					.getColumnIndexOrThrow("country")), mViewCountry,
					mTitleViewCountry);

			mViewNotes.setText(cursor.getString(cursor
					.getColumnIndexOrThrow("note")));

			// The contact name is used both as the activity title and in the name field.
			setTitle(cursor.getString(cursor
					.getColumnIndexOrThrow("contact_name")));

			mViewRatingBar.setRating(cursor.getInt(cursor
					.getColumnIndexOrThrow("starRating")));
		}

		mLeadInfoLoaded = true;
	}

	/**
	 * Clearing the flag brings the progress view back until the loader delivers again.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case LEAD_INFO_LOADER:
			mLeadInfoLoaded = false;
			break;
		case FOLLOWUP_INFO_LOADER:
			mFollowUpInfoLoaded = false;
			break;

		default:
			break;
		}

		invalidateProgressStatus();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case LEAD_INFO_LOADER:
			onLeadInfoLoaded(cursor);
			break;
		case FOLLOWUP_INFO_LOADER:
			onFollowupCodeNamesLoaded(cursor);
			break;
		default:
			break;
		}

		invalidateProgressStatus();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item handled here, and defers to the superclass otherwise.
		boolean returnValue = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			break;
		case R.id.action_save:
			// When no row was updated the activity stays open with the edits still in the views.
			if (attemptSave()) {
				finish();
			}
			break;
		case R.id.action_trash:
			showDeletePromptDialog();
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}

		return returnValue;
	}

	@Override
	protected void onPause() {
		// Dismissing here keeps the dialog from outliving the activity's window; the next trash
		// tap builds a new one.
		if (mDeleteDialog != null) {
			mDeleteDialog.dismiss();
			mDeleteDialog = null;
		}

		super.onPause();
	}

	/**
	 * Returning false keeps the menu from showing until the dictionary has arrived, since both
	 * titles come from it.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (mDictionary == null) {
			return false;
		}

		menu.findItem(R.id.action_save).setTitle(mDictionary.get(DICT_SAVE));
		menu.findItem(R.id.action_trash).setTitle(mDictionary.get(DICT_DELETE));

		return true;
	}

	/**
	 * Shows text in textView and gives textView and every dependent the same visibility. Null or
	 * empty text hides all of them: text "" with a title view leaves both GONE, and text "Leeds"
	 * leaves both VISIBLE.
	 */
	private void setTextAndVisibility(String text, TextView textView,
			View... dependents) {
		textView.setText(text);

		int visibility = TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
		textView.setVisibility(visibility);

		for (View view : dependents) {
			view.setVisibility(visibility);
		}
	}

	/**
	 * Asks for confirmation before the soft delete. Does nothing before the dictionary loads,
	 * because the message and both button labels come from it.
	 */
	private void showDeletePromptDialog() {
		if (mDictionary == null) {
			return;
		}

		TextView alertView = (TextView) getLayoutInflater().inflate(
				R.layout.dialog_delete_warning, null);
		alertView.setText(mDictionary.get(DICT_DEL_LEAD));

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
				.setView(alertView)
				.setPositiveButton(mDictionary.get(DICT_POSITIVE),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The activity finishes only when a row was flagged; the dialog is
								// dismissed either way.
								if (attemptDelete()) {
									finish();
								}

								dialog.dismiss();
							}
						})
				.setNegativeButton(mDictionary.get(DICT_NEGATIVE),
						new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		mDeleteDialog = alertBuilder.create();
		mDeleteDialog.show();
	}

}
