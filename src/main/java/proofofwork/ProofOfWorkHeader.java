/*
 * Holds a proof-of-work header value as version:bits:resource[:counter]. One constructor builds it
 * from fields and renders the raw text, and the other parses text. For example, "1:10:abc" leaves
 * counter null, while "1:10:abc:x7" sets it to "x7".
 */
package proofofwork;

/**
 * Proof of work header value in the form version:bits:resource[:counter].
 */
public class ProofOfWorkHeader {

  int version = 1;
  int bits = 10;
  String resource = "";
  String counter = null;
  /**
   * The text as received when parsed, or the rendered form when built from fields.
   */
  String rawHeader;

  public ProofOfWorkHeader(int version, int bits, String resource, String counter) {
    this.version = version;
    this.bits = bits;
    this.resource = resource;
    this.counter = counter;
    this.rawHeader = toString();
  }

  public ProofOfWorkHeader(String headerVal) {
    rawHeader = headerVal;
    // Parts after the fourth are ignored. Fewer than three parts, or non-numeric version or bits,
    // make the constructor throw.
    String[] parts = headerVal.split(":");
    this.version = Integer.parseInt(parts[0]);
    this.bits = Integer.parseInt(parts[1]);
    this.resource = parts[2];
    try {
      // A missing fourth part leaves counter null.
      this.counter = parts[3];
    } catch (IndexOutOfBoundsException e) {
      // No counter present
    }
  }

  @Override
  public String toString() {
    // The counter and its colon are left out when counter is null.
    return "" + version + ":" + bits + ":" + resource + (counter != null ? ":" + counter : "");
  }


}
