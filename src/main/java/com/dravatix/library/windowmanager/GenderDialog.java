/*
 * Shows a two-choice gender picker from the gender_dialog layout, set up like the age picker.
 * build creates the dialog, and onCreate inflates the layout, applies the DEFINE typefaces and
 * wires both rows to this listener. onClick records the choice and closes the dialog.
 */
package com.dravatix.library.windowmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravatix.hanlife.phone.R;
import com.dravatix.library.DEFINE;

public class GenderDialog extends AlertDialog implements View.OnClickListener {
	private TextView title, description, maletext, femaletext;
	private RelativeLayout male, female;
	
	public static GenderDialog build(Context context) {
		return new GenderDialog(context);
	}
	protected GenderDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gender_dialog);
		
		title = (TextView) findViewById(R.id.dialog_title);
		description = (TextView) findViewById(R.id.dialog_message);
		
		maletext = (TextView) findViewById(R.id.maletext);
		femaletext = (TextView) findViewById(R.id.femaletext);
		
		title.setTypeface(DEFINE.nanum_bold_face);
		description.setTypeface(DEFINE.nanum_face);
		maletext.setTypeface(DEFINE.nanum_face);
		femaletext.setTypeface(DEFINE.nanum_face);
		
		male = (RelativeLayout) findViewById(R.id.button1); 
		male.setOnClickListener(this);
		female = (RelativeLayout) findViewById(R.id.button2); 
		female.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The male row passes "M" and the female row passes "F" to DEFINE.setGender, each time
		// with false; the two rows need different ids for these branches to separate.
		if(v.getId() == male.getId()) {
			DEFINE.setGender("M", false);
		}else if(v.getId() == female.getId()) {
			DEFINE.setGender("F", false);
		}
		
		// Closes the dialog after any click, whether or not a gender was recorded.
		dismiss();
	}

}
