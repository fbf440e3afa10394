package org.syverix.errorAccessObject;

/**
 * La clase <code>DeclareException</code> es la excepción que declaran las
 * clases de la aplicación cuando su trabajo no se puede realizar.
 */
public class DeclareException extends Exception {

    private static final long serialVersionUID = 1L;

    public DeclareException(String mensaje) {
        super(mensaje);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace survives the wrapping.
     */
    public DeclareException(String mensaje, Throwable causa) {
        super(mensaje, causa);
    }
}
