/*
 * Builds the text-framed messages that this connection layer sends. Each header starts with an LT
 * line, then has name:value lines, then an empty line, and its cl line gives the body length. The
 * payload encoders append the body right after the header. The public encoders fill in defaults
 * and lead into encodeCompressed, which may deflate and encrypt the payload before encodeMessage
 * writes the header from the resulting sizes. Other helpers build fixed control headers or map
 * status, platform and codec names to numeric ids.
 */
package app.connection;

import app.chat.AppServices;
import app.chat.Log2;
import app.chat.SessionManager;
import app.core2.ArrayUtils;
import app.core2.ImageUtils;
import app.crypto.Cipher;
import app.crypto.Key;
import app.crypto.Keyring;
import app.ui.ProxyEndpoint;
import app.util2.StringUtils;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

public final class MessageEncoder {

	public static String appName;
	public static String userAgent;


	public MessageEncoder() {
		
	}
	static {
		appName = "";
		userAgent = "";
	}
	/**
	 * Sends bytes unchanged, with no compression, key or signature. The header gets ka:1 and,
	 * because ct is absent, defaults to ct:json.
	 */
	public static byte[] encodeBinary(byte[] bytes, String un, String cid, String rid, String nw) {
		return encodeCompressed(true, bytes, un, cid, rid, false, nw, null, null,
				0, null, null, null, null, false, true);
	}
	/**
	 * Java string concatenation turns a null s into the text null, so the result is
	 * {"error":"null"}.
	 */
	public static String encodeError(String s) {

	    return "{\"error\":\"" + s + "\"}";
	}
	/**
	 * A null link yields only the two bytes of RL.
	 */
	public static byte[] encodeLink(String link) {

	    String s;
    	if (link == null) {
    	    s = "RL";
        } else {
            s = "RL" + link;
        }

		return StringUtils.toUtf8Bytes(s);
	}
	/**
	 * Matching ignores case; null or an unknown name gives 0.
	 */
	public static int statusToId(String status) {

    	int s = 0;
        if (status != null) {
            if (status.equalsIgnoreCase("standby")) {
                s = 1;
            } else if (status.equalsIgnoreCase("online")) {
                s = 2;
            } else if (status.equalsIgnoreCase("busy")) {
                s = 3;
            } else if (status.equalsIgnoreCase("away")) {
                s = 4;
            } else if (status.equalsIgnoreCase("headphones")) {
                s = 5;
            }
        }

        return s;
	}
	/**
	 * The last four values are single bits, 1<<16, 1<<18, 1<<19 and 1<<20. Null or an unknown name
	 * gives 0.
	 */
	public static int platformToId(String platform) {

		int s = 0;
        if (platform != null) {
            if (platform.equalsIgnoreCase("desktop")) {
                s = 1;
            } else if (platform.equalsIgnoreCase("mobile")) {
                s = 2;
            } else if (platform.equalsIgnoreCase("windows")) {
                s = 65536;
            } else if (platform.equalsIgnoreCase("android")){
                s = 262144;
            } else if (platform.equalsIgnoreCase("ios")) {
                s = 524288;
            } else if (platform.equalsIgnoreCase("radio gateway")) {
                s = 1048576;
            }
        }

		return s;
	}
	/**
	 * Only amr and opus are known, with any letter case; anything else gives 0.
	 */
	public static int codecToId(String codec) {

		int s = 0;
        if (codec != null) {
            if (codec.equalsIgnoreCase("amr")) {
                s = 2;
            } else if (codec.equalsIgnoreCase("opus")) {
                s = 4;
            }
        }

		return s;
	}
	/**
	 * Returns null unless both ids are present. The header has no body (cl:0) and adds a to line
	 * only when a target is given.
	 */
	public static byte[] encodeConfirm(String cid, String rid, ProxyEndpoint to) {

        if (cid == null || rid == null) {
            return null;
        }
        String s = "LT\nct:confirm\n" + "cid" + ":" + cid + "\nrid:" + rid + "\ncl:0\n";


        StringBuilder sb = new StringBuilder();
        sb.append(s);
        if (to != null) {
            sb.append("to");
            sb.append(":");
            sb.append(to.format(true));
            sb.append("\n");
        }
        sb.append("\n");


		return StringUtils.toUtf8Bytes(sb.toString());
    }
	/**
	 * A null un becomes the text null. The nw line appears only for a non-empty target.
	 */
	public static byte[] encodeSessionAck(String un, String to) {
	
    	String s = "LT\nct:snka\nun:" + un + "\ncl:0\n";

        StringBuilder sb1 = new StringBuilder();
        sb1.append(s);
        if (to != null && to.length() > 0) {
            sb1.append("nw");
            sb1.append(":");
            sb1.append(to);
            sb1.append("\n");
        }
        sb1.append("\n");

		return StringUtils.toUtf8Bytes(sb1.toString());
	}
	/**
	 * Returns the header followed by the final payload. With compress, icl records the original
	 * length. With a key, ocl records the length after deflating but before encrypting. Both are
	 * -1 otherwise, which encodeMessage leaves out.
	 */
	private static byte[] encodeCompressed(boolean isSigned, byte[] bytes1, String un, String cid, String rid
			, boolean withSignature
			, String nw, String rt
			, String cmd, int jl
			, String ct
			, String id
			, Key cryptoKey
			, Cipher cipher
			, boolean compress
			, boolean keepAlive) {

        if (bytes1 == null) {
            return null;
        }
        byte[] payload = bytes1;
        int lenUncompressed;
        if (compress) {
            lenUncompressed = bytes1.length;
            payload = null;
            try {
                Deflater deflater = new Deflater();
                deflater.setInput(bytes1);
                deflater.finish();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] bytes3 = new byte[8192];

                // Deflates in 8 KB steps until done. Any failure leaves payload null, so the
                // method returns null.
                while(!deflater.finished()) {
                    int i = deflater.deflate(bytes3);
                    byteArrayOutputStream.write(bytes3, 0, i);
                }
                deflater.end();
                payload = byteArrayOutputStream.toByteArray();
            } catch (Throwable e) {
            }
            if (payload == null) {
                return null;
            }
        } else {
            lenUncompressed = -1;
        }
        String s;
        int len;
        if (cryptoKey != null) {
            len = payload.length;
            // Without a caller's cipher, a fresh one is made from a newly generated key.
            if (cipher == null) {
                cipher = AppServices.getProxy().createCipher(AppServices.getProxy().generateKey());
            }

            // The key line carries the encoded signature over the cipher's tag. An empty encoding
            // aborts the whole message.
            s = AppServices.getProxy().encode(cryptoKey.sign(cipher.getTag()));
            if (s == null || s.length() == 0) {
                Log2.logError("Failed to serialize encryption key");
                return null;
            }
            // Encryption happens after the length is taken, so cl reflects the encrypted size.
            payload = cipher.update(payload);
        } else {
            s = null;
            len = -1;
        }

