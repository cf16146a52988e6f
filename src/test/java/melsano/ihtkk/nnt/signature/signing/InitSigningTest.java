/*
 * Runs InitSigning against a SoftHSM token with the PIN passed in directly, covering a wrong PIN,
 * the fallback past a missing library, and each certificate check. Every instance checks validity
 * at its given date in GMT+07:00.
 */
package melsano.ihtkk.nnt.signature.signing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import melsano.ihtkk.common.IHTKKException;

// The PIN test runs first: after a good login SunPKCS11 lets any PIN in for the JVM (see NOTES).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InitSigningTest {
    private static final String SOFTHSM = "/usr/lib/softhsm/libsofthsm2.so";

    /**
     * One flag drives both the serial check and the tax-code check.
     */
    private static InitSigning signer(String libraries, String check, String serial,
            String date, String tin) {
        InitSigning signer = new InitSigning();
        signer.setPkcs11LibraryNameList(libraries);
        signer.setCheckCertSerialNumber(check);
        signer.setActiveCertSerialNumber(serial);
        signer.setDateSinging(date);
        signer.setTimezoneSinging("GMT+07:00");
        signer.setCheckTin(check);
        signer.setTinValid(tin);
        return signer;
    }

    private static InitSigning signer(String serial, String date, String tin) {
        return signer(SOFTHSM, "true", serial, date, tin);
    }

    @Test
    public void pinIsCheckedAndAMissingLibraryIsPassedOver() throws Exception {
        InitSigning signer = signer("123456789", "31/12/2035 09:00:00", "0101234567");
        // A wrong PIN fails at the token login, so the error is the provider's own exception
        // rather than IHTKKException, and no PIN is stored.
        Exception refused = assertThrows(Exception.class, () -> signer.initSign("00000000"));
        assertFalse(refused instanceof IHTKKException);
        assertNull(signer.getPINCode());

        // The missing library fails first and is passed over; trim removes the space after the
        // comma.
        InitSigning found = signer("/no/such/libtoken.so, " + SOFTHSM, "true",
                "123456789", "31/12/2035 09:00:00", "0101234567");
        assertTrue(found.initSign("12345678"));
        assertEquals("123456789", found.getCertSerialNumber());
        assertEquals("12345678", found.getPINCode());
    }

    @Test
    public void tokenChecksRefuseACertificateThatFailsThem() throws Exception {
        String good = "31/12/2035 09:00:00";
        // A wrong serial, a date outside the certificate's validity and a foreign tax code are
        // each refused.
        assertThrows(IHTKKException.class,
                () -> signer("987654321", good, "0101234567").initSign("12345678"));
        assertThrows(IHTKKException.class,
                () -> signer("123456789", "01/01/2000 09:00:00", "0101234567").initSign("12345678"));
        assertThrows(IHTKKException.class,
                () -> signer("123456789", good, "0109999999").initSign("12345678"));
        // With both flags "false" the wrong serial and tax code pass, the first key alias is used,
        // and only the date is still checked.
        assertTrue(signer(SOFTHSM, "false", "987654321", good, "0109999999").initSign("12345678"));
    }
}
