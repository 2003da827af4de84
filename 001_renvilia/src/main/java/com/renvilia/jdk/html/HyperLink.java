package com.renvilia.jdk.html;

import java.io.Serializable;

/**
 * A link shown on a page (e.g. the action menu a servlet puts into the "links" request attribute).
 */
public class HyperLink implements Serializable {

private static final long serialVersionUID = 1L;

private final String mText;
private final String mUrl;

public HyperLink(String text, String url) {
	mText = text;
	mUrl = url;
}

public String getText() {
	return mText;
}

public String getUrl() {
	return mUrl;
}

}