        return ArrayUtils.concat(encodeMessage(isSigned, payload, un, cid, rid, withSignature, rt, nw
                , s, len, lenUncompressed,
                jl, cmd, ct, id, keepAlive), payload);
    }
	/**
	 * Writes only the header; the body is not included. Fields appear in a fixed order and the
	 * header ends with cl and an empty line.
	 */
	private static byte[] encodeMessage(boolean isSigned, byte[] bytes, String un, String cid, String rid
			, boolean withSignature
			, String rt, String nw
			, String key
			, int ocl, int icl
			, int jl, String cmd
			, String ct, String id, boolean keepAlive) {

        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("LT\n");
        if (!ImageUtils.isEmpty(cmd)) {
            sb.append("cmd");
            sb.append(":");
            sb.append(cmd);
            sb.append("\n");
        }
        sb.append("ct");
        sb.append(":");
        if (!ImageUtils.isEmpty(ct)) {
            sb.append(ct);
            sb.append("\n");
        } else {
            sb.append("json");
            sb.append("\n");
        }
        if (keepAlive) {
            sb.append("ka:1\n");
        }
        // ki:2 is added only for signed messages that name no nw.
        if (isSigned && ImageUtils.isEmpty(nw)) {
            sb.append("ki");
            sb.append(":");
            sb.append(2);
            sb.append("\n");
        }
        if (!ImageUtils.isEmpty(id)) {
            sb.append("id");
            sb.append(":");
            sb.append(id);
            sb.append("\n");
        }
        // cid, rid, rt and sign are written only when a user name is given.
        if(un != null) {
            sb.append("un");
            sb.append(":");
            sb.append(un);
            sb.append("\n");
            if (cid != null && cid.length() > 0) {
                sb.append("cid");
                sb.append(":");
                sb.append(cid);
                sb.append("\n");
            }
            if (rid != null && rid.length() > 0) {
                sb.append("rid");
                sb.append(":");
                sb.append(rid);
                sb.append("\n");
            }

            if (rt != null && rt.length() > 0) {
                sb.append("rt");
                sb.append(":");
                sb.append(rt);
                sb.append("\n");
            }
            if (withSignature) {
                String signedEncoded = null;
                Keyring userCredentials = SessionManager.getOrCreateKeyPair();
                // A signature is added only when the keyring exists and reports isLocked true. It
                // is computed over the body bytes as they stand after compression and encryption.
                if (userCredentials != null && userCredentials.isLocked()) {
                    signedEncoded = userCredentials.getCredentials().toText(bytes);
                }
                if (signedEncoded != null && signedEncoded.length() > 0) {
                    sb.append("sign");
                    sb.append(":");
                    sb.append(signedEncoded);
                    sb.append("\n");
                }
            }
        }
        if (nw != null && nw.length() > 0) {
            sb.append("nw");
            sb.append(":");
            sb.append(nw);
            sb.append("\n");
        }
        if (key != null) {
            sb.append("key");
            sb.append(":");
            sb.append(key);
            sb.append("\n");
        }
        // Values of zero or less are left out, and this drops the -1 sizes.
        if (ocl > 0) {
            sb.append("ocl");
            sb.append(":");
            sb.append(ocl);
            sb.append("\n");
        }
        if (icl > 0) {
            sb.append("icl");
            sb.append(":");
            sb.append(icl);
            sb.append("\n");
        }
        if (jl > 0) {
            sb.append("jl");
            sb.append(":");
            sb.append(jl);
            sb.append("\n");
        }
        sb.append("cl");
        sb.append(":");
        sb.append(bytes.length);
        sb.append("\n");
        sb.append("\n");

		return StringUtils.toUtf8Bytes(sb.toString());
	}
	/**
	 * Signed variant that allows a command, a jl value, a content type and an id, with no
	 * compression.
	 */
	public static byte[] encodeKeyed(boolean isSigned, byte[] bytes1, String un, String cid
			, String rid, String nw, String cmd, int jl, String ct, String id, Key key) {

        return encodeCompressed(isSigned, bytes1, un, cid, rid, true, nw, null, cmd
				, jl, ct, id, key, null, false, false);
	}
	/**
	 * Compression is forced once the body exceeds 1024 bytes: a 2000-byte body is deflated even
	 * when p is false.
	 */
	public static byte[] encodeSigned(boolean isSigned, byte[] bytes, String un, String cid, String rid
			, String nw, String rt, String id, Key key, boolean p) {

        return encodeWithOptions(isSigned, bytes, un, cid, rid, true
                , nw, rt, id, key, null, p
                || bytes != null && bytes.length > 1024);
	}
	/**
	 * Returns only a header. The caller supplies key, ocl and icl directly, and cl is
	 * bytes.length.
	 */
	public static byte[] encodeSimple(byte[] bytes, String un, boolean verified, String nw, String key, int ocl, int icl) {
		return encodeMessage(true, bytes, un, null, null, verified, (String)null, nw,
				key, ocl, icl, 0, (String)null, (String)null, (String)null, false);
	}
	/**
	 * Same as encodeSigned but with no sign line and no id.
	 */
	public static byte[] encodeUnsigned(boolean isSigned, byte[] bytes, String un, String cid, String rid
			, String nw, String rt, Key key, boolean p) {
		return encodeWithOptions(isSigned, bytes, un, cid, rid
				, false, nw, rt, null, key, null,
				p || bytes != null && bytes.length > 1024);
	}
	/**
	 * p1 chooses deflate compression, and cipher may be null to let a fresh one be made when a key
	 * is given.
	 */
	public static byte[] encodeWithOptions(boolean isSigned, byte[] bytes, String un, String cid, String rid
			, boolean withSignature
			, String nw, String rt
			, String id ,Key key
			, Cipher cipher
			, boolean p1) {

		return encodeCompressed(isSigned, bytes, un, cid, rid
                , withSignature, nw, rt, null, 0, null, id, key, cipher, p1, false);
    }

}
