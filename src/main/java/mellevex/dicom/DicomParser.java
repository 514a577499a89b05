package mellevex.dicom;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

/**
 * Reads one DICOM object: a Part-10 file (preamble, "DICM", the meta group in explicit VR little endian), or a
 * data set without them, in implicit or explicit VR little endian; compressed transfer syntaxes are explicit VR
 * little endian with the pixel data in fragments, which are skipped. Sequences and items of defined and undefined
 * length nest to any depth. Where the VR is not written (implicit VR, UN) an element is a sequence when its length
 * is undefined or its value starts with an item; this product's private sequences (F215,xxxx) are known even when
 * empty. Bulk data (OB, OW ...) is skipped, not read. Text is decoded in the character set of (0008,0005).
 * <p>
 * Processing (parse(true, ident)) hands the study fingerprint (F215,103A) of a PbR to the study's processed folder
 * as &lt;file&gt;.fingerprint, where RegisterDicomFile takes it over.
 */
public class DicomParser
{
  static final long UNDEFINED = 0xFFFFFFFFL;
  static final String IMPLICIT_LE = "1.2.840.10008.1.2";
  static final String EXPLICIT_BE = "1.2.840.10008.1.2.2";
  static final String DEFLATED = "1.2.840.10008.1.2.1.99";
  static final DicomTag FINGERPRINT = new DicomTag(0xF215, 0x103A);

  /** VRs whose explicit length has 4 bytes (after 2 reserved ones). */
  static final Set<String> LONG_VRS = new HashSet<String>(Arrays.asList(
      "OB", "OD", "OF", "OL", "OV", "OW", "SQ", "SV", "UC", "UN", "UR", "UT", "UV"));
  /** VRs of bulk data: skipped. */
  static final Set<String> BULK_VRS = new HashSet<String>(Arrays.asList("OB", "OD", "OF", "OL", "OV", "OW"));
  /** Text VRs written in the specific character set; the other text VRs are ASCII. */
  static final Set<String> CHARSET_VRS = new HashSet<String>(Arrays.asList("SH", "LO", "ST", "LT", "PN", "UT", "UC", "UN"));
  /** Text VRs whose values are padded on both sides (each of several values). */
  static final Set<String> TRIMMED_VRS = new HashSet<String>(Arrays.asList(
      "AE", "AS", "CS", "DA", "DS", "DT", "IS", "LO", "PN", "SH", "TM", "UI"));
  /** This product's private sequences. */
  static final Set<Integer> PRIVATE_SEQUENCES = new HashSet<Integer>(Arrays.asList(0x101A, 0x1031, 0x1032, 0x1033,
      0x1041, 0x1042, 0x1043, 0x1044, 0x1062, 0x1063, 0x1064, 0x106A, 0x1071, 0x107A, 0x107B));
  /** Text values longer than this, of unknown VR, are skipped like bulk data. */
  static final long MAX_UNKNOWN_TEXT = 65536;

  /** A file that is not DICOM or is damaged. */
  static class FormatException extends Exception
  {
    FormatException(String msg) { super(msg); }
  }

  final String m_fileName;
  final String m_study;
  DicomItem m_dataset = new DicomItem();
  String m_processedDir;
  File m_fingerprintFile;
  /** Where processing stages output that goes to the processed folder once the object is registered. */
  File m_tempDir;

  InputStream m_in;
  long m_pos;
  long m_size;
  Charset m_charset;

  public DicomParser(String path)
  {
    m_fileName = path;
    m_study = null;
  }

  /** The object file of a study in the DICOM repository. */
  public DicomParser(String studyIUID, String fileName)
  {
    m_fileName = RepositoryHandler.getLocation(RepositoryHandler.DATA, studyIUID) + "/" + fileName;
    m_study = studyIUID;
  }

  public String getFileName()
  {
    return m_fileName;
  }

  /** The top-level data set (with the meta elements); empty before a successful parse. */
  public DicomItem getDataset()
  {
    return m_dataset;
  }

