/*
 * Shows a +1 button under a title chosen by the "locale" extra that EngineActivity passes in.
 * onCreate reads the extra and sets the title text; onResume sets up the button's click handling
 * each time the activity resumes. When the +1 flow returns RESULT_OK, the activity hands RESULT_OK
 * back to its caller and finishes.
 */
package com.cymeza.playslots;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.plus.PlusOneButton;

public class PlusOneActivity extends Activity
{
	private static final int PLUS_ONE_REQUEST_CODE = 0;
	private static final String URL = "https://play.google.com/store/apps/details?id=com.cymeza.playslots";

	/**
	 * Stays "US" only when the intent carries no extras at all.
	 */
	private String locale = "US";

	private PlusOneButton mPlusOneStandardButtonWithAnnotation;

	private TextView title;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.pluse_one_button_google);
		
		Bundle extras = getIntent().getExtras();		
		if (extras != null)
		{
			// If the extras lack "locale", this becomes null and the US title is shown.
			locale = extras.getString("locale");
		}

		title = (TextView) findViewById(R.id.titleTextView);

		mPlusOneStandardButtonWithAnnotation = (PlusOneButton) findViewById(R.id.plus_one_standard_ann_button);

		setLocaleText();
	}

	private void setLocaleText()
	{
		// The resource name is the title string with the locale appended. If no such string
		// exists, the US title is shown.
		title.setText(getStringResourceByName(getString(R.string.title_plus_one_button) + locale));
	}

	/**
	 * getIdentifier returns 0 when no string resource has that name; e.g. locale "FR" looks up the
	 * title string's text followed by FR.
	 */
	private String getStringResourceByName(String aString)
	{
	  int resId = getResources().getIdentifier(aString, "string", getPackageName());
	  if (resId == 0)
	    resId = R.string.title_plus_one_button_US;
	  String str = getString(resId);
	  return str;
	}
	
	protected void onResume()
	{
		super.onResume();
		
		// The button is set up on every resume; the layout it lives in already exists from
		// onCreate.
		mPlusOneStandardButtonWithAnnotation.initialize(URL, new PlusOneButton.OnPlusOneClickListener()
		{
			public void onPlusOneClick(Intent intent)
			{
				if (intent != null)
					startActivityForResult(intent, PLUS_ONE_REQUEST_CODE);
			}
		});
	}

	protected void onActivityResult(int requestCode, int responseCode, Intent intent)
	{
		// Any other result leaves this activity open and returns nothing to the caller.
		if ((requestCode == PLUS_ONE_REQUEST_CODE) && (responseCode == RESULT_OK))
		{
			setResult(RESULT_OK, new Intent());
			finish();
		}
	}
}
