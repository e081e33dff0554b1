/*
 * Model subclass holding a private string-to-string map of extras, initially empty.
 */
package org.ixbefen.models;

import java.util.HashMap;

public class AppData extends Model {
	
	private HashMap<String, String> extras = new HashMap<String, String>();

}