  /** The study's processed folder where processing left output, null where it left none. */
  public String getProcessedDirectory()
  {
    return m_processedDir;
  }

  /**
   * Reads the file. False when it is not a DICOM object, is damaged, or uses a transfer syntax that is not
   * read here (explicit VR big endian, deflated); an IOException when it cannot be read at all.
   */
  public boolean parse() throws IOException, InterruptedException
  {
    m_dataset = new DicomItem();
    m_charset = StandardCharsets.ISO_8859_1;
    File f = new File(m_fileName);
    if (!f.isFile()) throw new FileNotFoundException(m_fileName);
    m_size = f.length();
    try (InputStream in = new BufferedInputStream(new FileInputStream(f), 65536)) {
      m_in = in;
      m_pos = 0;
      DicomItem dataset = new DicomItem();
      byte[] head = new byte[132];
      in.mark(132);
      int n = in.readNBytes(head, 0, 132);
      boolean part10 = n == 132 && head[128] == 'D' && head[129] == 'I' && head[130] == 'C' && head[131] == 'M';
      if (part10) {
        m_pos = 132;
      } else {
        // Not Part 10, so the stream is rewound and the data set is read from byte 0 with m_pos
        // still 0.
        in.reset();
      }
      boolean explicit;
      // Six bytes cover the group, the element, and the two bytes where an explicit VR would
      // stand.
      byte[] first = peek(6);
      if (first == null) throw new FormatException("no data set");
      if (u16(first, 0) == 0x0002) {
        while (!atEnd() && u16(peek(2), 0) == 0x0002) {
          readElement(dataset, true);
        }
        String ts = dataset.getElementValue(0x0002, 0x0010);
        if (EXPLICIT_BE.equals(ts) || DEFLATED.equals(ts)) {
          Helper.ERRORLOG("DicomParser", m_fileName + ": transfer syntax " + ts + " is not read");
          return false;
        }
        // Without a transfer syntax, the data set is explicit when the next element has two
        // uppercase letters at offset 4. An empty data set counts as implicit.
        explicit = ts == null ? !atEnd() && isVR(peek(6), 4) : !IMPLICIT_LE.equals(ts);
      } else {
        // a data set without meta information starts with a small even group
        int group = u16(first, 0);
        // Without a preamble the first group must be even and at most 0x00FF, e.g. 0x0008 passes
        // but 0x0009 and 0x7FE0 fail. After a preamble any group is accepted.
        if (!part10 && (group > 0x00FF || (group & 1) != 0)) throw new FormatException("not a DICOM object");
        explicit = isVR(first, 4);
      }
      readItem(dataset, -1, explicit, true);
      // Set only on success, so a failed parse leaves the empty data set made above.
      m_dataset = dataset;
      return true;
    } catch (FormatException ex) {
      Helper.ERRORLOG("DicomParser", m_fileName + ": " + ex.getMessage());
      return false;
    } finally {
      m_in = null;
    }
  }

  /**
   * Reads the file and, when process is set and the object is in a study's repository, hands its processing
   * output to the study's processed folder. ident is the caller's log ident.
   */
  public boolean parse(boolean process, String ident) throws IOException, InterruptedException
  {
    if (!parse()) return false;
    if (!process || m_study == null) return true;
    // The top-level fingerprint is looked for first, then the items of F215 sequences one level
    // down; the first one found wins.
    String fingerprint = m_dataset.getElementValue(FINGERPRINT);
    for (DicomElement e : m_dataset) {
      if (fingerprint != null) break;
      if (e.getTag().m_group != 0xF215 || !(e instanceof DicomSequence)) continue;
      for (DicomItem item : ((DicomSequence) e).getItems()) {
        fingerprint = item.getElementValue(FINGERPRINT);
        if (fingerprint != null) break;
      }
    }
    // An empty fingerprint writes nothing and leaves m_processedDir null, so moveTemp2Processed
    // then does nothing.
    if (fingerprint != null && fingerprint.length() > 0) {
      File dir = RepositoryHandler.getFolder(RepositoryHandler.PROCESSED, m_study);
      dir.mkdirs();
      m_fingerprintFile = new File(dir, new File(m_fileName).getName() + ".fingerprint");
      Helper.writeTextFile(m_fingerprintFile.getPath(), fingerprint);
      m_processedDir = dir.getPath();
      Helper.DEBUG(ident, "fingerprint of " + m_fileName + " written to " + m_fingerprintFile);
    }
    return true;
  }

