package org.syverix.serviceAcessObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.syverix.errorAccessObject.DeclareException;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * La clase <code>Sao</code> es el cliente SOAP 1.1 de una operación de un
 * servicio web con un único argumento.
 */
public final class Sao {

    private static final int ESPERA = 5000;
    private final String url;
    private final String peticion;

    /**
     * Constructor que prepara el sobre SOAP de la operación.
     *
     * @param url dirección del servicio
     * @param espacioNombres espacio de nombres del servicio
     * @param operacion nombre de la operación
     * @param argumento valor del argumento <code>arg0</code>
     */
    public Sao(String url, String espacioNombres, String operacion, String argumento) {
        this.url = url;
        // The argument goes in an unqualified <arg0> element inside the namespaced operation
        // element.
        this.peticion = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns=\""
                + espacioNombres + "\"><soapenv:Body><ns:" + operacion + "><arg0>" + argumento + "</arg0></ns:"
                + operacion + "></soapenv:Body></soapenv:Envelope>";
    }

    /**
     * El método cogerValor envía la petición y devuelve el texto del elemento
     * <code>return</code> de la respuesta.
     *
     * @return String
     * @throws DeclareException si el servicio no responde, responde un fallo o
     * no devuelve ningún valor
     */
    public String cogerValor() throws DeclareException {
        try {
            HttpURLConnection conexion = (HttpURLConnection) new URL(url).openConnection();
            conexion.setConnectTimeout(ESPERA);
            conexion.setReadTimeout(ESPERA);
            // With output enabled, HttpURLConnection sends the request as a POST.
            conexion.setDoOutput(true);
            conexion.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // SOAP 1.1 over HTTP expects a SOAPAction header; here it is sent as an empty quoted
            // value.
            conexion.setRequestProperty("SOAPAction", "\"\"");
            try (OutputStream salida = conexion.getOutputStream()) {
                salida.write(peticion.getBytes(StandardCharsets.UTF_8));
            }
            NodeList valor;
            // getInputStream throws IOException for HTTP status 400 or above. A SOAP fault sent
            // with 500 therefore ends in the catch below and is never parsed.
            try (InputStream entrada = conexion.getInputStream()) {
                // The default factory is not namespace-aware, so only an unprefixed <return>
                // element matches; "ns2:return" would not.
                valor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(entrada)
                        .getElementsByTagName("return");
            }
            // This DeclareException is not among the caught types, so it leaves the method
            // unwrapped.
            if (valor.getLength() == 0) {
                throw new DeclareException("El servicio " + url + " no ha devuelto ningún valor");
            }
            // Takes the first match in document order. getTextContent joins the text of all its
            // descendants.
            return valor.item(0).getTextContent();
        } catch (IOException | ParserConfigurationException | SAXException e) {
            throw new DeclareException("No se ha podido consultar el servicio " + url, e);
        }
    }
}
