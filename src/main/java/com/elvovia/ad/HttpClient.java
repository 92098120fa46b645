/*
 * Fetches a URL by GET or POST and returns the response as ResourceData.
 */
package com.elvovia.ad;

/*pkg*/ interface HttpClient {
	ResourceData get(String url);
	ResourceData post(String url, String body);
}