  /** Moves the output staged in the temporary folder to the processed folder. */
  void moveTemp2Processed()
  {
    File[] staged = m_tempDir == null ? null : m_tempDir.listFiles();
    // Without a processed folder the staged files stay where they are, for cleanup to remove.
    if (staged == null || m_processedDir == null) return;
    for (File f : staged) {
      try {
        if (!Helper.renameTo(f, new File(m_processedDir, f.getName())))
          Helper.ERRORLOG("DicomParser", "moving " + f + " to " + m_processedDir + " failed");
      } catch (IOException ex) {
        Helper.ERRORLOG("DicomParser", "moving " + f + " to " + m_processedDir + ": " + ex);
      }
    }
    // File.delete fails on a folder that is not empty, so a file whose move failed keeps its
    // folder.
    m_tempDir.delete();
    m_tempDir = null;
  }

  /** Removes the processing output that nobody took over. */
  public void cleanup()
  {
    if (m_fingerprintFile != null && m_fingerprintFile.exists()) m_fingerprintFile.delete();
    m_fingerprintFile = null;
    File[] staged = m_tempDir == null ? null : m_tempDir.listFiles();
    if (staged != null) {
      for (File f : staged) f.delete();
    }
    if (m_tempDir != null) m_tempDir.delete();
    m_tempDir = null;
  }

  // ------------------------------------------------------------------------------------------ the data set

  /**
   * Reads the elements of an item: up to end (a position), or, where end is undefined, up to the item
   * delimiter, or at the top level to the end of the file. A character set read here holds inside the item.
   */
  void readItem(DicomItem item, long end, boolean explicit, boolean top)
      throws IOException, FormatException, InterruptedException
  {
    Charset outer = m_charset;
    try {
      // With a defined end, reading stops at that position. With an undefined end, the top level
      // stops at end of file, while an item stops only at its delimiter; end of file inside an
      // item throws.
      while (end >= 0 ? m_pos < end : !(top && atEnd())) {
        // Interruption is checked once per element. Thread.interrupted clears the flag before it
        // becomes an exception.
        if (Thread.interrupted()) throw new InterruptedException("parsing " + m_fileName);
        if (!readElement(item, explicit)) {
          if (top) throw new FormatException("item delimiter outside an item at " + m_pos);
          return;
        }
      }
    } finally {
      // At the top level the character set read is kept. Inside an item it is restored on leaving,
      // so a (0008,0005) in an item holds only there.
      if (!top) m_charset = outer;
    }
  }

