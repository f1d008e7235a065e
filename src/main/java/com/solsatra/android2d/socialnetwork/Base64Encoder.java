/*
 * Base64 encoder that writes into the buffer inherited from BaseCoder: the caller sizes and sets
 * buffer, calls encode, then reads bufferLength. Constructor flags choose padding, line wrapping,
 * CR LF breaks and one of two alphabets built in the static block. encode first completes any
 * group held in tail, then turns each 3 input bytes into 4 characters with a break every
 * LINE_GROUPS groups. It then writes the 1- or 2-byte remainder and a closing break.
 */
package com.solsatra.android2d.socialnetwork;

final class Base64Encoder extends BaseCoder
{
  // Number of 3-byte groups per output line.
  public static final int LINE_GROUPS = 19;
  final byte[] alphabet;
  final byte[] tail;
  int tailCount;
  int count;
  public final boolean padding;
  public final boolean wrapLines;
  public final boolean crlf;
  private static final byte[] STANDARD_ALPHABET;
  private static final byte[] URL_SAFE_ALPHABET;

  /**
   * Flag bits: 0x1 drops padding, 0x2 drops wrapping, 0x4 uses CR LF breaks, and 0x8 selects the
   * URL-safe alphabet. Flags 0, as Base64.encode passes, give padded, LF-wrapped standard output.
   * The output argument is not kept.
   */
  public Base64Encoder(int flags, byte[] output)
  {
    this.buffer = null;
    this.padding = ((flags & 0x1) == 0);
    this.wrapLines = ((flags & 0x2) == 0);
    this.crlf = ((flags & 0x4) != 0);
    this.alphabet = ((flags & 0x8) == 0 ? STANDARD_ALPHABET : URL_SAFE_ALPHABET);
    this.tail = new byte[2];
    this.tailCount = 0;
    // Without wrapping, count starts at -1, so the decrements in encode move away from zero and no
    // break is written.
    this.count = (this.wrapLines ? LINE_GROUPS : -1);
  }

