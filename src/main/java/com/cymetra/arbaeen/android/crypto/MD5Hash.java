/*
 * Turns strings into six-character tokens by MD5-hashing them, writing the digest as 32 lowercase
 * hex digits and keeping only the digits at offsets 10 to 15. generate_ph and GET_PUBLIC_HASH hash
 * a payload with a suffix appended, and isValid recomputes a token from _ph plus PRIVATE_KEY and
 * compares it with key. Every failure is logged and returned as false or null instead of being
 * thrown.
 */
package com.cymetra.arbaeen.android.crypto;

import java.math.BigInteger;
import java.security.MessageDigest;

public class MD5Hash {

    private String PRIVATE_KEY = "PRIVATE_KEY_PLACEHOLDER";
    private String PUBLIC_KEY = "PUBLIC_KEY_PLACEHOLDER";

    /**
     * Null or empty input, a mismatch and any exception all give false; if generateHash returns
     * null, the equals call throws and the catch turns that into false.
     */
    public boolean isValid(String _ph,String key){
        try{
            if(key==null|| _ph==null|| key.isEmpty()|| _ph.isEmpty()){
                return false;
            }
            String computed = generateHash(_ph+PRIVATE_KEY);
            if(computed.equals(key)){
                return true;
            }
            return false;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    public String generate_ph(String payload,String key) {
        try{
            return generateHash(payload+key);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    private static String getMD5(String key) {
        String ret = null;
        try{
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(key.getBytes());
            byte[] bytes= m.digest();
            // Signum 1 reads the digest as a non-negative number, so toString(16) has no minus
            // sign but drops leading zeros: a digest starting with byte 0x0a yields 31 hex
            // characters, and one '0' is added back below.
            BigInteger bi = new BigInteger(1, bytes);
            String hex = bi.toString(16);
            ret = tryConvert32Chr(hex);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    };

    // left-pads the hex string with zeros up to 32 characters
    private static String tryConvert32Chr(String hex) {
        String ret = hex;
        try{
            // A string already 32 or more characters long gives nTimes <= 0 and is returned
            // unchanged.
            int nTimes = 32 - hex.length();
            if (nTimes > 0)
            {
                for (int i = 0; i < nTimes; i++)
                {
                    ret = "0" + ret;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return ret;
    }

    public String GET_PUBLIC_HASH(String deviceId)
    {
        try{
            if(deviceId==null || deviceId.isEmpty()){
                return null;
            }
            return generateHash(deviceId+"com.google.android.gms:play-services-basement:15.0.1");
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    private String generateHash(String payload)
    {
        try{
            String md5Key = getMD5(payload);
            if (md5Key != null)
            {
                // Characters 10 to 15 of the 32-digit string, so every token is exactly six hex
                // digits; a null digest makes the method return null.
                return md5Key.substring( 10 , 10+ 6 ).toLowerCase();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
}
