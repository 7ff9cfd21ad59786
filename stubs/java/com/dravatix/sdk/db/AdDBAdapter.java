// Stand-in for the Dravatix ad SDK's ad database (com.dravatix.sdk.db.AdDBAdapter), used by
// IssueHandler.deleteIssue: the stand-in ad views store no ads, so there is none to delete.
package com.dravatix.sdk.db;

import android.content.Context;

public class AdDBAdapter {

    public AdDBAdapter(Context context) {
    }

    public AdDBAdapter open() {
        return this;
    }

    // removes the ads kept for the issue: none are kept here
    public void deleteIssue(String issueId) {
    }

    public void close() {
    }
}
