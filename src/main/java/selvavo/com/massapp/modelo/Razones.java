/*
 * Declares a class with no fields or methods.
 */
package selvavo.com.massapp.modelo;

public class Razones {
}
