/*
 * Lets page scripts drive a certificate signer through public methods that each run one call on a
 * shared InitSigning inside AccessController.doPrivileged, so the signer's work is checked against
 * the applet's own permissions rather than those of its caller. start copies the applet parameters
 * into that signer, and the other methods then run with that configuration. javaScriptInitSign
 * reports failure through a dialog and a false return, while each getter prints and swallows any
 * exception and returns null. convertDecToHex turns a decimal serial number into space-separated
 * hex byte pairs.
 */
package melsano.ihtkk.nnt.signature.signing.tkhaionline;

import java.math.BigInteger;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

import melsano.ihtkk.common.IHTKKException;
import melsano.ihtkk.nnt.signature.signing.InitSigning;

public class CertInfoSigner extends JApplet {

    protected static final String ERROR_DIALOG_TITLE = "Thông báo lỗi";
    /**
     * One instance lives as long as the applet and is shared by start and every public method, so
     * the configuration set in start is what all later calls run with.
     */
    private InitSigning signer = new InitSigning();
    /**
     * Error text from the last init attempt: it is written inside the privileged action and read
     * afterwards by the calling method, so it is reset to empty before each use.
     */
    private String mes = "";

    @Override
    public void start() {
        mes = "";

        // Each value goes to the signer as read, so a parameter missing from the page reaches it
        // as null.
        String checkCertSerialNumber = getParameter("checkCertSerialNumber");
        String activeCertSerialNumber = getParameter("certSerialNumber");
        String pkcs11LibraryNameList = getParameter("pkcs11LibraryNameList");
        String dateSinging = getParameter("dateSinging");
        String timezoneSinging = getParameter("timezoneSinging");
        String checkTin = getParameter("checkTin");
        String tinValid = getParameter("tinValid");

        signer.setActiveCertSerialNumber(activeCertSerialNumber);
        signer.setCheckCertSerialNumber(checkCertSerialNumber);
        signer.setPkcs11LibraryNameList(pkcs11LibraryNameList);
        signer.setDateSinging(dateSinging);
        signer.setTimezoneSinging(timezoneSinging);
        signer.setCheckTin(checkTin);
        signer.setTinValid(tinValid);
    }

    public boolean javaScriptInitSign() {
        mes = "";
        // The cast and the later unboxing never meet null, because run always returns a boxed
        // boolean.
        Boolean initResult = (Boolean) AccessController
                .doPrivileged(new PrivilegedAction() {

                    public Object run() {
                        boolean init = false;
                        // Both catch branches act the same: any failure leaves init false and
                        // stores the exception message in mes for the dialog below.
                        try {
                                init = signer.initSign();

                        } catch (IHTKKException ex) {
                            init = false;
                            mes = ex.getMessage();

                            ex.printStackTrace();
                        } catch (Exception ex) {
                            init = false;
                            mes = ex.getMessage();
                            ex.printStackTrace();
                        }
                        return init;
                    }
                });

        // A stored exception message takes precedence over the boolean result: it is shown as is,
        // and the generic message below is skipped.
        if (!"".equals(mes)) {
            JOptionPane.showMessageDialog(this, mes, ERROR_DIALOG_TITLE,
                    JOptionPane.INFORMATION_MESSAGE);
            return false;
        }

        // Reached only when initSign returned false without throwing.
        if (!initResult) {
            JOptionPane.showMessageDialog(
                    this,
                    "Sai số PIN hoặc không tìm thấy thiết bị Chứng thư số",
                    ERROR_DIALOG_TITLE, JOptionPane.INFORMATION_MESSAGE);

            return false;
        }
        // Always true here, since every false result has already returned.
        return initResult;
    }

    public String javaScriptGetPINCode() {
        String strPIN = (String) AccessController
                .doPrivileged(new PrivilegedAction() {

                    public Object run() {
                        String strPIN = null;

                        // As in every getter below, an exception is printed and swallowed, so a
                        // null return marks a failure or a null from the signer itself.
                        try {

                            strPIN = signer.getPINCode();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        return strPIN;
                    }
                });

        return strPIN;
    }

    public String javaScriptGetCertChain() {
        String strCertChain = (String) AccessController
                .doPrivileged(new PrivilegedAction() {

                    public Object run() {
                        String strCertChain = null;
                        try {
                            strCertChain = signer
                                    .encodeX509CertChainToBase64();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        return strCertChain;
                    }
                });

        return strCertChain;
    }

    public String javaScriptGetCert() {
        String strCert = (String) AccessController
                .doPrivileged(new PrivilegedAction() {

                    public Object run() {
                        String strCert = null;
                        try {
                            strCert = signer.encodeX509CertToBase64();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        return strCert;
                    }
                });

        return strCert;
    }

    public String javaScriptGetCertIssuer() {
        String strCertIssuer = (String) AccessController
                .doPrivileged(new PrivilegedAction() {

                    public Object run() {
                        String strCertIssuer = null;

                        try {
                            strCertIssuer = signer.getCertIssuer();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        return strCertIssuer;
                    }
                });

        return strCertIssuer;
    }

    public String javaScriptGetCertSubgect() {
        String strCertSubject = (String) AccessController
                .doPrivileged(new PrivilegedAction() {

                    public Object run() {
                        String strCertSubject = null;
                        try {
                            strCertSubject = signer.getCertSubject();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        return strCertSubject;
                    }
                });

        return strCertSubject;
    }

    public String javaScriptGetCertSerial() {
        String strCertSerial = (String) AccessController
                .doPrivileged(new PrivilegedAction() {

                    public Object run() {
                        String strCertSerial = null;
                        try {
                            strCertSerial = signer.getCertSerialNumber();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        return strCertSerial;
                    }
                });

        return strCertSerial;
    }

    public String javaScriptGetCertHexSerial() {
        String strCertSerial = (String) AccessController
                .doPrivileged(new PrivilegedAction() {

                    public Object run() {
                        String strCertSerial = null;
                        try {
                            // A null or non-numeric serial makes convertDecToHex throw, and this
                            // catch turns that into a null return.
                            strCertSerial = convertDecToHex(signer
                                    .getCertSerialNumber());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        return strCertSerial;
                    }
                });

        return strCertSerial;
    }

    /**
     * Parses the text as a BigInteger, prints it in lowercase base 16 padded to an even length,
     * then puts a space after every second digit and trims the trailing one. Examples: 4096 gives
     * 1000 and then "10 00"; 255 gives "ff". Text that is not a decimal number throws
     * NumberFormatException.
     */
    public static String convertDecToHex(String decStr) {
        BigInteger decValue = new BigInteger(decStr);
        String hexValue = decValue.toString(16);
        // The leading zero makes the digits split evenly into byte pairs: 256 gives 100, padded to
        // 0100 and printed as "01 00", whereas unpadded it would come out as "10 0".
        if (hexValue.length() % 2 == 1) {
            hexValue = "0" + hexValue;
        }

        int len = hexValue.length();
        String strHex = "";
        for (int i = 0; i < len; i++) {
            // Even positions open a pair and odd positions close it with a space, so the built
            // string ends in one space that trim removes.
            if (i % 2 == 0) {
                strHex = strHex + hexValue.substring(i, i + 1);
            } else {
                strHex = strHex + hexValue.substring(i, i + 1) + " ";
            }
        }

        return strHex.trim();
    }

    /**
     * Delegates directly, without the doPrivileged wrapper that javaScriptGetPINCode uses.
     */
    private String getPINCode() {
        return signer.getPINCode();
    }
}