  /**
   * Always writes from buffer index 0 and returns true; buffer must already be large enough for
   * the whole result.
   */
  public final boolean encode(byte[] input, int offset, int len, boolean finish)
  {
    byte[] alphabet = this.alphabet;
    byte[] output = this.buffer;
    int op = 0;
    int count = this.count;
    int end = offset + len;
    int p;
    int v;
    // Complete a group with bytes left over from a previous call, if possible.
    switch (this.tailCount)
    {
    case 1:
      if (offset + 2 <= end)
      {
        // The & 0xFF masks keep negative bytes from sign-extending into the 24-bit group.
        v = (this.tail[0] & 0xFF) << 16 | (input[offset] & 0xFF) << 8 | input[offset + 1] & 0xFF;
        this.tailCount = 0;
        p = offset + 2;
        break;
      }
      p = offset;
      v = -1;
      break;
    case 2:
      if (offset + 1 <= end)
      {
        p = offset + 1;
        v = (this.tail[0] & 0xFF) << 16 | (this.tail[1] & 0xFF) << 8 | input[offset] & 0xFF;
        this.tailCount = 0;
        break;
      }
      p = offset;
      v = -1;
      break;
    default:
      p = offset;
      v = -1;
      break;
    }
    if (v != -1)
    {
      // Each character takes six bits, highest first: bytes 0x4D 0x61 0x6E give v 0x4D616E and
      // indices 19, 22, 5 and 46.
      output[0] = alphabet[(v >> 18 & 0x3F)];
      output[1] = alphabet[(v >> 12 & 0x3F)];
      output[2] = alphabet[(v >> 6 & 0x3F)];
      output[3] = alphabet[(v & 0x3F)];
      op = 4;
      count--;
      // count is the groups left on the line. At zero a line break is written and count resets
      // to LINE_GROUPS, giving 76 characters per line.
      if (count == 0)
      {
        if (this.crlf)
        {
          output[op] = '\r';
          op++;
        }
        output[op++] = '\n';
        count = LINE_GROUPS;
      }
    }
    while (p + 3 <= end)
    {
      int group = (input[p] & 0xFF) << 16 | (input[p + 1] & 0xFF) << 8 | input[p + 2] & 0xFF;
      output[op] = alphabet[(group >> 18 & 0x3F)];
      output[(op + 1)] = alphabet[(group >> 12 & 0x3F)];
      output[(op + 2)] = alphabet[(group >> 6 & 0x3F)];
      output[(op + 3)] = alphabet[(group & 0x3F)];
      p += 3;
      op += 4;
      count--;
      if (count == 0)
      {
        if (this.crlf)
        {
          output[op++] = '\r';
        }
        output[op++] = '\n';
        count = LINE_GROUPS;
      }
    }
    // The remaining bytes include any still held in tail, so end - 1 means exactly one byte is
    // left.
    if (p - this.tailCount == end - 1)
    {
      // One byte left: two characters plus padding.
      int t = 0;
      byte b1;
      if (this.tailCount > 0)
      {
        b1 = this.tail[0];
        t = 1;
      }
      else
      {
        b1 = input[p];
        p++;
      }
      // One byte's 8 bits are shifted to 12 and split into two indices: byte 0xFF gives 0xFF0,
      // which yields indices 63 and 48.
      int bits = (b1 & 0xFF) << 4;
      this.tailCount -= t;
      output[op] = alphabet[(bits >> 6 & 0x3F)];
      op++;
      output[op] = alphabet[(bits & 0x3F)];
      op++;
      if (this.padding)
      {
        output[op] = '=';
        op++;
        output[op] = '=';
        op++;
      }
      // When wrapping, a break always follows the final partial group, which matches the newline
      // count Base64.encode adds.
      if (this.wrapLines)
      {
        if (this.crlf)
        {
          output[op] = '\r';
          op++;
        }
        output[op] = '\n';
        op++;
      }
    }
    else if (p - this.tailCount == end - 2)
    {
      // Two bytes left: three characters plus padding.
      int t = 0;
      byte b1;
      if (this.tailCount > 1)
      {
        b1 = this.tail[0];
        t = 1;
      }
      else
      {
        b1 = input[p];
        p++;
      }
      // Two bytes give 16 bits, shifted to 18 and split into three 6-bit indices.
      int bits = (b1 & 0xFF) << 10;
      byte b2;
      if (this.tailCount > 0)
      {
        b2 = this.tail[t];
        t++;
      }
      else
      {
        b2 = input[p];
        p++;
      }
      bits = (b2 & 0xFF) << 2 | bits;
      this.tailCount -= t;
      output[op] = alphabet[(bits >> 12 & 0x3F)];
      op++;
      output[op] = alphabet[(bits >> 6 & 0x3F)];
      op++;
      output[op] = alphabet[(bits & 0x3F)];
      op++;
      if (this.padding)
      {
        output[op] = '=';
        op++;
      }
      if (this.wrapLines)
      {
        if (this.crlf)
        {
          output[op] = '\r';
          op++;
        }
        output[op] = '\n';
        op++;
      }
    }
    else if ((this.wrapLines) && (op > 0) && (count != LINE_GROUPS))
    {
      if (this.crlf)
      {
        output[op++] = '\r';
      }
      output[op++] = '\n';
    }
    assert (this.tailCount == 0);
    assert (p == end);
    // count is kept so that a later call continues on the same line.
    this.bufferLength = op;
    this.count = count;
    return true;
  }

  static
  {
    // Both tables share their first 62 entries and differ only in the last two.
    byte[] standard = new byte[64];
    // Fill upper case letters A-Z
    for (int i = 0; i < 26; i++)
      standard[i] = (byte)(i + 65);
    // Fill lower case letters
    for (int i = 26; i < 52; i++)
      standard[i] = (byte)(i - 26 + 97);
    // Fill numbers
    for (int i = 52; i < 62; i++)
      standard[i] = (byte)(i - 52 + 48);
    standard[62] = 43;
    standard[63] = 47;
    STANDARD_ALPHABET = standard;
    
    byte[] urlSafe = new byte[64];
    // Fill upper case letters
    for (int i = 0; i < 26; i++)
      urlSafe[i] = (byte)(i + 65);
    // Fill lower case letters
    for (int i = 26; i < 52; i++)
     urlSafe[i] = (byte)(i - 26 + 97);
    // Fill numbers
    for (int i = 52; i < 62; i++)
      urlSafe[i] = (byte)(i - 52 + 48);
    urlSafe[62] = 45;
    urlSafe[63] = 95;
    URL_SAFE_ALPHABET = urlSafe;

  }
}
