/*
 * Accumulates data elements in an in-memory byte stream, choosing byte order and the length layout
 * of each header from the transfer syntax given to the constructor. seq copies in the bytes of a
 * separately built instance as its single item. write then places a 128-byte zero preamble, the
 * DICM marker and a meta group holding only the transfer syntax UID, in explicit little endian,
 * ahead of those bytes, and saves the result after creating the parent folders.
 */
package mellevex.dicom;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

// builds the small Part 10 files that the tests read, in one of the three transfer syntaxes
public
class DicomBytes {
  public static final String EXPLICIT_LE = "1.2.840.10008.1.2.1";
  public static final String EXPLICIT_BE = "1.2.840.10008.1.2.2";
  public static final String IMPLICIT_LE = "1.2.840.10008.1.2";

  final String ts;
  final ByteArrayOutputStream out = new ByteArrayOutputStream();

  public
  DicomBytes(String ts) {
    this.ts = ts;
  }

  void
  num(long value, int size, boolean big) {
    for (int i = 0; i < size; i++) {
      // Writes the low size bytes of value, most significant first when big; for example 0x0010
      // with size 2 is written as 00 10 big endian and 10 00 little endian.
      out.write((int) (value >> 8 * (big ? size - 1 - i : i)));
    }
  }

  void
  header(int group, int element, String vr, long len, boolean explicit, boolean big) {
    num(group, 2, big);
    num(element, 2, big);
    if (explicit) {
      out.writeBytes(vr.getBytes(StandardCharsets.ISO_8859_1));
      // Explicit SQ and OB headers take two zero bytes and a 4-byte length, other explicit VRs a
      // 2-byte length, and implicit headers carry no VR and a 4-byte length.
      if (vr.equals("SQ") || vr.equals("OB")) {
        num(0, 2, big);
        num(len, 4, big);
      }
      else {
        num(len, 2, big);
      }
    }
    else {
      num(len, 4, big);
    }
  }

  public DicomBytes
  add(int group, int element, String vr, String text) {
    // Odd values get a trailing space so every length is even; "DOE^JOHN" has 8 characters and
    // stays as it is.
    byte[] value = (text.length() % 2 == 0 ? text : text + " ").getBytes(StandardCharsets.ISO_8859_1);
    header(group, element, vr, value.length, !ts.equals(IMPLICIT_LE), ts.equals(EXPLICIT_BE));
    out.writeBytes(value);
    return this;
  }

  // a sequence of one item, of undefined length when asked
  public DicomBytes
  seq(int group, int element, DicomBytes item, boolean undefined) {
    boolean big = ts.equals(EXPLICIT_BE);
    byte[] body = item.out.toByteArray();
    // A defined sequence length adds 8 for the item header (4 tag bytes plus 4 length bytes);
    // undefined uses 0xffffffff and needs the delimiter written below.
    header(group, element, "SQ", undefined ? 0xffffffffL : body.length + 8, !ts.equals(IMPLICIT_LE), big);
    // Item headers never carry a VR, even in the explicit syntaxes.
    header(0xfffe, 0xe000, "", body.length, false, big);
    out.writeBytes(body);
    if (undefined) {
      header(0xfffe, 0xe0dd, "", 0, false, big);
    }
    return this;
  }

  public File
  write(File file) throws IOException {
    DicomBytes meta = new DicomBytes(EXPLICIT_LE);
    meta.out.writeBytes(new byte[128]);
    meta.out.writeBytes("DICM".getBytes(StandardCharsets.ISO_8859_1));
    // The NUL makes the 19-character explicit little endian UID 20 bytes long, so add appends no
    // space.
    meta.add(0x0002, 0x0010, "UI", ts + "\0");
    meta.out.writeBytes(out.toByteArray());
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), meta.out.toByteArray());
    return file;
  }
}
