/*
 * Hashing and key helpers. It computes SHA-256 and SHA-512 hex digests of string arrays, parses an
 * RSA public key from a string resource, and verifies SHA1withRSA signatures with that key. It
 * also reads the app's signing certificates through reflection, hashes each one, and compares the
 * hashes with a built-in list of expected values. Reflected member names and the expected hashes
 * are stored encoded and turned back into text by decodeReversed. getPackageSignatures returns
 * marker strings instead of throwing when a lookup fails. loadKeyString must run before
 * getPublicKey or verifyPackage, because keyString is null until then.
 */
package app.settings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import us.evveno.android.R;

/**
 * KeyUtil provides methods to generate a base-64 RSA public key from a string,
 * and to verify the signatures of messages using that public key.
 */
public abstract class KeyUtil {
    /**
     * Set by loadKeyString from the publicKey resource.
     */
    private static String keyString;
    /**
     * Expected certificate hashes in encoded form; containsSignature decodes each one with
     * decodeReversed before comparing.
     */
    private static final String[] signatures = {
            "PT1RRjRlZXFVNU50bFFCbDFQc2hNQmw3RW5EY0pZUDc1ZjhGdnAzSUxqWkR6bG1Jejh3X1A2a1RCazNiYm9nZjI2Ul9IT01yMU5nUDlWS1hFQjE3dWpZcA",
            "PT13dGV2UVFCNFNON0NJWFJKa0txaEgtRUdEOUZDTkNYZHVRaUFwcDhVd0taTDlLeDl2TjVDVzJnLUZlbnBpYWprc1FyQkhaTWhYT3NLS1J5NUJ5UG84Vw",
            "PT1nWTlfb3FGeTJuTnQzczdDbW1sc1VlaURhdDRuelk4Y090MWh5UlM1Wm1IdmxkR3F5Y24wR1QzbnJReDktNnp6eDhpVUIxd0l2NEgtYS1kazEzcDZwUg",
            "d0E4Rk5qVU9OS3Q4LTl4SkdCYWlBMzY3RExpOE1kVHJSWnB4QmhreDFIOA",
            "a29UcUI5RUJhaWlhZGZKeVdxbGhXMHd5eF92c0lIaW9jM3hTdnRTd3dUUw",
            "STktcEp6S3p6eDhodVhlRVVwWkhRNHpOVmFEbE9xUFFHcU5ITDU2c21aMA",
            "c2RWQ01PU2Jrdm80N3BZeG9JbW12SFN6TktqRjllSXJ0VHhSb2JIbEFGLQ",
            "UUNwdzF5bHJVNG9QNGFBQTYzaS9pZ2hKMmsxR0d5SmFwVE94ZlJTMjNwWQ"
    };
    /**
     * Encoded reflection member names, looked up by index in readField, callNoArgMethod and
     * callPackageMethod.
     */
    private static final String[] reversedNames = {
            "cmVnYW5hTWVnYWtjYVB0ZWc",
            "b2ZuSWVnYWtjYVB0ZWc",
            "c2VydXRhbmdpcw",
            "b2ZuSWduaW5naXM",
            "eWFyckFldHlCb3Q",
            "c3JlbmdpU2VscGl0bHVNc2Fo",
            "c3JlbmdpU3N0bmV0bm9Da3BBdGVn",
            "eXJvdHNpSGV0YWNpZml0cmVDZ25pbmdpU3RlZw"
    };

