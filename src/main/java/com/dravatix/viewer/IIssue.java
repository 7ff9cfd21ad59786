package com.dravatix.viewer;

// An issue as the reader and billing see it.
public interface IIssue {

    /**
     * The reader hands this back as "issueId" when it closes.
     */
    String getIssueId();

    String getProductId();

    // the folder the issue's content is installed in
    String getContentPath();
}
