import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Passwords given on the command line are encoded as Base64 (java.util.Base64) of their UTF-8 bytes,
 * e.g. with "printf %s 'secret' | base64"; decrypt gives the password back.
 */
public class EgCrypt
{
	public static String decrypt(String encoded)
	{
		// Input that is not Base64 throws IllegalArgumentException.
		return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
	}
}