    /**
     * Hashes the text of Arrays.toString, so ("a", "b") digests "[a, b]" in UTF-8 rather than the
     * concatenated strings.
     */
    public static String sha512Hex(String... s) {
        return toHex(sha512(Arrays.toString(s).getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] sha512(byte[] arg) {
        // Null input gives an empty array rather than a digest.
        if (arg == null) {
            return new byte[0];
        }

        try {
            // Get the SHA-512 MessageDigest implementation.
            MessageDigest digest = MessageDigest.getInstance("SHA-512");

            // Perform the digest transform on the passed array.
            return digest.digest(arg);
        } catch (NoSuchAlgorithmException e) {
            // Turns a missing algorithm into an unchecked exception that keeps only the original
            // message.
            throw new RuntimeException(e.getMessage());
        }
    }

    public static String sha256Hex(String... s) {
        return toHex(sha256(Arrays.toString(s).getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] sha256(byte[] arg) {
        if (arg == null) {
            return new byte[0];
        }

        try {
            // Get the SHA-256 MessageDigest implementation.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            // Perform the digest transform on the passed array.
            return digest.digest(arg);

        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public static String toHex(byte[] arg) {
        return Codec.encode(arg, false);
    }

    /**
     * Returns a {java.security.PublicKey} object from its base-64 encoded
     * string representation.
     * <p>
     * The public key generated may be used later to verify message signatures
     * created with the corresponding private key. See
     * {#verifySignature(Object, String, String)}.
     * </p>
     *
     * @param encodedPublicKey The base-64 encoded public key.
     * @return a java.security.PublicKey that corresponds to the specified private key.
     */
    private static PublicKey parsePublicKey(String encodedPublicKey) {
        // Decodes the text with Codec, wraps the bytes as an X.509 key specification and builds an
        // RSA key. Decode and key-spec failures are logged and rethrown as
        // IllegalArgumentException.
        try {
            byte[] decodedKey = Codec.decode(encodedPublicKey);

            // Create an X.509 encoded key specification from the designated key.
            X509EncodedKeySpec x509Key = new X509EncodedKeySpec(decodedKey);

            // Return the public key generated from the key specification.
            return KeyFactory.getInstance("RSA").generatePublic(x509Key);
        } catch (NoSuchAlgorithmException e) {
            // "RSA" is always available.
            throw new RuntimeException(e);
        } catch (DecodeException e) {
            Log.e("KeyUtil", "Could not decode from Base64.");
            throw new IllegalArgumentException(e);
        } catch (InvalidKeySpecException e) {
            Log.e("KeyUtil", "Invalid key specification.");
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * getField finds only public fields, including inherited ones. Any reflection failure,
     * including a null instance, yields null.
     */
    private static Object readField(Object instance, int index) {
        try {
            Field field = instance.getClass().getField(decodeReversed(reversedNames[index]));
            return field.get(instance);
        } catch (Exception e) {
            // ignore
        }
        return null;
    }

    public static String getKeyString() {
        return keyString;
    }

    /**
     * First obtains an object through the no-arg method at index 0. It then calls the (String,
     * int) method named by entry 1 on that object. Any failure, including a null from the first
     * step, yields null.
     */
    private static Object callPackageMethod(Object instance, String packageName, int flag) {
        try {
            Object packageManager = callNoArgMethod(instance, 0);
            Method method = packageManager.getClass().getMethod(decodeReversed(reversedNames[1]), String.class, int.class);
            return method.invoke(packageManager, packageName, flag);
        } catch (Exception e) {
            // ignore
        }
        return null;
    }

    /**
     * On API 28 and later, it requests signing-certificate info and reads the field at index 3.
     * The boolean from method 5 then picks between the arrays returned by methods 6 and 7. Older
     * releases read the field at index 2 directly.
     */
    public static String[] getPackageSignatures(Context context, String packageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Object packageInfo = callPackageMethod(context, packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            if (packageInfo == null) {
                // "NF(...)" marks a failed package lookup; it names the context's own package even
                // when packageName differs.
                return new String[]{"NF(" + context.getPackageName() + ")"};
            } else {
                Object value = readField(packageInfo, 3);
                if (value == null) {
                    // "NS" marks a missing signing-info field.
                    return new String[]{"NS"};
                } else {
                    if (Boolean.TRUE.equals(callNoArgMethod(value, 5))) {
                        return toStringArray(callNoArgMethod(value, 6));
                    } else {
                        return toStringArray(callNoArgMethod(value, 7));
                    }
                }
            }
        } else {
            Object packageInfo = callPackageMethod(context, packageName, PackageManager.GET_SIGNATURES);
            if (packageInfo == null) {
                return new String[]{"NF(" + context.getPackageName() + ")"};
            } else {
                return toStringArray(readField(packageInfo, 2));
            }
        }
    }

    public static PublicKey getPublicKey() {
        return parsePublicKey(getKeyString());
    }

    /**
     * A null input gives the single marker "NE", and a null element gives "NL", so the output
     * keeps the input's length.
     */
    private static String[] toStringArray(Object value) {
        if (value == null) {
            return new String[]{"NE"};
        }
        final int length = Array.getLength(value);
        String[] array = new String[length];
        for (int i = 0; i < length; i++) {
            Object sig = Array.get(value, i);
            if (sig == null) {
                array[i] = "NL";
            } else {
                // Hashes the bytes returned by method 4 with SHA-256. If that call fails, sha256
                // receives null and returns an empty array, which is then encoded.
                byte[] publicKey = sha256((byte[]) callNoArgMethod(sig, 4));
                array[i] = Codec.encode(publicKey, false);
            }
        }

        return array;
    }

    /**
     * Calls the public no-arg method with the encoded name. Every exception is swallowed and null
     * returned, so callers must treat null as failure.
     */
    private static Object callNoArgMethod(Object instance, int index) {
        try {
            return instance.getClass().getMethod(decodeReversed(reversedNames[index])).invoke(instance);
        } catch (Exception e) {
            // ignore
        }
        return null;
    }

    public static void loadKeyString(Context context) {
        keyString = context.getResources().getString(R.string.publicKey);
    }

    public static boolean containsSignature(String[] value) {
        // Returns false for null input or when Flags.skipSignatureCheck is set.
        if (value == null || Flags.skipSignatureCheck) {
            return false;
        }
        for (String encodedCert : signatures) {
            for (String sig : value) {
                // Each expected entry is decoded again for every candidate. The method returns
                // true as soon as any pair matches.
                if (decodeReversed(encodedCert).equals(sig)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean verifyPackage() {
        // Runs verifySignature with the resource public key over fixed inputs;
        // RequestParams.addIntegrity sends the result. getPublicKey throws
        // IllegalArgumentException when the key string cannot be parsed.
        return verifySignature(getPublicKey(), "data", Codec.encodeDefault("signature".getBytes()));
    }

    public static String decodeReversed(String message) {
        try {
            // Decodes with Codec.decodeRaw, builds a String with the platform default charset,
            // then reverses the characters.
            return new StringBuilder(new String(Codec.decodeRaw(message))).reverse().toString();
        } catch (DecodeException e) {
            Log.e("KeyUtil", "Could not decode from Base64.");
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Verifies that the signature matches the computed signature on the data.
     * Returns true if the data is correctly signed.
     *
     * @param publicKey   the public key
     * @param signedData  the signed data
     * @param signature   the Base64-encoded signature
     * @return true if the data and signature match
     */
    private static boolean verifySignature(Object publicKey, String signedData, String signature) {
        // Hashes the platform-default bytes of signedData. Each caught failure is logged and
        // reported as false rather than thrown.
        Signature sig;
        try {
            sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify((PublicKey) publicKey);
            sig.update(signedData.getBytes());
            if (!sig.verify(Codec.decode(signature))) {
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            Log.e("KeyUtil", "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Log.e("KeyUtil", "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e("KeyUtil", "Signature exception.");
        } catch (DecodeException | IllegalArgumentException e) {
            Log.e("KeyUtil", "Base64 decoding failed.");
        }
        return false;
    }
}
