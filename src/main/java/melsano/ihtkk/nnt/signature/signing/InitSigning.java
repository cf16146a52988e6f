/*
 * Opens a PKCS#11 signing token with a PIN, picks the key and certificate to sign with, and checks
 * that certificate against settings given beforehand through the setters. initSign tries each
 * configured library in turn, logs in and chooses a key entry. It then applies the serial,
 * validity and tax-code checks, throwing IHTKKException with a Vietnamese message when one fails.
 * Only after all checks pass are the key, chain and PIN stored and the token's provider installed,
 * so the certificate getters and encoders need a successful initSign first.
 */
package melsano.ihtkk.nnt.signature.signing;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import melsano.ihtkk.common.IHTKKException;
import melsano.ihtkk.common.signature.Base64Utils;

public class InitSigning {
    private String activeCertSerialNumber;
    private String checkCertSerialNumber;
    private String pkcs11LibraryNameList;
    private String dateSinging;
    private String timezoneSinging;
    private String checkTin;
    private String tinValid;

    private PrivateKey privateKey;
    private Certificate[] certificateChain;
    private String pinCode;

    /**
     * Asks for the PIN in a modal dialog; Cancel or closing the dialog returns false without
     * touching any token.
     */
    public boolean initSign() throws Exception {
        JPasswordField pinField = new JPasswordField();
        int option = JOptionPane.showConfirmDialog(null, pinField,
                "Nhập số PIN của thiết bị Chứng thư số",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (option != JOptionPane.OK_OPTION) {
            return false;
        }
        return initSign(new String(pinField.getPassword()));
    }

    public boolean initSign(String pin) throws Exception {
        Exception lastError = new IHTKKException(
                "Không tìm thấy thiết bị Chứng thư số");
        KeyStore keyStore = null;
        String alias = null;
        // Each comma-separated library is tried in order after trimming, so "a.so, b.so" works;
        // the first whose token logs in with the PIN and holds a key entry wins, and any failure
        // only records its error before the next library is tried.
        for (String library : pkcs11LibraryNameList.split(",")) {
            try {
                KeyStore store = KeyStore.getInstance("PKCS11",
                        Security.getProvider("SunPKCS11").configure(
                                "--name=token\nlibrary=" + library.trim()));
                store.load(null, pin.toCharArray());
                alias = firstKeyAlias(store);
                if (alias != null) {
                    keyStore = store;
                    break;
                }
                lastError = new IHTKKException(
                        "Không tìm thấy Chứng thư số trên thiết bị");
            } catch (Exception ex) {
                lastError = ex;
            }
        }
        // When no library succeeded, the last library's error is thrown; the initial message
        // remains only if the split yields no names, as for ",".
        if (keyStore == null) {
            throw lastError;
        }

        // Prefers the key entry whose certificate serial, in decimal, equals
        // activeCertSerialNumber; with several matches the last one wins, and with none the first
        // key alias found above is kept.
        for (String name : Collections.list(keyStore.aliases())) {
            if (keyStore.isKeyEntry(name)
                    && serialOf(keyStore.getCertificate(name)).equals(
                            activeCertSerialNumber)) {
                alias = name;
            }
        }
        Certificate[] chain = keyStore.getCertificateChain(alias);
        X509Certificate cert = (X509Certificate) chain[0];

        // The serial check applies only when the flag reads "true" in any letter case.
        if ("true".equalsIgnoreCase(checkCertSerialNumber)
                && !serialOf(cert).equals(activeCertSerialNumber)) {
            throw new IHTKKException(
                    "Chứng thư số không phải chứng thư số đã đăng ký với cơ quan thuế");
        }
        // dateSinging is read as day/month/year with 24-hour time in the given zone, so
        // "31/12/2035 09:00:00" in "GMT+07:00" is 02:00 UTC; a string that does not match makes
        // parse throw ParseException, which is not caught here.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone(timezoneSinging));
        try {
            cert.checkValidity(format.parse(dateSinging));
        } catch (CertificateException ex) {
            throw new IHTKKException(
                    "Chứng thư số hết hạn hoặc chưa có hiệu lực tại thời điểm ký");
        }
        // The tax code need only appear somewhere in the subject's RFC 2253 name, e.g.
        // "0101234567" inside "UID=MST:0101234567".
        if ("true".equalsIgnoreCase(checkTin)
                && !cert.getSubjectX500Principal().getName().contains(tinValid)) {
            throw new IHTKKException(
                    "Chứng thư số không đúng mã số thuế của người nộp thuế");
        }

        // The token's provider signs with its key: Signature.getInstance looks among the installed ones.
        Security.removeProvider(keyStore.getProvider().getName());
        // addProvider ignores a provider whose name is already installed, so the one with that
        // name is removed first and the newly configured token replaces it.
        Security.addProvider(keyStore.getProvider());
        // No key password is needed because load already logged the session in; these fields
        // change only here, so a failed call keeps the earlier values or nulls.
        privateKey = (PrivateKey) keyStore.getKey(alias, null);
        certificateChain = chain;
        pinCode = pin;
        return true;
    }

    /**
     * Returns the first key entry in enumeration order, or null when the token holds only
     * certificates.
     */
    private static String firstKeyAlias(KeyStore keyStore) throws Exception {
        for (String name : Collections.list(keyStore.aliases())) {
            if (keyStore.isKeyEntry(name)) {
                return name;
            }
        }
        return null;
    }

    /**
     * Gives the serial in decimal, e.g. 123456789 rather than hex 075bcd15, the form
     * activeCertSerialNumber is compared in.
     */
    private static String serialOf(Certificate cert) {
        return ((X509Certificate) cert).getSerialNumber().toString();
    }

    private X509Certificate getCertificate() {
        return (X509Certificate) certificateChain[0];
    }

    public String encodeX509CertToBase64() throws Exception {
        return Base64Utils.base64Encode(getCertificate().getEncoded());
    }

    public String encodeX509CertChainToBase64() throws Exception {
        return Base64Utils.base64Encode(CertificateFactory.getInstance("X.509")
                .generateCertPath(Arrays.asList(certificateChain))
                .getEncoded("PKCS7"));
    }

    public String getCertIssuer() {
        return getCertificate().getIssuerX500Principal().toString();
    }

    public String getCertSubject() {
        return getCertificate().getSubjectX500Principal().toString();
    }

    public String getCertSerialNumber() {
        return serialOf(getCertificate());
    }

    public Certificate[] getCertificateChain() {
        return certificateChain;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public String getPINCode() {
        return pinCode;
    }

    public void setActiveCertSerialNumber(String activeCertSerialNumber) {
        this.activeCertSerialNumber = activeCertSerialNumber;
    }

    public void setCheckCertSerialNumber(String checkCertSerialNumber) {
        this.checkCertSerialNumber = checkCertSerialNumber;
    }

    public void setPkcs11LibraryNameList(String pkcs11LibraryNameList) {
        this.pkcs11LibraryNameList = pkcs11LibraryNameList;
    }

    public void setDateSinging(String dateSinging) {
        this.dateSinging = dateSinging;
    }

    public void setTimezoneSinging(String timezoneSinging) {
        this.timezoneSinging = timezoneSinging;
    }

    public void setCheckTin(String checkTin) {
        this.checkTin = checkTin;
    }

    public void setTinValid(String tinValid) {
        this.tinValid = tinValid;
    }
}
