package selvavo.com.massapp.modelo;

/**
 * A subject of the contact form; id -1 is the "Seleccione Asunto" entry.
 */
public class Asuntos {
    private int id;
    private String titulo;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }
}