  /** Reads one element into item; false at an item delimiter. */
  boolean readElement(DicomItem item, boolean explicit) throws IOException, FormatException, InterruptedException
  {
    int group = u16();
    int elem = u16();
    if (group == 0xFFFE) {
      u32();
      if (elem == 0xE00D) return false;
      // Any other (FFFE,xxxx) here is an item or a sequence delimiter outside a sequence. The
      // 4-byte length has already been read, hence m_pos - 8 for the tag's position.
      throw new FormatException(String.format("unexpected (fffe,%04x) at %d", elem, m_pos - 8));
    }
    DicomTag tag = new DicomTag(group, elem);
    String vr = null;
    long len;
    if (explicit) {
      byte[] b = bytes(2);
      if (isVR(b, 0)) {
        vr = new String(b, StandardCharsets.US_ASCII);
        if (LONG_VRS.contains(vr)) {
          u16();
          len = u32();
        } else {
          len = u16();
        }
      } else {
        // an element written in implicit VR: the two bytes begin its length
        len = u16(b, 0) | ((long) u16() << 16);
      }
    } else {
      len = u32();
    }
    boolean implicitValue = !explicit;
    if (vr == null || "UN".equals(vr)) {
      // the VR is not written: the dictionary's, and what a sequence in implicit VR holds
      String known = dictionaryVR(tag);
      if (known != null) vr = known;
      // A UN tag the dictionary knows takes the dictionary's VR. Only an element still UN has its
      // contents read as implicit VR.
      if ("UN".equals(vr)) implicitValue = true;
    }
    item.add(readValue(tag, vr, len, explicit && !implicitValue));
    // This is set after the element is added, so the character set holds for the elements that
    // follow it and for nested items.
    if (group == 0x0008 && elem == 0x0005) m_charset = charsetOf(item.getElementValue(tag));
    return true;
  }

  DicomElement readValue(DicomTag tag, String vr, long len, boolean explicit)
      throws IOException, FormatException, InterruptedException
  {
    boolean unknown = vr == null || "UN".equals(vr);
    if ("SQ".equals(vr)) return readSequence(tag, len, explicit);
    if (len == UNDEFINED) {
      if (BULK_VRS.contains(vr)) {
        skipFragments(tag);
        return new DicomElement(tag, vr, "");
      }
      if (unknown) return readSequence(tag, len, false);
      throw new FormatException("undefined length of " + tag + " " + vr);
    }
    // This is checked before anything is allocated, so a damaged length cannot ask for more than
    // the file holds.
    if (m_pos + len > m_size) throw new FormatException("value of " + tag + " runs past the end of the file");
    if (unknown && len >= 8) {
      byte[] start = peek(4);
      // An unknown value of 8 or more bytes that starts with the item tag (FFFE,E000) is a
      // sequence of defined length. Its bytes begin FE FF 00 E0.
      if (start != null && u16(start, 0) == 0xFFFE && u16(start, 2) == 0xE000) return readSequence(tag, len, false);
    }
    // An unknown value over 64 KiB is skipped and reads as "".
    if (BULK_VRS.contains(vr) || (unknown && len > MAX_UNKNOWN_TEXT)) {
      skip(len);
      return new DicomElement(tag, vr, "");
    }
    return new DicomElement(tag, vr, decode(vr, bytes((int) len)));
  }

  DicomSequence readSequence(DicomTag tag, long len, boolean explicit)
      throws IOException, FormatException, InterruptedException
  {
    DicomSequence seq = new DicomSequence(tag);
    // An end of -1 means undefined length: items are read until the sequence delimiter
    // (FFFE,E0DD).
    long end = len == UNDEFINED ? -1 : m_pos + len;
    while (end < 0 || m_pos < end) {
      int group = u16();
      int elem = u16();
      long itemLen = u32();
      if (group == 0xFFFE && elem == 0xE0DD) break;
      if (group != 0xFFFE || elem != 0xE000) throw new FormatException("no item in sequence " + tag + " at " + (m_pos - 8));
      DicomItem item = new DicomItem();
      // Items inherit the sequence's explicit flag. An item of undefined length ends at its
      // delimiter.
      readItem(item, itemLen == UNDEFINED ? -1 : m_pos + itemLen, explicit, false);
      seq.getItems().add(item);
    }
    return seq;
  }

  /** Skips encapsulated data: items of fragments up to the sequence delimiter. */
  void skipFragments(DicomTag tag) throws IOException, FormatException
  {
    while (true) {
      int group = u16();
      int elem = u16();
      long len = u32();
      // The first item (the offset table) is skipped like any other fragment.
      if (group == 0xFFFE && elem == 0xE0DD) return;
      if (group != 0xFFFE || elem != 0xE000 || len == UNDEFINED)
        throw new FormatException("bad fragment in " + tag + " at " + (m_pos - 8));
      skip(len);
    }
  }

