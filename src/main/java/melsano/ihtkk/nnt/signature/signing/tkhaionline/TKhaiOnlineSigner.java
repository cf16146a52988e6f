/*
 * Signs a hash supplied by the hosting page as soon as the applet starts, then posts the page's
 * first form. It reads a Base64 hash and a PIN from page elements, configures a new InitSigning
 * from the applet parameters, and initialises it with that PIN, retrying initSign without a PIN if
 * the first attempt throws. It signs the decoded bytes with the signer's private key, using the
 * algorithm named by the first certificate in the chain, and writes the Base64 result into the
 * page's signature element. Every handled failure shows a dialog and still submits the form,
 * leaving the signature element untouched.
 */
package melsano.ihtkk.nnt.signature.signing.tkhaionline;

import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

import netscape.javascript.JSObject;

import melsano.ihtkk.common.IHTKKException;
import melsano.ihtkk.common.signature.Base64Utils;
import melsano.ihtkk.nnt.signature.signing.InitSigning;

public class TKhaiOnlineSigner extends JApplet {
    public static final String SHA1_RSA = "SHA1withRSA";
    public static final String SHA256_RSA = "SHA256withRSA";
    protected static final String ERROR_DIALOG_TITLE = "Thông báo lỗi";

    private byte[] getSignature(String hashValueString, PrivateKey privateKey)
            throws Exception {

        byte[] hashValue = Base64Utils.base64Decode(hashValueString);
        Signature sign = Signature.getInstance(SHA1_RSA);

        sign.initSign(privateKey);
        sign.update(hashValue);

        return sign.sign();
    }

    /**
     * The JCA algorithm digests its input itself, so the decoded bytes are digested once more
     * before the RSA step rather than signed as a raw digest. An unknown algorithm name throws
     * NoSuchAlgorithmException from getInstance.
     */
    private byte[] getSignature(String hashValueString,
            PrivateKey privateKey, String SignAlg) throws Exception {

        byte[] hashValue = Base64Utils.base64Decode(hashValueString);
        Signature sign = Signature.getInstance(SignAlg);

        sign.initSign(privateKey);
        sign.update(hashValue);

        return sign.sign();
    }

    @Override
    public void start() {
        // These page reads run before any try block, so a failure here propagates out of start
        // with no dialog and no form submit.
        JSObject browserWindow = JSObject.getWindow(this);

        JSObject hashValueObj = (JSObject) browserWindow
                .eval("document.getElementById('hashValue')");
        String hashValue = (String) hashValueObj.getMember("value");

        JSObject pincodeObj = (JSObject) browserWindow
                .eval("document.getElementById('pincode')");
        String pincode = (String) pincodeObj.getMember("value");

        String checkCertSerialNumber = getParameter("checkCertSerialNumber");
        String activeCertSerialNumber = getParameter("certSerialNumber");
        String pkcs11LibraryNameList = getParameter("pkcs11LibraryNameList");
        String dateSinging = getParameter("dateSinging");
        String timezoneSinging = getParameter("timezoneSinging");
        String checkTin = getParameter("checkTin");
        String tinValid = getParameter("tinValid");

        // A fresh signer is built on each start, so nothing from an earlier run carries over.
        InitSigning signer = new InitSigning();
        signer.setActiveCertSerialNumber(activeCertSerialNumber);
        signer.setCheckCertSerialNumber(checkCertSerialNumber);
        signer.setPkcs11LibraryNameList(pkcs11LibraryNameList);
        signer.setDateSinging(dateSinging);
        signer.setTimezoneSinging(timezoneSinging);
        signer.setCheckTin(checkTin);
        signer.setTinValid(tinValid);

        boolean init = false;
        try {
            // The PIN from the page is tried first; any exception from this attempt leads to a
            // second attempt through initSign with no argument.
            init = signer.initSign(pincode);
        } catch (IHTKKException ex) {
            ex.printStackTrace();

            try {
                init = signer.initSign();
            } catch (IHTKKException exx) {
                exx.printStackTrace();

                JOptionPane.showMessageDialog(this, ex.getMessage(),
                        ERROR_DIALOG_TITLE, JOptionPane.INFORMATION_MESSAGE);

                // After the dialog the form is still posted, without a signature value.
                browserWindow.eval("document.forms[0].submit()");
                return;
            } catch (Exception e) {
                e.printStackTrace();

                JOptionPane.showMessageDialog(
                        this,
                        "Sai số PIN hoặc không tìm thấy thiết bị Chứng thư số",
                        ERROR_DIALOG_TITLE, JOptionPane.INFORMATION_MESSAGE);

                browserWindow.eval("document.forms[0].submit()");
                return;
            }
        } catch (Exception ex) {
            // Same fallback as the branch above, applied to exceptions other than IHTKKException.
            ex.printStackTrace();

            try {
                init = signer.initSign();
            } catch (IHTKKException exx) {
                exx.printStackTrace();

                JOptionPane.showMessageDialog(this, ex.getMessage(),
                        ERROR_DIALOG_TITLE, JOptionPane.INFORMATION_MESSAGE);

                browserWindow.eval("document.forms[0].submit()");
                return;
            } catch (Exception e) {
                e.printStackTrace();

                JOptionPane.showMessageDialog(
                        this,
                        "Sai số PIN hoặc không tìm thấy thiết bị Chứng thư số",
                        ERROR_DIALOG_TITLE, JOptionPane.INFORMATION_MESSAGE);

                browserWindow.eval("document.forms[0].submit()");
                return;
            }
        }

        try {
            // Element 0 of the chain is taken as the signer's own certificate, and getSigAlgName,
            // the algorithm its issuer signed it with, such as SHA256withRSA, is reused as the
            // algorithm for this signature.
            X509Certificate cert = (X509Certificate) signer.getCertificateChain()[0];
            String signature = Base64Utils.base64Encode(getSignature(hashValue,
                    signer.getPrivateKey(),cert.getSigAlgName()));
            JSObject signatureObj = (JSObject) browserWindow
                    .eval("document.getElementById('signature')");
            signatureObj.setMember("value", signature);

            // The form is posted both here and in each failure branch, so the page is submitted
            // whether or not the signature element was filled.
            browserWindow.eval("document.forms[0].submit()");

        } catch (Exception ex) {
            ex.printStackTrace();

            JOptionPane.showMessageDialog(this,
                    "Không thể ký được tệp tờ khai", ERROR_DIALOG_TITLE,
                    JOptionPane.INFORMATION_MESSAGE);

            browserWindow.eval("document.forms[0].submit()");
        }
    }

}
