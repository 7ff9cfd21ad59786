// Stand-in for the legacy AdMob SDK's ad request (com.google.ads.AdRequest): a request with no
// targeting, which the stand-in AdView never sends.
package com.google.ads;

public class AdRequest {
}
