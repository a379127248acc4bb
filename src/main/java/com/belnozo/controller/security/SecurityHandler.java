/*
 * Checks an entered key against a token built from the volume serial of drive C.
 * getUnprocessedComputerToken turns that serial into the token. isValidKey passes the entered key
 * through CharsUtil.hexStringToAscii, decryptKey and CharsUtil.asciiStringToHexString, then
 * compares the result with the token.
 */
package com.belnozo.controller.security;

import com.belnozo.utilities.CharsUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.log4j.Category;

public class SecurityHandler
{
    private static Category log = Category.getInstance(SecurityHandler.class.getName());

    /**
     * A mismatch gives false, and so does any exception in the conversions, including a null
     * computerToken; exceptions are only logged at debug level.
     */
    public static boolean isValidKey(String enteredKey, String computerToken)
    {
        try
        {
            String asciiSecurity = CharsUtil.hexStringToAscii(enteredKey);
            String decryptedKey = decryptKey(asciiSecurity);
            String testKey = CharsUtil.asciiStringToHexString(decryptedKey);

            if (!computerToken.contentEquals(testKey))
            {
                return false;
            }
        }
        catch (Exception ex)
        {
            log.debug("Failed to verify security key against computer token.");
            return false;
        }

        return true;
    }

    private static String decryptKey(String encryptedKey)
    {
        // Seed value.
        byte salt = 42;

        // Trap special case of empty input.
        if (encryptedKey == null || encryptedKey.length() == 0)
        {
            return "";
        }

        // Generate a salt value using the seed value and compute the initial vector value.
        int s = ((salt * salt + 1) & 0xFF);
        // Main decrypt loop starting with the initial vector value character.
        char c = (char)(encryptedKey.charAt(0) ^ s);
        StringBuilder outSb = new StringBuilder(encryptedKey.length());
        outSb.append(c);

        for (int i = 1; i < encryptedKey.length(); i++)
        {
            // Each character is XORed with the previous decoded character and the current s; s
            // advances only after use, so characters 0 and 1 both use 229 and character 2 uses
            // 218.
            c = (char)(encryptedKey.charAt(i) ^ outSb.charAt(i - 1) ^ s);
            s = ((s * s + 1) & 0xFF);
            outSb.append(c);
        }

        return outSb.toString();
    }

    private static String getVolumeSerial() throws Exception
    {
        String line = null;
        String serial = null;

        // Runs the Windows vol command; the last output line containing "serial number", in any
        // case, supplies its last space-separated word, and null is returned when no line matches.
        Process process = Runtime.getRuntime().exec("cmd /c vol C:");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream())))
        {
            while ((line = in.readLine()) != null)
            {
                if (line.toLowerCase().contains("serial number"))
                {
                    String[] strings = line.split(" ");
                    serial = strings[strings.length - 1];
                }
            }
        }

        return serial;
    }

    public static String getUnprocessedComputerToken() throws Exception
    {
        String asciiToken = getVolumeSerial();
        // A serial such as 1A2B-3C4D becomes 1A2B3C4D; a null serial throws NullPointerException
        // here, which reaches the caller.
        asciiToken = asciiToken.replace("-", "");
        return CharsUtil.asciiStringToHexString(asciiToken);
    }
}
