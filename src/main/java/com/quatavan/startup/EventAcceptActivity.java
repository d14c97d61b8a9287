package com.quatavan.startup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatavan.ProgressActivity;
import com.quatavan.R;
import com.quatavan.database.auth.AuthUtil;
import com.quatavan.dictionary.Dictionary;

import java.util.HashMap;

public class EventAcceptActivity extends ProgressActivity implements Dictionary.DictionaryQueryCallback,
		View.OnClickListener {
	
	private static final String DICT_OK = "ok";
	private static final String DICT_CANCEL = "cancel";
	private static final String DICT_DEVICE_NO = "DIN";
	private static final String USER_DATA_COMPANY_NAME = "Cmp";
	private static final String USER_DATA_PICTURE_URL = "Banner";
	
	private Button mOkayButton;
	private Button mCancelButton;
	private TextView mTextView;
	private ImageView mImageView;

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.button_okay:
			setResult(RESULT_OK);
			finish();
			break;
			
		case R.id.button_cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().hide();
		showProgress(true, false);
		setContentView(R.layout.activity_event_accept);
		
		mOkayButton = (Button) findViewById(R.id.button_okay);
		mCancelButton = (Button) findViewById(R.id.button_cancel);
		mOkayButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
		
		mTextView = (TextView) findViewById(R.id.text);
		mImageView = (ImageView) findViewById(R.id.image);
		
		Dictionary.query(this, this, DICT_CANCEL, DICT_DEVICE_NO, DICT_OK);
	}
	
	@Override
	public void onDictionaryLoaded(HashMap<String, String> dictionary) {
		
		// Set buttons
		mOkayButton.setText(dictionary.get(DICT_OK));
		mCancelButton.setText(dictionary.get(DICT_CANCEL));
		
		//  Get data about the event
		AccountManager am = AccountManager.get(this);
		Account account = AuthUtil.getUserAccount(this);
		String companyName = am.getUserData(account, USER_DATA_COMPANY_NAME);
		String deviceIndex = am.getUserData(account, DICT_DEVICE_NO);
		
		// Set text
		String text = "%1$s: %2$s \n%3$s";
		text = String.format(text, dictionary.get(DICT_DEVICE_NO), deviceIndex, companyName);
		mTextView.setText(text);
		
		// Load image
		String pictureUrl = am.getUserData(account, USER_DATA_PICTURE_URL);
		ImageLoaderLite.setImage(mImageView, pictureUrl);
		
		showProgress(false, true);
	}

	@Override
	public void onDictionaryLoadFailed() {
		
	}
}
