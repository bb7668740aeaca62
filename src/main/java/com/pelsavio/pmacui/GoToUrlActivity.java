/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.pelsavio.pmacui;

public class GoToUrlActivity {}
