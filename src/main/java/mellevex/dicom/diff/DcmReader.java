/*
 * Decides whether two files hold the same bytes, allowing one differing private time stamp. Each
 * reader fills a sliding buffer from its stream, and hasDiff walks both buffers in step. At the
 * first mismatch, isTheSame moves each reader past a time element found just before the mismatch,
 * then compares the rest; any later mismatch means the files differ.
 */
package mellevex.dicom.diff;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public
class DcmReader {
  static final int BUFFER_SIZE = 16384;
  /**
   * Also passed as keepCount, so the bytes kept behind the read position cover the window
   * skipTimeStamp searches.
   */
  static final int LOOK_BACK   = 64;

  InputStream   input;
  protected byte[] buffer;
  protected int    bufferCount;
  protected int    bufferPos;

  int
  keepCount;

  boolean
  eof;

  public
  DcmReader(File file, int buffer_size, int keep_count) throws FileNotFoundException {
    this.input = new FileInputStream(file);
    buffer      = new byte[buffer_size];
    bufferPos   = 0;
    bufferCount = 0;
    keepCount   = keep_count;
    eof         = false;
  }

  public
  DcmReader(InputStream input, int buffer_size, int keep_count) throws FileNotFoundException {
    this.input = input;
    buffer      = new byte[buffer_size];
    bufferPos   = 0;
    bufferCount = 0;
    keepCount   = keep_count;
    eof         = false;
  }

  protected
  boolean isEof() { return eof && bufferPos == bufferCount; }

  /**
   * Runs only once the buffer is full and moves the last keepCount consumed bytes to the front.
   * Example: full 16384 buffer, bufferPos 16384, keepCount 64: bpos 16320, 64 bytes move,
   * bufferPos and bufferCount become 64.
   */
  void
  shiftDown() {
    if (bufferCount < buffer.length) {
      // not enough data read
      return;
    }
    if (bufferPos < keepCount) {
      return;
    }

    int bpos  = bufferPos - keepCount;
    int from = bpos;
    int to    = 0;
    for (; to < bufferCount - bpos; ++from, ++to) {
      buffer[to] = buffer[from];
    }

    bufferPos  -= bpos;
    bufferCount -= bpos;
  }

  protected
  void fillBuffer() throws IOException {
    if (eof) {
      // nothing to do
      return;
    }
    shiftDown();

    // re-fill the buffer
    int sz = input.read(buffer, bufferCount, buffer.length - bufferCount);
    // A short read only advances bufferCount; -1 alone sets eof, after which fillBuffer never
    // reads again.
    if (sz < 0) {
      // eof
      eof = true;
      return;
    }
    bufferCount += sz;
  }

  public void
  close() throws IOException {
    if (input != null) {
      input.close();
    }
  }

  protected boolean
  hasDiff(DcmReader another) throws IOException {
    int avail = 0;
    for (;;) {
      fillBuffer();
      another.fillBuffer();

      // Compares only what both sides hold; on a mismatch each bufferPos stays on the differing
      // byte, which isTheSame relies on.
      avail = Math.min(bufferCount - bufferPos, another.bufferCount - another.bufferPos);

      // compare buffers
      for (int fin = bufferPos + avail; bufferPos < fin; ++bufferPos, ++another.bufferPos) {
        if (buffer[bufferPos] != another.buffer[another.bufferPos]) {
          return true;
        }
      }
      if (isEof() || another.isEof()) {
        break;
      }
    }
    // Every compared byte matched, so the files differ only when exactly one stream has ended with
    // all its bytes consumed.
    return isEof() ^ another.isEof();
  }

  protected boolean
  isTheSame(DcmReader another) throws IOException {
    if (!hasDiff(another)) {
      // we are very lucky!
      return true;
    }
    // The detector reads the element header and value at and after the match, so a nearly drained
    // buffer is topped up first.
    if (bufferCount - bufferPos < keepCount) {
      // we need more data
      fillBuffer();
    }
    if (another.bufferCount - another.bufferPos < another.keepCount) {
      // we need more data
      another.fillBuffer();
    }

    skipTimeStamp();
    another.skipTimeStamp();

    // If no time element was found, positions are unchanged and this call hits the same mismatch,
    // returning false.
    return !hasDiff(another);
  }

  void
  skipTimeStamp() {
    TimeStampDetector tsd = new TimeStampDetector(buffer, bufferPos, bufferCount);
    // Looks up to LOOK_BACK bytes back for a private date or time element header in either byte
    // order; on success bufferPos moves past the time value.
    if (tsd.detect(LOOK_BACK)) {
      bufferPos = tsd.getNewPos();
    }
  }

  /**
   * Two missing files count as equal, exactly one missing as different; the nested finally blocks
   * close both streams even if comparison throws.
   */
  public static boolean
  areTheSame(File file, File another) throws IOException {
    if (!file.exists()) {
      return !another.exists();
    }
    if (!another.exists()) {
      return false;
    }

    DcmReader r1 = new DcmReader(new FileInputStream(file), BUFFER_SIZE, LOOK_BACK);
    try {
      DcmReader r2 = new DcmReader(new FileInputStream(another), BUFFER_SIZE, LOOK_BACK);
      try {
        return r1.isTheSame(r2);
      }
      finally {
        r2.close();
      }
    }
    finally {
      r1.close();
    }
  }

}
