/*
 * A dialog for one social network, chosen by kind as SnsHandler.FACEBOOK or SnsHandler.TWITTER,
 * with cancel, login/logout and share buttons. onCreate gets the matching handler and labels the
 * login button by its logged-in state. onClick then toggles the session or starts
 * N2GViewerShareActivity to share the first database issue's large cover.
 */
package com.dravatix.library.windowmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dravatix.hanlife.phone.R;
import com.dravatix.library.DEFINE;
import com.dravatix.library.dbmanager.Issue;
import com.dravatix.library.dbmanager.IssueHandler;
import com.dravatix.sns.FacebookHandler;
import com.dravatix.sns.SnsHandler;
import com.dravatix.sns.TwitterHandler;
import com.dravatix.viewer.N2GViewerShareActivity;

public class SnsDialog extends AlertDialog implements View.OnClickListener {

	private ImageButton share, btnCancel, login_out;
	private Context mContext;
	private FacebookHandler mFacebook;
	private TwitterHandler mTwitter;
	private TextView logintxt;
	/**
	 * Fixed at construction. It decides which of mFacebook or mTwitter onCreate sets, and the
	 * other stays null.
	 */
	private int mKind;
	
	/**
	 * Factory over the protected constructor. The layout and listeners are built only when the
	 * dialog is first shown, in onCreate.
	 */
	public static SnsDialog build(Context context, int kind){
		return new SnsDialog(context, kind);
	}
	
	protected SnsDialog(Context context, int kind) {
		super(context);
		// Login casts this context to Activity, so a non-Activity context makes login throw
		// ClassCastException.
		mContext = context;
		mKind = kind;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sns_dialog);

		
		btnCancel = (ImageButton)findViewById(R.id.cancel);
		btnCancel.setOnClickListener(this);
		
		login_out =(ImageButton) findViewById(R.id.login_out);
		login_out.setOnClickListener(this);
		
		logintxt = (TextView) findViewById(R.id.logintxt);
		
		// 0: Facebook, 1: Twitter
		if(mKind == SnsHandler.FACEBOOK){
			mFacebook = FacebookHandler.getInstance(mContext);
			if(mFacebook.isLogged())
				logintxt.setText(R.string.sns_logout);
			else
				logintxt.setText(R.string.sns_login);
		}
		else if(mKind == SnsHandler.TWITTER){
			mTwitter = TwitterHandler.getInstance(mContext);
			if(mTwitter.isLogged())
				logintxt.setText(R.string.sns_logout);
			else
				logintxt.setText(R.string.sns_login);
		}
		
		share = (ImageButton)findViewById(R.id.share);
		share.setOnClickListener(this);
		
		
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == btnCancel.getId()) {
			dismiss();
		} else if (v.getId() == login_out.getId()) {
			// Logs out when logged in, as the label says, else opens the login. With another kind,
			// neither happens but the dialog still closes.
			if(mKind == SnsHandler.FACEBOOK){
				if(mFacebook.isLogged())
					mFacebook.logout(mContext, null);
				else
					mFacebook.login((Activity) mContext, null);
			}
			else if(mKind == SnsHandler.TWITTER){
				if(mTwitter.isLogged())
					mTwitter.logout(mContext, null);
				else
					mTwitter.login((Activity) mContext, null);
			}
			
			dismiss();
		} else if (v.getId() == share.getId()) {

			// Shares the first issue of the database list, not a chosen issue; its large cover
			// file and name fill the share extras.
			Issue issue = IssueHandler.me().getDbList().get(0);
			String mFilePath = DEFINE.DEF_MAGAZINE_COVER_DIRECTORY
					+ issue.getMyLargeCoverPath();
			String snsTitle = mContext.getString(com.dravatix.billing.R.string.share_title, "\n"
					+ mContext.getString(com.dravatix.billing.R.string.app_name) + " " + issue.getIssueName());
			// Both kinds send the same extras, with page fixed at 1 and only "type" differing. Any
			// other kind does nothing, and the dialog stays open.
			if (mKind == SnsHandler.FACEBOOK) {
				dismiss();
				Intent intent = new Intent(mContext,
						N2GViewerShareActivity.class);
				intent.putExtra("type", SnsHandler.FACEBOOK);
				intent.putExtra("file", mFilePath);
				intent.putExtra("page", 1);
				intent.putExtra("title", snsTitle);
				intent.putExtra("message", issue.getIssueName());
				mContext.startActivity(intent);
			} else if (mKind == SnsHandler.TWITTER) {
				dismiss();
				Intent intent = new Intent(mContext,
						N2GViewerShareActivity.class);
				intent.putExtra("type", SnsHandler.TWITTER);
				intent.putExtra("file", mFilePath);
				intent.putExtra("page", 1);
				intent.putExtra("title", snsTitle);
				intent.putExtra("message", issue.getIssueName());
				mContext.startActivity(intent);
			}
		}
	}

}
