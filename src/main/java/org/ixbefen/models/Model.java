package org.ixbefen.models;

/**
 * Base of the plug-in's model classes.
 */
public class Model {

}
