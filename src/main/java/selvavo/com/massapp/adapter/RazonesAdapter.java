/*
 * Declares RazonesAdapter as a class with no fields or methods.
 */
package selvavo.com.massapp.adapter;

public class RazonesAdapter {}
