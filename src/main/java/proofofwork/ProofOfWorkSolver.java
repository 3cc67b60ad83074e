package proofofwork;

import android.util.Log;

import com.mivevex.shared.util.BCLog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Holds the last challenge parsed from the server header and answers it. Until a header parses,
 * buildHeader returns null and getAnswer returns a placeholder.
 */
public class ProofOfWorkSolver {

  private static String[] knownHashes = new String[] {
    "b1d272d536215fca996ee5ebeae5229db851abc5",
    "d16de3e908f8a1928054fdd800456015709d3d4d",
    "bb4188d95722717a54b1c49206741f7b780dce8f",
    "62315464510d9ef7313b635444c7a4a392ad4296",
    "9a73f97f55d7e3003765a53c51af9e211ae719a8",
    "bb511efccb0200200f2c0a2c59067e7d259d75c2",
    "48249349f41a591a2db1a3f713394e9b3c9b68fc",
    "19166c3508d985b8631ffd0792365a9de106e3fe",
    "5f23b6a3f3a09c02466901c74d45d3888fe0bccd",
    "4b723b588d917ee37cb1038717498d3cfe579200"
  };

  private static int[] zeroBitThresholds = new int[] {
    5, 10, 12, 15, 17, 18
  };

  private ProofOfWorkHeader header;

  /**
   * Given the value of the proof of work HTTP header, set internal fields accordingly
   */
  public void setHeader(String headerVal) {
    if (headerVal != null) {
      try {
        // If parsing fails, the previous header is kept. A null value also leaves it unchanged.
        header = new ProofOfWorkHeader(headerVal);
      } catch (Exception e) {
        BCLog.GENERAL.warn("Could not parse proof of work header value", e);
      }
    }
  }

  /**
   * Solves the stored challenge for the given token and returns the header to send back.
   * Returns null if no challenge has been set.
   */
  public ProofOfWorkHeader buildHeader(String letters) {
    ProofOfWorkHeader out = null;
    if (header != null) {
      // The reply repeats the challenge's version, bits and resource, and carries the answer as
      // the counter.
      String answer = getAnswer(letters);
      out = new ProofOfWorkHeader(
        header.version, header.bits, header.resource, answer);
    }
    return out;
  }

  /**
   * Given user input token, compute PoW answer
   */
  public String getAnswer(String tok) {
    // Returned only when no challenge has been set.
    String out = "n0pe";
    if (header != null) {
      out = solve(tok, header.version, header.bits, header.resource);
    }
    return out;
  }

  /**
   * Proof of work:
   *
   * Compute the SHA1 hash of tok + resource + answer.
   *
   * Try again until the resulting hash has at least N leading 0 bits.
   *
   * @param tok The user input token
   * @param version The version number
   * @param bits The required number of 0 bits in the hash
   * @param resource The resource which is the subject of the query
   * @return The proof in base36
   */
  public String solve(String tok, int version, int bits, String resource) {
    // With zero bits any hash qualifies, so no hashing is done.
    if (bits == 0) {
      // No work required
      return "noop";
    }
    String solution = null;
    try {
      MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
      int i = 0;
      // There is no cap on attempts. Each extra required bit roughly doubles the expected number
      // of tries.
      while (solution == null) {
        // Candidates are i written in base 36: 0 gives "0", 35 gives "z", 36 gives "10".
        String tryVal = Integer.toString(i, 36);
        // getBytes() uses the platform default charset, so the server must hash the same bytes for
        // the answer to verify.
        messageDigest.update((tok + resource + tryVal).getBytes());
        byte[] result = messageDigest.digest();
        messageDigest.reset();
        int leadingZeroBits = 0;
        // Counting stops at the first byte that is not 0x00. Only all-zero bytes add 8 and move on
        // to the next byte.
        for (int j = 0; j < result.length; j++) {
          // SHA1 hashes are 20 bytes
          int leadingZeroes = 1;
          if (result[j] >= 0) {
            if (result[j] < 1) {
              leadingZeroes = 8;
            } else if (result[j] < 2) {
              leadingZeroes = 7;
            } else if (result[j] < 4) {
              leadingZeroes = 6;
            } else if (result[j] < 8) {
              leadingZeroes = 5;
            } else if (result[j] < 16) {
              leadingZeroes = 4;
            } else if (result[j] < 32) {
              leadingZeroes = 3;
            } else if (result[j] < 64) {
              leadingZeroes = 2;
            } else if (result[j] >= 128) {
              leadingZeroes = 0;
            }
          } else { // Negative bytes don't count!
            // A negative byte has its top bit set, so it adds no zero bits.
            leadingZeroes = 0;
          }
          leadingZeroBits += leadingZeroes;
          if (leadingZeroes == 8) {
            continue;
          }
          break;
        }
        if (leadingZeroBits >= bits) {
          solution = tryVal;
        }
        i++;
      }
    } catch (NoSuchAlgorithmException e) {
      // Leaves solution null, so the method returns null.
      Log.w("bandcamp", "Unable to compute answer", e);
    }

    return solution;
  }
}
