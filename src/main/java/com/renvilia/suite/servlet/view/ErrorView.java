package com.renvilia.suite.servlet.view;

/**
 * Marks a view that reports errors.
 */
public interface ErrorView extends ResponseView {
}
