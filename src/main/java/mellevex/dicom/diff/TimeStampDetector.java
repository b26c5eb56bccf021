package mellevex.dicom.diff;

public
class TimeStampDetector {

  byte[] buffer;

  int
  initialPosition;

  int
  countBytes;

  int
  nextTagPos;

  int
  tagStart;

  public
  TimeStampDetector(byte[] buffer, int initial_position, int count_bytes) {
    this.buffer          = buffer;
    this.initialPosition = initial_position;
    this.countBytes      = count_bytes;
    nextTagPos          = initial_position;
  }

  public int
  getNewPos() { return nextTagPos; }

  public boolean
  detect(int lookBack) {
    try {
      if (process(lookBack) && nextTagPos <= countBytes) {
        return true;
      }
    }
    catch (Throwable th) {
      // do nothing
    }
    nextTagPos = initialPosition;
    return false;
  }

  boolean
  process(int lookBack) {
    // see if we can find (F215,1017) DA (shorthand)
    // or (F215,1018) TM (sop) within lookBack
    int pos = initialPosition - lookBack;
    if (pos < 0) {
      pos = 0;
    }

    int tagStart = -1;
    for (int fin = initialPosition - 1; pos <= fin; --fin) {
      if (buffer[fin] == (byte) 0xF2) {   // group
        tagStart = fin; break;
      }
    }
    if (tagStart == -1) {
      return false;
    }
    else if (buffer[tagStart + 1] == 0x15) {  // big-endian
      this.tagStart = tagStart;
      return processBig();
    }
    else if (buffer[tagStart - 1] == 0x15) {  // little-endian
      this.tagStart = tagStart - 1;
      return processLittle();
    }
    return false;
  }

  boolean
  processBig() {

    if (buffer[tagStart + 0] != (byte) 0xF2) {
      return false;
    }
    if (buffer[tagStart + 1] != (byte) 0x15) {
      return false;
    }

    boolean sop = false;

    if (buffer[tagStart + 2] != 0x10) {
      // element
      return false;
    }
    else if (buffer[tagStart + 3] == 0x17) {
      // shorthand
      if (buffer[tagStart + 4] == 'D' && buffer[tagStart + 5] == 'A') {
        // looks good
      }
      else {
        return false;
      }
    }
    else if (buffer[tagStart + 3] == 0x18) {
      // sop
      sop = true;
      if (buffer[tagStart + 4] == 'T' && buffer[tagStart + 5] == 'M') {
        // looks good
      }
      else {
        return false;
      }
    }
    else {
      return false;
    }

    // length b/e
    if (buffer[tagStart + 6] != 0) {
      return false;
    }

    int len = buffer[tagStart + 7];
    if (sop) {
      // we found it
      nextTagPos = tagStart + 8 + len;
      return true;
    }

    // else shorthand skip its value and parse next entry
    tagStart += 8 + len;       // go next tag
    return processBig();
  }

  boolean
  processLittle() {

    if (buffer[tagStart + 1] != (byte) 0xF2) {
      return false;
    }
    if (buffer[tagStart + 0] != (byte) 0x15) {
      return false;
    }

    boolean sop = false;

    if (buffer[tagStart + 3] != 0x10) {
      // element
      return false;
    }
    else if (buffer[tagStart + 2] == 0x17) {
      // shorthand
      if (buffer[tagStart + 4] == 'D' && buffer[tagStart + 5] == 'A') {
        // looks good
      }
      else {
        return processImplicit(sop);
      }
    }
    else if (buffer[tagStart + 2] == 0x18) {
      // sop
      sop = true;
      if (buffer[tagStart + 4] == 'T' && buffer[tagStart + 5] == 'M') {
        // looks good
      }
      else {
        return processImplicit(sop);
      }
    }
    else {
      return false;
    }

    // length l/e
    if (buffer[tagStart + 7] != 0) {
      return false;
    }

    int len = buffer[tagStart + 6];
    if (sop) {
      // we found it
      nextTagPos = tagStart + 8 + len;
      return true;
    }

    // else shorthand skip its value and parse next entry
    tagStart += 8 + len;       // go next tag
    return processLittle();
  }

  boolean
  processImplicit(boolean sop) {
    // implicit VR: bytes 4..7 hold the length, only its low byte is used

    int len = buffer[tagStart + 4];
    if ((buffer[tagStart + 5] + buffer[tagStart + 6] + buffer[tagStart + 7]) > 0) {
      return false;
    }

    if (sop) {
      // we found it
      nextTagPos = tagStart + 8 + len;
      return true;
    }

    // else shorthand skip its value and parse next entry
    tagStart += 8 + len;       // go next tag
    return processLittle();
  }

}
