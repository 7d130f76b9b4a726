package cn.com.renvodex.iguard;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Checks a file against the SHA-256 digest recorded for it when it was published. The conf file
 * has one line a published file: its digest in hex, white space, its path, as sha256sum prints it.
 * check answers 0 (serve), 16385 (content changed) or 16386 (cannot be read, or handle not open).
 */
public class IguardFileChecker {

	/**
	 * Maps each handle to its conf's digests: absolute normalized path to lowercase hex. A
	 * concurrent map, because check and close do not take the lock that init holds.
	 */
	private final Map<Long, Map<Path, String>> lists = new ConcurrentHashMap<Long, Map<Path, String>>();

	/**
	 * Handles start at 1 and are never reused. 0 means "no handle", so check on 0 always answers
	 * 16386.
	 */
	private long lastHandle = 0;

	/**
	 * Answers 0 for a null conf or an unreadable one. The lock keeps ++lastHandle and its put
	 * together.
	 */
	public synchronized long init(String conf) {
		if (null == conf)
			return 0;
		Map<Path, String> digests = new HashMap<Path, String>();
		try {
			for (String line : Files.readAllLines(Paths.get(conf), StandardCharsets.UTF_8)) {
				// Splits at the first run of white space; the limit 2 keeps spaces inside the
				// path. A blank line gives one field and is skipped.
				String[] fields = line.split("\\s+", 2);
				if (fields.length < 2)
					continue;
				// sha256sum's binary mode puts a '*' before the path
				String path = fields[1].startsWith("*") ? fields[1].substring(1) : fields[1];
				// Lowercase to match the %064x output below. For a duplicate path the later line
				// wins.
				digests.put(normalize(path), fields[0].toLowerCase());
			}
		} catch (IOException exp) {
			System.out.println("cannot read " + conf + ": " + exp);
			return 0;
		}
		// A failed read uses up no handle.
		lists.put(++lastHandle, digests);
		return lastHandle;
	}

	public int check(String serverName, int port, String uri, String filename, long dbptr) {
		Map<Path, String> digests = lists.get(dbptr);
		if (null == digests)
			return 16386;
		String digest = digests.get(normalize(filename));
		if (null == digest)
			return 0; // not published, so not protected
		try {
			// Any failure here (missing, unreadable or refused file) answers 16386.
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(IguardUtils.getBytesFromFile(new File(filename)));
			// BigInteger(1, …) reads the hash as positive. %064x pads with leading zeros, so a
			// hash starting with a zero byte still gives 64 digits.
			return digest.equals(String.format("%064x", new BigInteger(1, hash))) ? 0 : 16385;
		} catch (Exception exp) {
			return 16386;
		}
	}

	/**
	 * An unknown handle is ignored. Afterwards check with this handle answers 16386.
	 */
	public void close(long dbptr) {
		lists.remove(dbptr);
	}

	/**
	 * Purely textual: a relative path is resolved against the working folder, and "." and ".." are
	 * dropped. Symbolic links are not followed.
	 */
	private static Path normalize(String path) {
		return Paths.get(path).toAbsolutePath().normalize();
	}
}
