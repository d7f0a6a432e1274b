/*
 * A plain holder of three strings that the list screens fill and read through getters and setters;
 * nothing is checked, and each field stays null until it is set.
 */
package selvavo.com.massapp.modelo;

/**
 * One row of the list screens (team, values, reasons, videos).
 */
public class Equipo {
    private String imagen;
    private String nombre;
    private String titulo;

    public String getImagen() {
        return imagen;
    }

    public void setImagen(String imagen) {
        this.imagen = imagen;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }
}
