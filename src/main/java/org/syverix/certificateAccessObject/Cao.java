package org.syverix.certificateAccessObject;

import com.itextpdf.text.pdf.security.TSAClientBouncyCastle;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.syverix.errorAccessObject.DeclareException;
import org.syverix.essential.Net;
import org.syverix.essential.StringFast;
import org.syverix.fileAccessObject.Fao;

/**
 * La clase <code>Cao</code> es el acceso a los almacenes de certificados para
 * poder ser usado en la firma.
 */
public final class Cao {

    /**
     * Static fields initialise in textual order, so the three source stores must stay above
     * KEYSTORE_TOTAL. Each of them is null when its store cannot be opened.
     */
    private static final KeyStore KEYSTORE_ROOT = almacenCertificadoRoot();
    private static final KeyStore KEYSTORE_WINDOWS = almacenCertificadoWindows();
    private static final KeyStore KEYSTORE_REPOSITORIO = almacenCertificadoRepositorio();
    private static final KeyStore KEYSTORE_TOTAL = almacenCertificadoTotal(KEYSTORE_ROOT, KEYSTORE_WINDOWS, KEYSTORE_REPOSITORIO);
    private final KeyStore keyStoreFichero;
    private final String referencia;
    private final PrivateKey privateKey;
    private final Certificate[] chain;
    private final X509Certificate x509;

