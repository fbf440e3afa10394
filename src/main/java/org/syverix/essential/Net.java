package org.syverix.essential;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * La clase <code>Net</code> realiza las comprobaciones de red de la
 * aplicación.
 */
public final class Net {

    /**
     * Milliseconds. It applies to both connecting and reading, so one call can take up to about 6
     * s.
     */
    private static final int ESPERA = 3000;

    /**
     * El método existeUrlEnInternet indica si una petición HTTP a la URL
     * obtiene respuesta en pocos segundos.
     *
     * @param url
     * @return boolean
     */
    public boolean existeUrlEnInternet(String url) {
        try {
            HttpURLConnection conexion = (HttpURLConnection) new URL(url).openConnection();
            conexion.setConnectTimeout(ESPERA);
            conexion.setReadTimeout(ESPERA);
            // Any HTTP status counts as reachable, even 404 or 500. Only an IOException gives
            // false, and a malformed URL is one.
            conexion.getResponseCode();
            conexion.disconnect();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
