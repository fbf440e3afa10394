package org.syverix.fileAccessObject;

import java.io.File;
import java.util.ArrayList;

import org.syverix.errorAccessObject.DeclareException;

/**
 * La clase <code>Fao</code> es el acceso a un fichero o a un directorio a
 * partir de su ruta.
 */
public final class Fao {

    /**
     * El directorio de trabajo actual de la aplicación.
     */
    public static final String DIRECTORIO_ACTUAL = System.getProperty("user.dir");
    private final File fichero;

    public Fao(String ruta) {
        this.fichero = new File(ruta);
    }

    /**
     * El método listarSoloFichero devuelve los ficheros, sin los directorios,
     * que hay directamente dentro del directorio.
     *
     * @return ArrayList
     * @throws DeclareException si el directorio no se puede listar
     */
    public ArrayList<Fao> listarSoloFichero() throws DeclareException {
        // listFiles gives null when the path is not a directory or cannot be read. An empty
        // directory gives an empty list instead.
        File[] contenido = fichero.listFiles();
        if (contenido == null) {
            throw new DeclareException("No se puede listar el directorio " + fichero);
        }
        ArrayList<Fao> ficheros = new ArrayList<>();
        for (File elemento : contenido) {
            // Only direct children are kept; subdirectories are neither returned nor walked.
            if (elemento.isFile()) {
                ficheros.add(new Fao(elemento.getPath()));
            }
        }
        return ficheros;
    }

    /**
     * El método cogerExtension devuelve la extensión del fichero sin el punto,
     * o una cadena vacía si no tiene.
     *
     * @return String
     */
    public String cogerExtension() {
        String nombre = fichero.getName();
        // The last dot wins: "a.tar.gz" gives "gz", "dos.CRT" gives "CRT" with its case kept,
        // ".bashrc" gives "bashrc", and "name." gives "".
        int punto = nombre.lastIndexOf('.');
        return punto < 0 ? "" : nombre.substring(punto + 1);
    }

    public String aString() {
        return fichero.getPath();
    }
}
