package mellevex.dicom;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

// reads a Part 10 file: explicit VR little or big endian, implicit VR little endian
public
class DicomParser {
  private static final String IMPLICIT_LE = "1.2.840.10008.1.2";
  private static final String EXPLICIT_BE = "1.2.840.10008.1.2.2";
  // explicit VRs with two reserved bytes and a four byte length
  private static final String LONG_VRS    = "OB OD OF OL OV OW SQ SV UC UN UR UT UV";
  private static final int    UNDEFINED   = -1;

  String     fileName;
  DicomItem  dataset = new DicomItem();
  ByteBuffer buf;
  boolean    explicit;

  public
  DicomParser(String fileName) {
    this.fileName = fileName;
  }

  public String
  getFileName() { return fileName; }

  // empty until a parse succeeds
  public DicomItem
  getDataset() { return dataset; }

  // false when the file can't be read as DICOM
  public boolean
  parse() {
    try {
      byte[] data = Files.readAllBytes(Paths.get(fileName));
      if (data.length < 132 || !"DICM".equals(new String(data, 128, 4, StandardCharsets.ISO_8859_1))) {
        return false;
      }
      buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
      buf.position(132);
      DicomItem ds = new DicomItem();

      // the meta group is explicit VR little endian
      explicit = true;
      while (buf.remaining() >= 8 && buf.getShort(buf.position()) == 0x0002) {
        readElement(ds, buf.getShort() & 0xffff, buf.getShort() & 0xffff);
      }
      String ts = ds.getElementValue(0x0002, 0x0010);
      explicit  = !IMPLICIT_LE.equals(ts);
      if (EXPLICIT_BE.equals(ts)) {
        buf.order(ByteOrder.BIG_ENDIAN);
      }
      readItem(ds, buf.limit());
      dataset = ds;
      return true;
    }
    catch (Exception e) {
      return false;
    }
  }

  // elements up to end or to the item delimiter
  void
  readItem(DicomItem item, int end) {
    while (buf.position() < end) {
      int group   = buf.getShort() & 0xffff;
      int element = buf.getShort() & 0xffff;
      if (group == 0xfffe && element == 0xe00d) {
        buf.getInt();
        return;
      }
      readElement(item, group, element);
    }
  }

  void
  readElement(DicomItem item, int group, int element) {
    String vr = "UN";
    int    len;
    if (explicit) {
      vr = new String(new byte[] { buf.get(), buf.get() }, StandardCharsets.ISO_8859_1);
      if (LONG_VRS.contains(vr)) {
        buf.getShort();
        len = buf.getInt();
      }
      else {
        len = buf.getShort() & 0xffff;
      }
    }
    else {
      len = buf.getInt();
    }

    // implicit VR: a sequence has an undefined length or starts with an item
    if ("SQ".equals(vr) || !explicit && (len == UNDEFINED || len >= 8 && startsWithItem())) {
      DicomSequence sq = new DicomSequence(group, element);
      readItems(sq, len);
      item.elements.add(sq);
    }
    else if (len == UNDEFINED) {
      // encapsulated pixel data: fragments up to the sequence delimiter
      for (boolean last = false; !last; ) {
        buf.getShort();
        last = (buf.getShort() & 0xffff) == 0xe0dd;
        int fragmentLen = buf.getInt();
        buf.position(buf.position() + fragmentLen);
      }
    }
    else {
      byte[] value = new byte[len];
      buf.get(value);
      item.elements.add(new DicomElement(group, element, vr, value));
    }
  }

  boolean
  startsWithItem() {
    int pos = buf.position();
    return (buf.getShort(pos) & 0xffff) == 0xfffe && (buf.getShort(pos + 2) & 0xffff) == 0xe000;
  }

  // items up to the sequence's end or delimiter
  void
  readItems(DicomSequence sq, int len) {
    int end = len == UNDEFINED ? buf.limit() : buf.position() + len;
    while (buf.position() < end) {
      int group   = buf.getShort() & 0xffff;
      int element = buf.getShort() & 0xffff;
      int itemLen = buf.getInt();
      if (group == 0xfffe && element == 0xe0dd) {
        return;
      }
      DicomItem item = new DicomItem();
      readItem(item, itemLen == UNDEFINED ? buf.limit() : buf.position() + itemLen);
      sq.items.add(item);
    }
  }
}
