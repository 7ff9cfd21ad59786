/*
 * Builds a sharing dialog with three share targets and a close control, assembled through the
 * nested Builder. Callers store any of the three click listeners on the Builder and then call
 * create(), which inflates the layout into a themed dialog and wires each target view whose
 * listener is set. The listeners are read only inside create(), so they must be set before it is
 * called; setting one afterwards does not reach a dialog already built. The setters return void,
 * so calls cannot be chained.
 */
package com.dravatix.viewer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ShareDialog extends Dialog{
        
        public ShareDialog(Context context) {
                super(context);
        }
        
        public ShareDialog(Context context, int themeResId) {
                super(context, themeResId);
        }

        public static class Builder {
                /**
                 * Used only in create(), both to obtain the inflater and as the dialog's context.
                 */
                private Context context;
                private OnClickListener facebookButtonClickListener;
                private OnClickListener twitterButtonClickListener;
                private OnClickListener emailButtonClickListener;

                public Builder(Context context) {
                        this.context = context;
                }

                /**
                 * Replaces any earlier listener; passing null leaves the Facebook view without a
                 * click handler in the next create().
                 */
                public void setOnFacebookClickListener(OnClickListener listener) {
                        facebookButtonClickListener = listener;
                }
                
                public void setOnTwitterClickListener(OnClickListener listener) {
                        twitterButtonClickListener = listener;
                }
                
                public void setOnEmailClickListener(OnClickListener listener) {
                        emailButtonClickListener = listener;
                }
                
                /**
                 * Each call inflates a fresh layout and returns a new dialog, so one Builder can
                 * produce several independent dialogs with the listeners current at that moment.
                 */
                public ShareDialog create() {
                        final LayoutInflater inflater = (LayoutInflater) context
                                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // instantiate the dialog with the custom Theme
                        final ShareDialog dialog = new ShareDialog(context, R.style.ShareDialog);
                        View layout = inflater.inflate(R.layout.viewer_res_layout_share_dialog, null);
                        dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT));
                        // A target whose listener is null gets no click handler, so tapping it
                        // does nothing and the dialog stays open.
                        if (facebookButtonClickListener != null) {
                                layout.findViewById(R.id.iv_facebook)
                                                .setOnClickListener(new View.OnClickListener() {
                                                        public void onClick(View v) {
                                                                // All three targets report
                                                                // DialogInterface.BUTTON_POSITIVE, so a listener
                                                                // shared between targets cannot tell them apart from
                                                                // the which argument; the tap does not dismiss the
                                                                // dialog, so the listener must do that if wanted.
                                                                facebookButtonClickListener.onClick(dialog,
                                                                                DialogInterface.BUTTON_POSITIVE);
                                                        }
                                                });
                        }
                        if (twitterButtonClickListener != null) {
                                layout.findViewById(R.id.iv_twitter)
                                                .setOnClickListener(new View.OnClickListener() {
                                                        public void onClick(View v) {
                                                                twitterButtonClickListener.onClick(dialog,
                                                                                DialogInterface.BUTTON_POSITIVE);
                                                        }
                                                });
                        }
                        if (emailButtonClickListener != null) {
                                layout.findViewById(R.id.iv_email)
                                                .setOnClickListener(new View.OnClickListener() {
                                                        public void onClick(View v) {
                                                                emailButtonClickListener.onClick(dialog,
                                                                                DialogInterface.BUTTON_POSITIVE);
                                                        }
                                                });
                        }
                        // Wired regardless of the listeners, so the layout must contain iv_close
                        // or findViewById returns null and this call throws.
                        layout.findViewById(R.id.iv_close)
                        .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                        dialog.dismiss();
                                }
                        });
                        dialog.setContentView(layout);
                        return dialog;
                }

        }

}
