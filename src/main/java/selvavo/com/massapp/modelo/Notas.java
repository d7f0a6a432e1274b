/*
 * Models a news note that may also carry a poll: text fields, an image path, a day and a month,
 * and for polls a list of answers with vote totals and a participation flag. The caller raises the
 * note's vote count and the chosen answer's count separately, after which calculatePercent writes
 * each answer's share. The class is Serializable, so a whole note, with its answers, can be passed
 * in an Intent.
 */
package selvavo.com.massapp.modelo;

import java.io.Serializable;
import java.util.ArrayList;

public class Notas implements Serializable {
    private int id;
    private String titulo;
    private String descripcion;
    private String imagen;
    private String descripcionLarga;
    private String dia;
    private String mes;
    private boolean isPoll;
    private ArrayList<EncuestaItems> _items;
    private int totalVotos;
    private String encuestaTitulo;
    /**
     * 1 marks that this device has voted; the adapter treats every other value as not voted.
     */
    private int encuestaParticipo;

    public String getEncuestaTitulo() {
        return encuestaTitulo;
    }

    public void setEncuestaTitulo(String t){
        encuestaTitulo = t;
    }

    public int getEncuestaParticipo(){
        return encuestaParticipo;
    }

    public void setEncuestaParticipo(int a){
        encuestaParticipo = a;
    }

    public Notas(){}

    public int getTotalVotos(){
        return totalVotos;
    }

    public void setTotalVotos(int a){
        totalVotos = a;
    }

    /**
     * Integer arithmetic truncates each share before it is stored: 3 votes of 8 give 300 / 8 = 37,
     * stored as 37.0. Each answer's count is divided by the note's own total, so that total must
     * be raised before this runs.
     */
    public void calculatePercent(){
        for(EncuestaItems encuestaItem : _items){
            encuestaItem.set_percent(encuestaItem.get_totalVotos() * 100 / totalVotos);
        }
    }

    public void setPoll(boolean t){
        isPoll = t;
    }

    /**
     * Linear search that returns the first answer with a matching id, or null when none matches.
     */
    public EncuestaItems findPollAnswerById(int id){
        EncuestaItems item;
        for(int i =0; i < _items.size(); i++){
            item = _items.get(i);
            if(item.get_id() == id)
                return item;
        }
        return null;
    }

    public ArrayList<EncuestaItems> get_items() {
        return _items;
    }

    public void set_items(ArrayList<EncuestaItems> _items) {
        this._items = _items;
    }

    /**
     * Builds a plain note with isPoll false; _items stays null.
     */
    public Notas(int id, String titulo, String descripcion, String imagen,
                 String descripcionLarga, String dia, String mes) {
        this.isPoll = false;
        this.id = id;
        this.titulo = titulo;
        this.descripcion = descripcion;
        this.descripcionLarga = descripcionLarga;
        this.imagen = imagen;
        this.dia = dia;
        this.mes = mes;
    }

    public boolean isPoll(){
        return this.isPoll;
    }

    public ArrayList<EncuestaItems> getPoll(){
        return this._items;
    }

    /**
     * Builds a poll with its answers; the vote total and participation start at 0.
     */
    public Notas(Boolean isPoll, String titulo, ArrayList<EncuestaItems> items){
        this.isPoll = isPoll;
        this.titulo = titulo;
        this._items = items;
    }

    public String getDescripcionLarga() {
        return descripcionLarga;
    }

    public void setDescripcionLarga(String descripcionLarga) {
        this.descripcionLarga = descripcionLarga;
    }

    public String getDia() {
        return dia;
    }

    public void setDia(String dia) {
        this.dia = dia;
    }

    public String getMes() {
        return mes;
    }

    /**
     * Stores the month uppercased, so mar becomes MAR; the month must not be null.
     */
    public void setMes(String mes) {
        this.mes = mes.toUpperCase();
    }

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

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getImagen() {
        return imagen;
    }

    public void setImagen(String imagen) {
        this.imagen = imagen;
    }
}