  /** The VR of a tag where the file does not write it: what the callers need, the rest is read as text. */
  static String dictionaryVR(DicomTag tag)
  {
    int g = tag.m_group;
    int e = tag.m_element;
    // Element 0000 is the group length, UL in every group.
    if (e == 0x0000) return "UL";
    if (g == 0x0028) {
      switch (e) {
        case 0x0002: case 0x0006: case 0x0010: case 0x0011:
        case 0x0100: case 0x0101: case 0x0102: case 0x0103:
          return "US";
        case 0x0009:
          return "AT";
        case 0x1201: case 0x1202: case 0x1203:
          return "OW";
      }
    }
    if (g == 0x7FE0 && e == 0x0010) return "OW";
    if (g == 0x7FE0 && e == 0x0008) return "OF";
    if (g == 0x7FE0 && e == 0x0009) return "OD";
    // The mask keeps even groups 6000 to 60FE: 0x6002 and 0x60FE give 0x6000, while 0x6001 gives
    // 0x6001 and fails.
    if ((g & 0xFF01) == 0x6000 && e == 0x3000) return "OW";
    if (g == 0x0042 && e == 0x0011) return "OB";
    if (g == 0x5400 && e == 0x1010) return "OW";
    if (g == 0xFFFC && e == 0xFFFC) return "OB";
    // These are known as sequences even with length 0, since an empty value has no item tag to
    // recognise it by.
    if (g == 0xF215 && PRIVATE_SEQUENCES.contains(e)) return "SQ";
    return null;
  }

  // ------------------------------------------------------------------------------------------ values

