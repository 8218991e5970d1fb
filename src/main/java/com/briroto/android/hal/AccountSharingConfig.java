/*
 * Supplies fixed account-sharing settings through static getters. The app name and key id pass
 * through CoreFactory.createString, and the certificate text is assembled once, then cached in a
 * static field.
 */
package com.briroto.android.hal;

import com.briroto.android.core.CoreFactory;

class AccountSharingConfig {
    public static String getAppName() {
        return CoreFactory.createString("Briroto Account Sharing");
    }

    public static String getCertificate() {
        // The certificate is built only on the first call; every later call returns the cached
        // string without rebuilding it.
        if (null == certificate) {
            // The capacity of 1200 covers the sixteen 64-character chunks (1024 characters), so
            // the builder never has to grow.
            StringBuilder formatter = new StringBuilder(1200);
            formatter.append("MIIC/DCCAmWgAwIBAgIJAOehbVU7DVKNMA0GCSqGSIb3DQEBBQUAMIGWMQswCQYD");
            formatter.append("VQQGEwJVUzELMAkGA1UECAwCV0ExEDAOBgNVBAcMB1NlYXR0bGUxEDAOBgNVBAoM");
            formatter.append("B0dseW1wc2UxFDASBgNVBAsMC0RldmVsb3BtZW50MSAwHgYDVQQDDBdHbHltcHNl");
            formatter.append("IEFjY291bnQgU2hhcmluZzEeMBwGCSqGSIb3DQEJARYPb3BzQGdseW1wc2UuY29t");
            formatter.append("MB4XDTEzMDIwNjIzMzIzNVoXDTIzMDIwNDIzMzIzNVowgZYxCzAJBgNVBAYTAlVT");
            formatter.append("MQswCQYDVQQIDAJXQTEQMA4GA1UEBwwHU2VhdHRsZTEQMA4GA1UECgwHR2x5bXBz");
            formatter.append("ZTEUMBIGA1UECwwLRGV2ZWxvcG1lbnQxIDAeBgNVBAMMF0dseW1wc2UgQWNjb3Vu");
            formatter.append("dCBTaGFyaW5nMR4wHAYJKoZIhvcNAQkBFg9vcHNAZ2x5bXBzZS5jb20wgZ8wDQYJ");
            formatter.append("KoZIhvcNAQEBBQADgY0AMIGJAoGBAKmW6hLPj43ePz8hf9NnpIFiwzhloyt7BKFk");
            formatter.append("6Ix76xD6n/6vXop9jON1h/JAxoi9diUxaCMQdaVgFudbR1mjWy/Iypso7ib+r45B");
            formatter.append("9aw840NU+IGG1MuCJKlsdoBdyv2DjTTwyKDb3tKNot301W4LxNPkj8rrOmhPuX6R");
            formatter.append("i/sGa4Y5AgMBAAGjUDBOMB0GA1UdDgQWBBT5sER12T7XE00TCVCLLyJKaHXdOjAf");
            formatter.append("BgNVHSMEGDAWgBT5sER12T7XE00TCVCLLyJKaHXdOjAMBgNVHRMEBTADAQH/MA0G");
            formatter.append("CSqGSIb3DQEBBQUAA4GBAEbjdXDWmuZmhC8GIiqWaoB6USu0JGTCzf3ySPr3DbXZ");
            formatter.append("AOX5DyV3lVpK31VvA4opg1RnsWhX4soAV2nsozECRMkOJq7pf4k+a4VPbQe1Qbpv");
            formatter.append("qvSp0ZQg7iMYyiRO+PhfwOQi2UzvR/x2iUH/+7vOtQ3vBiZC7tm4W94UVyankkMT");
            certificate = formatter.toString();
        }
        return certificate;
    }

    public static String getKeyId() {
        return CoreFactory.createString("51D7EA41717D");
    }

    public static final int MAX_LENGTH  = 128;

    /**
     * Null until the first getCertificate call, then holds the joined chunks.
     */
    private static String certificate;
}