    /**
     * Constructor para los certificados del almacén de Windows. Esta objeto
     * cogerá el alias de este, el privateKey y el chain de certificados para
     * constituirlo posteriormente en el x509.
     *
     * @param alias
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws UnrecoverableKeyException
     */
    public Cao(String alias) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        // The alias must exist in the Windows store. Otherwise getCertificateChain returns null
        // and chain[0] throws NullPointerException.
        this.referencia = alias;
        this.keyStoreFichero = null;
        // The key is read with a null password.
        this.privateKey = (PrivateKey) KEYSTORE_WINDOWS.getKey(referencia, null);
        this.chain = KEYSTORE_WINDOWS.getCertificateChain(referencia);
        this.x509 = (X509Certificate) chain[0];
    }

    /**
     * Constructor para los certificados desde fichero.Esta objeto cogerá el
     * almacén de certificado de un fichero y posteriormente cogera el
     * x509,privateKey y chain de certificados.
     *
     * @param ficheroCertificado
     * @param clave
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws java.io.IOException
     * @throws UnrecoverableKeyException
     */
    public Cao(String ficheroCertificado, String clave) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException {
        // keyStoreFichero stays set so that listarFichero can list this file's aliases.
        keyStoreFichero = KeyStore.getInstance("pkcs12");
        try (FileInputStream fis = new FileInputStream(ficheroCertificado)) {
            keyStoreFichero.load(fis, clave.toCharArray());
        }
        // Only the first alias of the file is used. An empty store makes nextElement throw
        // NoSuchElementException.
        this.referencia = keyStoreFichero.aliases().nextElement();
        // The same password opens the file and recovers the private key.
        this.privateKey = (PrivateKey) keyStoreFichero.getKey(referencia, clave.toCharArray());
        this.chain = keyStoreFichero.getCertificateChain(referencia);
        this.x509 = (X509Certificate) chain[0];
    }

    /**
     * Constructor a partir de un certificado, sin clave privada ni cadena.
     *
     * @param certificado
     */
    public Cao(Certificate certificado) {
        // Only x509 is set. alias(), cogerPrivateKey() and cogerChain() return null for objects
        // built this way.
        this.referencia = null;
        this.keyStoreFichero = null;
        this.privateKey = null;
        this.chain = null;
        this.x509 = (X509Certificate) certificado;
    }

    public static void activarProveedor() {
        // Security.addProvider returns -1 and changes nothing when the provider is already
        // installed, so repeated calls are harmless.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * El método almacenCertificadoRoot se encarga de cargar el almacén de
     * certificados <b>ROOT</b> de Windows.
     *
     * @return KeyStore
     */
    private static KeyStore almacenCertificadoRoot() {
        try {
            KeyStore ks = KeyStore.getInstance("Windows-ROOT");
            // The "Windows-ROOT" type is found only where that provider exists. Elsewhere
            // getInstance throws and the store becomes null.
            ks.load(null, null);
            return ks;
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            // Every caller must accept a null store. Listings then come back empty and
            // almacenCertificadoTotal skips it.
            return null;
        }
    }

    /**
     * El método almacenCertificadoWindows se encarga de cargar el almacén de
     * certificados de Windows.
     *
     * @return KeyStore
     */
    private static KeyStore almacenCertificadoWindows() {
        try {
            KeyStore ks = KeyStore.getInstance("Windows-MY");
            ks.load(null, null);
            return ks;
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            return null;
        }
    }

    /**
     * El método almacenCertificadoRepositorio se encarga de encargar de
     * ejecutar el proceso del método <code>almacenCertificadoRepositorioProceso
     * </code> y en el caso de que exista alguna excepción <code>Exception</code>
     * devolverá null.
     *
     * @return KeyStore
     */
    private static KeyStore almacenCertificadoRepositorio() {
        try {
            return almacenCertificadoRepositorioProceso();
        } catch (KeyStoreException | CertificateException | IOException | DeclareException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * El método almacenCertificadoRepositorioProceso se encarga del listado de
     * los archivos de fichero para saber cuántos certificados existen dentro
     * del directorio actual y cargar todo eso en un objeto
     * <code>Certificate</code> junto con el sujeto en el
     * almacenCertificado y queda listo el método <code>listarRepositorio</code>
     * para poder hacer su función.
     *
     * @return KeyStore
     * @throws IOException
     * @throws CertificateException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws DeclareException
     */
    private static KeyStore almacenCertificadoRepositorioProceso() throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException, DeclareException {
        // Almacén vacío donde se añaden los certificados del directorio actual.
        KeyStore repositorio = KeyStore.getInstance(KeyStore.getDefaultType());
        // A KeyStore must be loaded before setCertificateEntry. Loading null creates an empty
        // store.
        repositorio.load(null, null);
        CertificateFactory cf = CertificateFactory.getInstance("X509");
        Fao directorioActual = new Fao(Fao.DIRECTORIO_ACTUAL);
        for (Fao documento : directorioActual.listarSoloFichero()) {
            // The extension is lowercased, so ".CER" and ".Crt" also match.
            StringFast extension = new StringFast(documento.cogerExtension().toLowerCase());
            //Se carga los archivos .cer y .crt
            if (extension.esIgualA("cer") || extension.esIgualA("crt")) {
                // A file that fails to parse stops the whole scan. almacenCertificadoRepositorio
                // then returns null, not a partial store.
                try (FileInputStream fis = new FileInputStream(documento.aString())) {
                    // Only the first certificate in each file is read.
                    X509Certificate certificate = (X509Certificate) cf.generateCertificate(fis);
                    // El alias del certificado es el sujeto del propietario del certificado
                    repositorio.setCertificateEntry(certificate.getSubjectDN().getName(), certificate);
                }
            }
        }
        return repositorio;
    }

    /**
     * El método almacenCertificadoTotal genera un almacén de certificados con
     * los certificados de los almacenes ROOT, de Windows y de Repositorio
     * llamando al método <code>almacenCertificadoTotalProceso</code> para cada
     * uno de ellos.
     *
     * @param root objeto KeyStore
     * @param windows objeto KeyStore
     * @param repositorio objeto KeyStore
     * @return KeyStore
     */
    private static KeyStore almacenCertificadoTotal(KeyStore root, KeyStore windows, KeyStore repositorio) {
        // If a later step fails, the store built so far is returned. That is null if getInstance
        // failed.
        KeyStore total = null;
        try {
            total = KeyStore.getInstance(KeyStore.getDefaultType());
            total.load(null, null);
            // Stores are merged in this order. When two stores share an alias, the later one
            // overwrites, so the repository wins.
            total = almacenCertificadoTotalProceso(root, total);
            total = almacenCertificadoTotalProceso(windows, total);
            total = almacenCertificadoTotalProceso(repositorio, total);
            return total;
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            return total;
        }
    }

    /**
     * El método almacenCertificadoTotalProceso se encarga de copiar los
     * certificados del keyStore dentro del KeyStore total y después lo
     * devolverá.
     *
     * @param keyStore objeto
     * @param total una vez se van cargando la información de los primeros
     * KeyStore se genera un KeyStore total añadiendo las informaciones del
     * resto.
     * @return KeyStore
     * @throws KeyStoreException
     */
    private static KeyStore almacenCertificadoTotalProceso(KeyStore keyStore, KeyStore total) throws KeyStoreException {
        // Null stores, such as Windows stores off Windows, are skipped and total is returned
        // unchanged.
        if (keyStore != null) {
            Enumeration<String> keyStoreAliases = keyStore.aliases();
            while (keyStoreAliases.hasMoreElements()) {
                String alias = keyStoreAliases.nextElement();
                // Only certificates are copied; for key entries getCertificate gives the first
                // certificate of the chain. The total store therefore never holds private keys.
                Certificate certificate = keyStore.getCertificate(alias);
                total.setCertificateEntry(alias, certificate);
            }
            return total;
        } else {
            return total;
        }
    }

    /**
     * El método esCertificadoCargadoCorrectamente se encarga de dar un
     * resultado si se ha cargado correctamente el certificado.
     *
     * @return boolean
     */
    public boolean esCertificadoCargadoCorrectamente() {
        // The other constructors take x509 from chain[0] or throw. A false result mainly comes
        // from passing null to the third constructor.
        if (this.x509 != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * El método esCertificadoValido se encarga de comprobar si el certificado
     * utilizado no está caducado y es de algunas de las autoridades soportadas
     * por la aplicación: ACCV, FNMT o sello de órgano de la ACCV.
     *
     * @return boolean
     * @throws DeclareException
     */
    public boolean esCertificadoValido() throws DeclareException {
        // Expiry is tested first. The issuer tests run only for certificates within their validity
        // period.
        if (!this.esCertificadoCaducado() && (this.esAccv() || this.esFnmt() || this.esAccvSelloOrgano())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * El método esCertificadoCaducado realiza una comprobación en cuando a la
     * caducidad del certificado utilizado.
     *
     * @return boolean
     */
    public boolean esCertificadoCaducado() {
        try {
            // checkValidity compares against the current time. A certificate that is not yet valid
            // also counts as expired here.
            this.x509.checkValidity();
            return false;
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            return true;
        }
    }

    /**
     * El método esAccv se encarga de filtrar si el certificado es de la ACCV
     *
     * @return boolean
     * @throws DeclareException
     */
    public boolean esAccv() throws DeclareException {
        // The O attribute is read from the subject, not the issuer. informacion uppercases it, so
        // comparisons use uppercase text.
        StringFast emisor = new StringFast(informacion(BCStyle.O));
        if (emisor.esIgualA("ACCV") || emisor.esIgualA("GENERALITAT VALENCIANA")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * El método esFnmt filtra si el certificado es de la FNMT.
     *
     * @return boolean
     * @throws DeclareException
     */
    public boolean esFnmt() throws DeclareException {
        StringFast emisor = new StringFast(informacion(BCStyle.O));
        if (emisor.esIgualA("FNMT")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * El método esAccvSelloOrgano filtra si el certificado es un sello
     * electrónico de órgano.
     *
     * @return boolean
     * @throws DeclareException
     */
    public boolean esAccvSelloOrgano() throws DeclareException {
        StringFast emisor = new StringFast(informacion(BCStyle.OU));
        // Both spellings are accepted, with and without the accent on the O.
        if (emisor.esIgualA("SELLO ELECTRÓNICO") || emisor.esIgualA("SELLO ELECTRONICO")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * El método emisor filtra los certificados
     *
     * @return String
     * @throws DeclareException
     */
    public String emisor() throws DeclareException {
        // Order matters: a certificate passing several tests reports the first match. ACCV and
        // FNMT use O, while the seal uses OU.
        if (this.esAccv()) {
            return informacion(BCStyle.O);
        }
        if (this.esFnmt()) {
            return informacion(BCStyle.O);
        }
        if (this.esAccvSelloOrgano()) {
            return informacion(BCStyle.OU);
        } else {
            return "";
        }
    }

    /**
     * El método informacion se encarga de coger el valor del atributo indicado
     * del sujeto del certificado, en mayúsculas.
     *
     * @param atributo identificador del atributo del sujeto
     * @return String
     */
    private String informacion(ASN1ObjectIdentifier atributo) {
        // Only the first RDN holding the attribute is used, and only its first value. A missing
        // attribute or an encoding error gives "".
        try {
            X500Name x500name = new JcaX509CertificateHolder(this.x509).getSubject();
            RDN[] rdns = x500name.getRDNs(atributo);
            if (rdns.length == 0) {
                return "";
            }
            return IETFUtils.valueToString(rdns[0].getFirst().getValue()).toUpperCase();
        } catch (CertificateEncodingException e) {
            return "";
        }
    }

    /**
     * El método alias devuelve el alias del certificado.
     *
     * @return String
     */
    public String alias() {
        return this.referencia;
    }

    /**
     * El método resumen genera el Subject del certificado.
     *
     * @return String
     */
    public String resumen() {
        // The subject is uppercased, so text searches on it, like the " - CIF" pattern, must use
        // uppercase.
        return this.x509.getSubjectDN().getName().toUpperCase();
    }

    /**
     * El metodo nombre devuelve el nombre del titular del certificado
     *
     * @return String
     * @throws DeclareException
     */
    public String nombre() throws DeclareException {
        if (this.esAccv()) {
            return informacion(BCStyle.CN);
        } else if (this.esFnmt()) {
        	return informacion(BCStyle.CN);
        } else if (this.esAccvSelloOrgano()) {
        	// A seal's name combines its CN with the SN value labelled " - CIF:".
        	StringFast nombre = new StringFast(informacion(BCStyle.CN), " - CIF:", informacion(BCStyle.SN));
            return nombre.aString();
        } else {
            return "";
        }
    }

    /**
     * El método cogerIdentificador devuelve el identificador del titular del
     * certificado.
     *
     * @return String
     * @throws DeclareException
     */
    public String cogerIdentificador() throws DeclareException {
        if (this.esAccv()) {
            return informacion(BCStyle.SN);
        } else if (this.esFnmt()) {
            // FNMT certificates take the identifier from the subject text instead of the SN
            // attribute.
            return cogerIdentificadorDesdeResumen();
        } else if (this.esAccvSelloOrgano()) {
            return informacion(BCStyle.SN);
        } else {
            return "";
        }
    }

    /**
     * El método cogerIdentificadorDesdeResumen cogera la identificación desde
     * el resumen.
     *
     * @return String
     * @throws DeclareException
     */
    private String cogerIdentificadorDesdeResumen() throws DeclareException {
        StringFast resumen = new StringFast(resumen());
        // Removing " - CIF" leaves the separator in front. For a match " - CIF:X99", replace gives
        // ":X99" and dropping the first character gives "X99".
        StringFast cif = new StringFast(resumen.buscarPatronSimilar(" - CIF[ |:][^ ,]+").aString().replace(" - CIF", ""))
                .eliminarPrimerCaracter();
        if (cif.esNoVacio()) {
            return cif.aString();
        } else {
            return "";
        }
    }

    /**
     * El método cogerPrivateKey devuelve el <code>PrivateKey</code> y el
     * método cogerChain devuelve el <code>Chain</code> de certificados.
     *
     * @return PrivateKey
     */
    public PrivateKey cogerPrivateKey() {
        return privateKey;
    }

    public Certificate[] cogerChain() {
        return chain;
    }

    /**
     * El método cogerKeystoreTotal devuelve el keystore de total
     *
     * @return KeyStore
     */
    public static KeyStore cogerKeystoreTotal() {
        // This is the one shared store, not a copy. Changes made through it, or by
        // limpiarAlmacenCertificadoTotal, are seen by every caller.
        return KEYSTORE_TOTAL;
    }

    /**
     * El método servidorDeSelloDeTiempo devuelve el cliente del primer
     * servidor de sello de tiempo accesible (ACCV o CATCERT), o null si
     * ninguno lo está.
     *
     * @return TSAClientBouncyCastle
     */
    public static TSAClientBouncyCastle servidorDeSelloDeTiempo() {
        Net net = new Net();
        // Every call probes the network again. ACCV is tried first and CATCERT second. The clients
        // are built with no user or password.
        if (net.existeUrlEnInternet("http://tss.accv.es:8318/tsa")) {
            return new TSAClientBouncyCastle("http://tss.accv.es:8318/tsa", null, null);
        } else if (net.existeUrlEnInternet("http://psis.catcert.net/psis/catcert/tsp")) {
            return new TSAClientBouncyCastle("http://psis.catcert.net/psis/catcert/tsp", null, null);
        } else {
            return null;
        }
    }

    /**
     * El método estaActivadoAlgunServidorDeSelloDeTiempo indica si hay algún
     * servidor de sello de tiempo accesible.
     *
     * @return boolean
     */
    public static boolean estaActivadoAlgunServidorDeSelloDeTiempo() {
        // This runs the full network probe. Calling servidorDeSelloDeTiempo afterwards probes a
        // second time.
        if (servidorDeSelloDeTiempo() != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * El método listarRoot se encarga de llamar al método
     * <code>listarAlmacen</code> para coger los certificados que
     * exista en el almacén de certificados ROOT de Windows.
     *
     * @return ArrayList
     */
    public static ArrayList<String> listarRoot() {
        return listarAlmacen(KEYSTORE_ROOT);
    }

    /**
     * El método listarWindows se encarga de llamar al método
     * <code>listarAlmacen</code> para coger los certificados que
     * exista en el almacén de certificados de Windows.
     *
     * @return ArrayList
     */
    public static ArrayList<String> listarWindows() {
        return listarAlmacen(KEYSTORE_WINDOWS);
    }

    /**
     * El método listarRepositorio se encarga de llamar al método
     * <code>listarAlmacen</code> para coger los certificados del almacén
     * del repositorio.
     *
     * @return ArrayList
     */
    public static ArrayList<String> listarRepositorio() {
        return listarAlmacen(KEYSTORE_REPOSITORIO);
    }

    /**
     * El método listarTotal se encarga de llamar al método
     * <code>listarAlmacen</code> para coger los certificados del almacén
     * total.
     *
     * @return ArrayList
     */
    public static ArrayList<String> listarTotal() {
        return listarAlmacen(KEYSTORE_TOTAL);
    }

    /**
     * El método listarFichero se encarga de llamar al método
     * <code>listarAlmacen</code> para coger los certificados del almacén
     * cargado desde fichero.
     *
     * @return ArrayList
     */
    public ArrayList<String> listarFichero() {
        // Objects not built from a file have no store here, so the list is empty.
        return listarAlmacen(this.keyStoreFichero);
    }

    /**
     * EL método listarAlmacen se encarga de llamar al listarAlmacenProceso
     * mediante un try/catch.
     *
     * @param keyStore objeto
     * @return ArrayList
     */
    private static ArrayList<String> listarAlmacen(KeyStore keyStore) {
        try {
            // A null store and a store error both give an empty list. Callers cannot tell either
            // apart from a store that is really empty.
            if (keyStore != null) {
                return listarAlmacenProceso(keyStore);
            } else {
                return new ArrayList<String>();
            }
        } catch (KeyStoreException e) {
            return new ArrayList<String>();
        }
    }

    /**
     * El método listarAlmacenProceso se encarga de listar los alias de los
     * certificados que hay en el almacén de certificados.
     *
     * @param keyStore objeto
     * @return ArrayList
     * @throws KeyStoreException
     */
    private static ArrayList<String> listarAlmacenProceso(KeyStore keyStore) throws KeyStoreException {
        Enumeration<String> aliases = keyStore.aliases();

        ArrayList<String> almacen = new ArrayList<>();

        while (aliases.hasMoreElements()) {
            almacen.add(aliases.nextElement());
        }

        return almacen;
    }

    /**
     * El método limpiarAlmacenCertificadoTotal se encargara de borrar almacén
     * de certificados total.
     */
    public void limpiarAlmacenCertificadoTotal() {
        try {
            limpiarAlmacenCertificadoTotalProceso();
        } catch (KeyStoreException e) {
            // Se ignora el error.
        }
    }

    /**
     * El método limpiarAlmacenCertificadoTotalProceso se encargara de borrar el
     * almacén de certificados total.
     *
     * @throws KeyStoreException
     */
    public void limpiarAlmacenCertificadoTotalProceso() throws KeyStoreException {
        // The aliases are copied into a list first, so entries are not deleted while the store's
        // own enumeration is being walked.
        final Enumeration<String> alias = Collections.enumeration(Collections.list(KEYSTORE_TOTAL.aliases()));
        while (alias.hasMoreElements()) {
            // Although this is an instance method, it empties the static store shared by all
            // instances. Nothing rebuilds it.
            KEYSTORE_TOTAL.deleteEntry(alias.nextElement());
        }
    }
}
