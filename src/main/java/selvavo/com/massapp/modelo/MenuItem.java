package selvavo.com.massapp.modelo;

/**
 * One drawer entry: its title, its icon and its data (the embedded page's URL for a section).
 */
public class MenuItem {
    private String titulo;
    private int resource;
    private String data;

    public MenuItem(String titulo, int resource, String data) {
        this.titulo = titulo;
        this.resource = resource;
        this.data = data;
    }

    public String getTitulo() {
        return titulo;
    }

    public int getResource() {
        return resource;
    }

    public String getData() {
        return data;
    }
}
