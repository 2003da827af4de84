package com.renvilia.jdk.html;

/**
 * A link shown on a page (e.g. the action menu a servlet puts into the "links" request attribute).
 */
public class HyperLink {

}
