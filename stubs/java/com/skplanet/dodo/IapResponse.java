// Stand-in for T store's IAP SDK (SK planet, com.skplanet.dodo): the answer IapPlugin hands to a
// RequestCallback, its JSON content as text.
package com.skplanet.dodo;

public class IapResponse {

    private final String content;

    IapResponse(String content) {
        this.content = content;
    }

    public String getContentToString() {
        return content;
    }
}
