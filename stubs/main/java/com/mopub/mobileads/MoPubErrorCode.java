// Stand-in for the MoPub SDK: the reasons an ad fails.
package com.mopub.mobileads;

public enum MoPubErrorCode {
	NO_FILL, NETWORK_FAILURE, INTERNAL_ERROR
}
