/*
 * Holds one poll answer: its id, its text, its vote count and its share of the note's total as a
 * percent. It is Serializable so that it can travel inside a note.
 */
package selvavo.com.massapp.modelo;

import java.io.Serializable;

public class EncuestaItems implements Serializable {
    private int _id;
    private String _texto;
    private int index;
    private int _totalVotos;
    private double _percent;

    public int get_totalVotos(){
        return _totalVotos;
    }

    public void set_totalVotos(int a){
        _totalVotos = a;
    }

    /**
     * Counts one vote locally; the percent stays stale until the owning note's calculatePercent
     * runs.
     */
    public void sumarVoto(){ _totalVotos++; }

    public double get_percent(){
        return _percent;
    }

    public void set_percent(double a){
        _percent = a;
    }

    /**
     * Only the id and text appear, not the counts.
     */
    @Override
    public String toString() {
        return "EncuestaItems{" +
                "_id=" + _id +
                ", _texto='" + _texto + '\'' +
                '}';
    }

    public EncuestaItems(){}

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String get_texto() {
        return _texto;
    }

    public void set_texto(String _texto) {
        this._texto = _texto;
    }

    public EncuestaItems(int id, String texto){
        _id = id;
        _texto = texto;
    }

    public void setIndex(int a){
        index = a;
    }
}
