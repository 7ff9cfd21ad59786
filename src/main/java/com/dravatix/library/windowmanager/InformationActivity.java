/*
 * Runs the information screen. onCreate loads the phone layout, then initPhoneView sets up the
 * shared title bar, reloads the stored settings and fills in the newest-version label. The
 * setting, info and billing rows share one listener, which opens InformationDetailActivity with a
 * "mode" extra naming the tapped row. The title bar's left button is handled by the activity's own
 * onClick, which closes the screen.
 */
package com.dravatix.library.windowmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dravatix.hanlife.phone.R;
import com.dravatix.library.DEFINE;

public class InformationActivity extends Activity implements OnClickListener {
	private ImageButton cancelBT;
	private TextView my_newest_version;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information_activity_phone);
		initPhoneView();
	}

	private void initPhoneView() {
		DEFINE.initTitleLayout(this.getWindow(), DEFINE.MODE_INFOMATION);
		DEFINE.readSettingValue();
		
		cancelBT = (ImageButton) findViewById(R.id.btn_first_left);
		cancelBT.setOnClickListener(this);

		findViewById(R.id.relative_setting).setOnClickListener(
				phoneClickListener);
		findViewById(R.id.relative_info).setOnClickListener(phoneClickListener);
		findViewById(R.id.relative_billing).setOnClickListener(
				phoneClickListener);
		
		// Makes the info row visible whatever its visibility in the layout.
		findViewById(R.id.relative_info).setVisibility(View.VISIBLE);

		my_newest_version = (TextView) findViewById(R.id.tv_newest_version);
		my_newest_version.setTypeface(DEFINE.nanum_face);
		my_newest_version.setText(getString(R.string.newest_version) + " "
				+ DEFINE.DEF_NEWEST_APP_VERSION_NAME);

		((TextView) findViewById(R.id.tv_version_desc)).setTypeface(DEFINE.nanum_face);
	}

	private OnClickListener phoneClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The detail screen learns which section to show only from the "mode" string extra:
			// "setting", "info" or "billing".
			Intent intent = new Intent(InformationActivity.this,
					InformationDetailActivity.class);
			switch (v.getId()) {
			case R.id.relative_setting:
				intent.putExtra("mode", "setting");
				break;
			case R.id.relative_info:
				intent.putExtra("mode", "info");
				break;
			case R.id.relative_billing:
				intent.putExtra("mode", "billing");
				break;
			}
			startActivity(intent);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_first_left:
			// The transition is overridden right after finish, so this screen leaves with the down
			// animation and the screen beneath it appears with no entering animation.
			finish();
			overridePendingTransition(0, R.anim.down);
			break;
		}
	}

}
