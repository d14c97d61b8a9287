package com.quatavan.startup;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quatavan.ProgressActivity;
import com.quatavan.R;
import com.quatavan.dictionary.Dictionary;

import java.util.HashMap;

public class TsAndCsActivity extends ProgressActivity implements Dictionary.DictionaryQueryCallback,
		View.OnClickListener {

	private static final String DICT_KEY_TITLE = "tcTitle";
	private static final String DICT_KEY_TC = "tc";
	private static final String DICT_KEY_DECLINE = "decline";
	private static final String DICT_KEY_CONFIRM = "confirm";
	private TextView mTsAndCsTextView;
	private Button mAcceptButton;
	private Button mDeclineButton;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_accept:
			setResult(RESULT_OK);
			finish();
			break;
			
		case R.id.button_decline:
			setResult(RESULT_CANCELED);
			finish();
			break;

		default:
			break;
		}
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		
		showProgress(true, false);
		setContentView(R.layout.activity_terms_and_conditions);
		
		mTsAndCsTextView = (TextView) findViewById(android.R.id.text1);
		mAcceptButton = (Button) findViewById(R.id.button_accept);
		mDeclineButton = (Button) findViewById(R.id.button_decline);
		
		mAcceptButton.setOnClickListener(this);
		mDeclineButton.setOnClickListener(this);
		
		Dictionary.query(this, this, DICT_KEY_CONFIRM, DICT_KEY_DECLINE, 
				DICT_KEY_TITLE, DICT_KEY_TC);
	}

	
	@Override
	public void onDictionaryLoaded(HashMap<String, String> dictionary) {
		
		setTitle(dictionary.get(DICT_KEY_TITLE));
		mTsAndCsTextView.setText(dictionary.get(DICT_KEY_TC));
		mAcceptButton.setText(dictionary.get(DICT_KEY_CONFIRM));
		mDeclineButton.setText(dictionary.get(DICT_KEY_DECLINE));
		
		showProgress(false, true);
	}

	
	@Override
	public void onDictionaryLoadFailed() {
		
	}

}
