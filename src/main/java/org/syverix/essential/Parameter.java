package org.syverix.essential;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.syverix.errorAccessObject.DeclareException;

/**
 * La clase <code>Parameter</code> lee las propiedades del fichero de
 * configuración de la aplicación.
 */
public final class Parameter {

    private static final String CONFIGURACION = "/configuracion.cfg";

    /**
     * El método propiedadCfg devuelve el valor de la clave indicada en el
     * fichero de configuración.
     *
     * @param clave
     * @return String
     * @throws DeclareException si el fichero no se puede leer o no tiene la
     * clave
     */
    public String propiedadCfg(String clave) throws DeclareException {
        Properties propiedades = new Properties();
        // The leading '/' resolves the name from the classpath root. A missing resource gives a
        // null stream, not an exception, which is why the check below is needed.
        try (InputStream entrada = Parameter.class.getResourceAsStream(CONFIGURACION)) {
            if (entrada == null) {
                throw new DeclareException("No se encuentra " + CONFIGURACION);
            }
            propiedades.load(entrada);
        } catch (IOException e) {
            // The DeclareException thrown above is not an IOException, so it passes through this
            // catch unchanged.
            throw new DeclareException("No se puede leer " + CONFIGURACION, e);
        }
        // The file is read again on every call; nothing is cached.
        String valor = propiedades.getProperty(clave);
        if (valor == null) {
            throw new DeclareException("Falta la clave " + clave + " en " + CONFIGURACION);
        }
        return valor;
    }
}
