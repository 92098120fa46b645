// Stand-in for the MoPub SDK: the reasons an ad fails.
package com.mopub.mobileads;

public enum MoPubErrorCode {
	NO_FILL
}
