/*
 * Drives the example pages through Browser.open and checks their outcome: a posted signature that
 * verifies against the token certificate, the certificate details shown after a PIN dialog
 * answered from another thread, and the byte-grouped hex output of CertInfoSigner.convertDecToHex.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import org.junit.Test;

import com.gargoylesoftware.htmlunit.html.HtmlPage;

import melsano.ihtkk.nnt.signature.signing.tkhaionline.CertInfoSigner;

public class AppletPagesTest {

    @Test
    public void signPagePostsASignatureThatVerifiesWithTheTokenCertificate() throws Exception {
        Map<String, String> posted = new HashMap<>();
        // The page ends on a URL whose query carries the posted form; splitting each field only at
        // its first "=" keeps Base64 padding inside the value.
        for (String field : Browser.open("example/sign.html").getUrl().getQuery().split("&")) {
            String[] pair = field.split("=", 2);
            posted.put(pair[0], URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
        }
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new FileInputStream("target/token/cert.pem"));
        // Verifies with the certificate's own signature algorithm over the decoded hashValue
        // bytes.
        Signature verifier = Signature.getInstance(cert.getSigAlgName());
        verifier.initVerify(cert);
        verifier.update(Base64.getDecoder().decode(posted.get("hashValue")));
        assertTrue(verifier.verify(Base64.getDecoder().decode(posted.get("signature"))));
    }

    @Test
    public void certInfoPageShowsTheTokenCertificateAfterThePinDialog() throws Exception {
        // Answers the PIN dialog by polling every 100 ms for a showing JDialog, typing the PIN
        // into the password field held by its JOptionPane, and setting OK, which closes the dialog
        // so the blocked confirm call returns OK.
        Thread answer = new Thread(() -> {
            while (true) {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) {
                        JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane()
                                .getComponent(0);
                        ((JPasswordField) pane.getMessage()).setText("12345678");
                        pane.setValue(JOptionPane.OK_OPTION);
                        return;
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        });
        // Daemon, so a dialog that never appears does not keep the JVM alive.
        answer.setDaemon(true);
        answer.start();
        String text = ((HtmlPage) Browser.open("example/certinfo.html")).asNormalizedText();
        assertTrue(text, text.contains("Chủ thể: CN=CONG TY MAU, UID=MST:0101234567, C=VN"));
        assertTrue(text, text.contains("Số sê-ri: 123456789"));
        // 123456789 is 0x75BCD15, padded to four whole bytes as 07 5b cd 15.
        assertTrue(text, text.contains("Số sê-ri (hex): 07 5b cd 15"));
    }

    @Test
    public void convertDecToHexGroupsWholeBytes() {
        assertEquals("ff ff", CertInfoSigner.convertDecToHex("65535"));
        assertEquals("01 00", CertInfoSigner.convertDecToHex("256"));
    }
}