  String decode(String vr, byte[] b)
  {
    if (vr != null) {
      int unit = 0;
      switch (vr) {
        case "US": case "SS": unit = 2; break;
        case "UL": case "SL": case "FL": case "AT": unit = 4; break;
        case "FD": case "UV": case "SV": unit = 8; break;
      }
      if (unit > 0) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + unit <= b.length; i += unit) {
          if (i > 0) sb.append('\\');
          long v = 0;
          // This is little endian, e.g. US bytes 34 12 give 0x1234 = 4660. Bytes after the last
          // whole unit are ignored.
          for (int k = unit - 1; k >= 0; --k) v = (v << 8) | (b[i + k] & 0xFF);
          switch (vr) {
            case "US": sb.append(v); break;
            // The casts restore the sign: SS bytes FF FF give -1, not 65535.
            case "SS": sb.append((short) v); break;
            case "UL": sb.append(v); break;
            case "SL": sb.append((int) v); break;
            case "FL": sb.append(Float.intBitsToFloat((int) v)); break;
            case "FD": sb.append(Double.longBitsToDouble(v)); break;
            case "UV": sb.append(Long.toUnsignedString(v)); break;
            case "SV": sb.append(v); break;
            // The group is written first, so it sits in the low 16 bits: bytes 28 00 10 00 give
            // 0x00100028, i.e. (0028,0010).
            case "AT": sb.append(new DicomTag((int) (v & 0xFFFF), (int) (v >>> 16))); break;
          }
        }
        return sb.toString();
      }
    }
    // An unknown VR is decoded in the specific character set. The other text VRs use ISO-8859-1.
    Charset cs = vr == null || CHARSET_VRS.contains(vr) ? m_charset : StandardCharsets.ISO_8859_1;
    String s = new String(b, cs);
    int end = s.length();
    while (end > 0 && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '\0')) --end;
    s = s.substring(0, end);
    if (vr != null && TRIMMED_VRS.contains(vr) && s.indexOf(' ') >= 0) {
      // The -1 limit keeps empty values, so value positions stay. Example: " A \ B" becomes "A\B".
      String[] values = s.split("\\\\", -1);
      for (int i = 0; i < values.length; ++i) values[i] = values[i].trim();
      s = String.join("\\", values);
    }
    return s;
  }

  /** The Java character set of a (0008,0005) value: its first named set (ISO 2022 code extensions read as that set). */
  static Charset charsetOf(String term)
  {
    if (term == null) return StandardCharsets.ISO_8859_1;
    String first = "";
    // The first non-empty value is used, e.g. "\ISO 2022 IR 144" gives ISO-8859-5.
    for (String t : term.split("\\\\")) {
      if (t.trim().length() > 0) {
        first = t.trim().replace("ISO 2022 IR ", "ISO_IR ");
        break;
      }
    }
    String name;
    switch (first) {
      case "ISO_IR 192": return StandardCharsets.UTF_8;
      case "ISO_IR 101": name = "ISO-8859-2"; break;
      case "ISO_IR 109": name = "ISO-8859-3"; break;
      case "ISO_IR 110": name = "ISO-8859-4"; break;
      case "ISO_IR 144": name = "ISO-8859-5"; break;
      case "ISO_IR 127": name = "ISO-8859-6"; break;
      case "ISO_IR 126": name = "ISO-8859-7"; break;
      case "ISO_IR 138": name = "ISO-8859-8"; break;
      case "ISO_IR 148": name = "ISO-8859-9"; break;
      case "ISO_IR 203": name = "ISO-8859-15"; break;
      case "ISO_IR 166": name = "TIS-620"; break;
      case "ISO_IR 13": name = "Shift_JIS"; break;
      case "GB18030": name = "GB18030"; break;
      case "GBK": name = "GBK"; break;
      // ISO_IR 100 and terms not listed here read as ISO-8859-1.
      default: return StandardCharsets.ISO_8859_1;
    }
    try {
      return Charset.forName(name);
    } catch (Exception ex) {
      return StandardCharsets.ISO_8859_1;
    }
  }

  static boolean isVR(byte[] b, int off)
  {
    // Only checks for two uppercase ASCII letters, not for a VR from a list.
    return b != null && b.length >= off + 2 && b[off] >= 'A' && b[off] <= 'Z' && b[off + 1] >= 'A' && b[off + 1] <= 'Z';
  }

  // ------------------------------------------------------------------------------------------ bytes

  static int u16(byte[] b, int off)
  {
    return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8);
  }

  int u16() throws IOException, FormatException
  {
    return u16(bytes(2), 0);
  }

  long u32() throws IOException, FormatException
  {
    byte[] b = bytes(4);
    // The long shift keeps lengths from 0x80000000 up positive, so 0xFFFFFFFF equals UNDEFINED.
    return u16(b, 0) | ((long) u16(b, 2) << 16);
  }

  byte[] bytes(int n) throws IOException, FormatException
  {
    byte[] b = m_in.readNBytes(n);
    m_pos += b.length;
    // m_pos counts the bytes actually read, so the message gives the position where the file
    // ended.
    if (b.length < n) throw new FormatException("file ends at " + m_pos);
    return b;
  }

  void skip(long n) throws IOException, FormatException
  {
    long left = n;
    while (left > 0) {
      // InputStream.skip may skip fewer bytes or none. A single read tells the end of the file
      // from a pause.
      long done = m_in.skip(left);
      if (done <= 0) {
        if (m_in.read() < 0) throw new FormatException("file ends at " + (m_pos + n - left));
        done = 1;
      }
      left -= done;
    }
    m_pos += n;
  }

  /** The next n bytes, left unread; null if the file ends before. */
  byte[] peek(int n) throws IOException
  {
    // peek never moves m_pos. The mark stays valid because n is far below the 64 KiB buffer.
    m_in.mark(n);
    byte[] b = m_in.readNBytes(n);
    m_in.reset();
    return b.length < n ? null : b;
  }

  boolean atEnd() throws IOException
  {
    return peek(1) == null;
  }
}
