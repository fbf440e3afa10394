package org.syverix.essential;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * La clase <code>StringFast</code> envuelve una cadena de texto con las
 * operaciones que usa la aplicación.
 */
public final class StringFast {

    private final String texto;

    /**
     * Constructor que une las partes indicadas en una sola cadena.
     *
     * @param partes
     */
    public StringFast(String... partes) {
        // Joins the parts with no separator. No parts gives "", and a null part becomes the text
        // "null".
        this.texto = String.join("", partes);
    }

    /**
     * El método esIgualA indica si la cadena es igual a la indicada.
     *
     * @param otra
     * @return boolean
     */
    public boolean esIgualA(String otra) {
        // A null argument gives false rather than an exception.
        return texto.equals(otra);
    }

    /**
     * El método esNoVacio indica si la cadena tiene algún carácter.
     *
     * @return boolean
     */
    public boolean esNoVacio() {
        return !texto.isEmpty();
    }

    /**
     * El método buscarPatronSimilar devuelve la primera coincidencia con la
     * expresión regular indicada, o una cadena vacía si no hay ninguna.
     *
     * @param patron expresión regular
     * @return StringFast
     */
    public StringFast buscarPatronSimilar(String patron) {
        // The pattern is compiled on every call. group() is the whole match, not a capture group:
        // "\d+" on "ab12c34" gives "12".
        Matcher coincidencia = Pattern.compile(patron).matcher(texto);
        return new StringFast(coincidencia.find() ? coincidencia.group() : "");
    }

    /**
     * El método eliminarPrimerCaracter devuelve la cadena sin su primer
     * carácter; la cadena vacía sigue vacía.
     *
     * @return StringFast
     */
    public StringFast eliminarPrimerCaracter() {
        // Removes one UTF-16 char: "#abc" gives "abc".
        return new StringFast(texto.isEmpty() ? "" : texto.substring(1));
    }

    public String aString() {
        return texto;
    }
}
