/*
 * Shows a modal age-group picker from the age_dialog layout, with one tappable row for each decade
 * from the 10s to the 50s. The build factory creates the dialog. Showing it runs onCreate, which
 * inflates the layout, applies the DEFINE typefaces and registers this dialog as the click
 * listener on all five rows. onClick then passes the chosen decade string to DEFINE.setAgeGroup
 * and closes the dialog.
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

public class AgeDialog extends AlertDialog implements View.OnClickListener {
	private TextView title, description;
	private TextView age10TV, age20TV, age30TV, age40TV, age50TV;
	private RelativeLayout btnAge10, btnAge20, btnAge30, btnAge40, btnAge50;
	
	/**
	 * The constructor is protected, so code outside the package and subclasses must create the
	 * dialog here; the caller still has to show it.
	 */
	public static AgeDialog build(Context context) {
		return new AgeDialog(context);
	}
	protected AgeDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.age_dialog);
		
		title = (TextView) findViewById(R.id.dialog_title);
		description = (TextView) findViewById(R.id.dialog_message);
		
		age10TV = (TextView) findViewById(R.id.age10text);
		age20TV = (TextView) findViewById(R.id.age20text);
		age30TV = (TextView) findViewById(R.id.age30text);
		age40TV = (TextView) findViewById(R.id.age40text);
		age50TV = (TextView) findViewById(R.id.age50text);
		
		title.setTypeface(DEFINE.nanum_bold_face);
		description.setTypeface(DEFINE.nanum_face);
		age10TV.setTypeface(DEFINE.nanum_face);
		age20TV.setTypeface(DEFINE.nanum_face);
		age30TV.setTypeface(DEFINE.nanum_face);
		age40TV.setTypeface(DEFINE.nanum_face);
		age50TV.setTypeface(DEFINE.nanum_face);
		
		btnAge10 = (RelativeLayout) findViewById(R.id.button1);
		btnAge10.setOnClickListener(this);
		btnAge20 = (RelativeLayout) findViewById(R.id.button2);
		btnAge20.setOnClickListener(this);
		btnAge30 = (RelativeLayout) findViewById(R.id.button3);
		btnAge30.setOnClickListener(this);
		btnAge40 = (RelativeLayout) findViewById(R.id.button4);
		btnAge40.setOnClickListener(this);
		btnAge50 = (RelativeLayout) findViewById(R.id.button5);
		btnAge50.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Rows are told apart by comparing view ids, so each button row needs its own id in the
		// layout; for example, a tap on button3 matches btnAge30 and passes "30" with false.
		if(v.getId() == btnAge10.getId()) {
			DEFINE.setAgeGroup("10", false);
		}else if(v.getId() == btnAge20.getId()) {
			DEFINE.setAgeGroup("20", false);
		}else if(v.getId() == btnAge30.getId()) {
			DEFINE.setAgeGroup("30", false);
		}else if(v.getId() == btnAge40.getId()) {
			DEFINE.setAgeGroup("40", false);
		}else if(v.getId() == btnAge50.getId()) {
			DEFINE.setAgeGroup("50", false);
		}
		// Runs after every click, so a view that matches no row still closes the dialog without
		// setting an age group.
		dismiss();
	}

}
