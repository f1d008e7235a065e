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
   * Bit 0x1 turns padding off, 0x2 turns wrapping off, 0x4 selects CRLF, and 0x8 selects the
   * URL-safe alphabet. Without wrapping, count starts at -1 so it never reaches zero.
   */
  public Base64Encoder(int paramInt, byte[] paramArrayOfByte)
  {
    this.buffer = null;
    this.padding = ((paramInt & 0x1) == 0);
    this.wrapLines = ((paramInt & 0x2) == 0);
    this.crlf = ((paramInt & 0x4) != 0);
    this.alphabet = ((paramInt & 0x8) == 0 ? STANDARD_ALPHABET : URL_SAFE_ALPHABET);
    this.tail = new byte[2];
    this.tailCount = 0;
    this.count = (this.wrapLines ? 19 : -1);
  }

  /**
   * Writes from index 0 of buffer, which the caller must size exactly, and always returns true.
   * The assertions require all input to be consumed with no tail left.
   */
  public final boolean encode(byte[] paramArrayOfByte, int paramInt1, int paramInt2, boolean paramBoolean)
  {
    byte[] arrayOfByte1 = this.alphabet;
    byte[] arrayOfByte2 = this.buffer;
    int i = 0;
    int j = this.count;
    int k = paramInt1 + paramInt2;
    int m;
    int i1;
    // Complete a group with bytes left over from a previous call, if possible.
    switch (this.tailCount)
    {
    case 1:
      if (paramInt1 + 2 <= k)
      {
        int i2 = paramInt1 + 1;
        // Stored tail bytes are joined with new input into one 24-bit group.
        i1 = (this.tail[0] & 0xFF) << 16 | (paramArrayOfByte[paramInt1] & 0xFF) << 8 | paramArrayOfByte[i2] & 0xFF;
        this.tailCount = 0;
        m = i2 + 1;
        break;
      }
      m = paramInt1;
      i1 = -1;
      break;
    case 2:
      if (paramInt1 + 1 <= k)
      {
        m = paramInt1 + 1;
        i1 = (this.tail[0] & 0xFF) << 16 | (this.tail[1] & 0xFF) << 8 | paramArrayOfByte[paramInt1] & 0xFF;
        this.tailCount = 0;
        break;
      }
      m = paramInt1;
      i1 = -1;
      break;
    default:
      m = paramInt1;
      i1 = -1;
      break;
    }
    if (i1 != -1)
    {
      // Each 6-bit slice indexes the alphabet, so 24 bits become four characters.
      arrayOfByte2[0] = arrayOfByte1[(i1 >> 18 & 0x3F)];
      arrayOfByte2[1] = arrayOfByte1[(i1 >> 12 & 0x3F)];
      arrayOfByte2[2] = arrayOfByte1[(i1 >> 6 & 0x3F)];
      arrayOfByte2[3] = arrayOfByte1[(i1 & 0x3F)];
      i = 4;
      j--;
      // j counts groups left on the line. At zero a line break is written and j resets to 19,
      // giving 76 characters per line.
      if (j == 0)
      {
        if (this.crlf)
        {
          arrayOfByte2[i] = 13;
          i++;
        }
        int i15 = i + 1;
        arrayOfByte2[i] = 10;
        j = 19;
        i = i15;
      }
    }
    while (m + 3 <= k)
    {
      int i6 = (paramArrayOfByte[m] & 0xFF) << 16 | (paramArrayOfByte[m + 1] & 0xFF) << 8 | paramArrayOfByte[m + 2] & 0xFF;
      arrayOfByte2[i] = arrayOfByte1[(i6 >> 18 & 0x3F)];
      arrayOfByte2[(i + 1)] = arrayOfByte1[(i6 >> 12 & 0x3F)];
      arrayOfByte2[(i + 2)] = arrayOfByte1[(i6 >> 6 & 0x3F)];
      arrayOfByte2[(i + 3)] = arrayOfByte1[(i6 & 0x3F)];
      m += 3;
      i += 4;
      j--;
      if (j == 0)
      {
        if (this.crlf)
        {
          int i3 = i + 1;
          arrayOfByte2[i] = 13;
          i = i3;
        }
        int i4 = i + 1;
        arrayOfByte2[i] = 10;
        j = 19;
        i = i4;
      }
    }
    if (m - this.tailCount == k - 1)
    {
      // One byte left: two characters plus padding.
      int i12 = 0;
      byte b1;
      if (this.tailCount > 0)
      {
        b1 = this.tail[0];
        i12 = 1;
      }
      else
      {
        b1 = paramArrayOfByte[m];
        m++;
      }
      // Shifting one byte left by 4 gives 12 bits, two characters. For example, 0xFF becomes
      // 0xFF0, which yields indices 63 and 48.
      int i50 = (b1 & 0xFF) << 4;
      this.tailCount -= i12;
      arrayOfByte2[i] = arrayOfByte1[(i50 >> 6 & 0x3F)];
      i++;
      arrayOfByte2[i] = arrayOfByte1[(i50 & 0x3F)];
      i++;
      if (this.padding)
      {
        arrayOfByte2[i] = 61;
        i++;
        arrayOfByte2[i] = 61;
        i++;
      }
      // When wrapping, a short final line still ends with a line break.
      if (this.wrapLines)
      {
        if (this.crlf)
        {
          arrayOfByte2[i] = 13;
          i++;
        }
        arrayOfByte2[i] = 10;
        i++;
      }
    }
    else if (m - this.tailCount == k - 2)
    {
      // Two bytes left: three characters plus padding.
      int i18 = 0;
      byte b1;
      if (this.tailCount > 1)
      {
        b1 = this.tail[0];
        i18 = 1;
      }
      else
      {
        b1 = paramArrayOfByte[m];
        m++;
      }
      // Two bytes shifted left by 2 give 18 bits, three characters.
      int i33 = (b1 & 0xFF) << 10;
      byte b2;
      if (this.tailCount > 0)
      {
        b2 = this.tail[i18];
        i18++;
      }
      else
      {
        b2 = paramArrayOfByte[m];
        m++;
      }
      i33 = (b2 & 0xFF) << 2 | i33;
      this.tailCount -= i18;
      arrayOfByte2[i] = arrayOfByte1[(i33 >> 12 & 0x3F)];
      i++;
      arrayOfByte2[i] = arrayOfByte1[(i33 >> 6 & 0x3F)];
      i++;
      arrayOfByte2[i] = arrayOfByte1[(i33 & 0x3F)];
      i++;
      if (this.padding)
      {
        arrayOfByte2[i] = 61;
        i++;
      }
      if (this.wrapLines)
      {
        if (this.crlf)
        {
          arrayOfByte2[i] = 13;
          i++;
        }
        arrayOfByte2[i] = 10;
        i++;
      }
    }
    else if ((this.wrapLines) && (i > 0) && (j != 19))
    {
      int i25;
      if (this.crlf)
      {
        i25 = i + 1;
        arrayOfByte2[i] = 13;
      }
      else
      {
        i25 = i;
      }
      int i27 = i25 + 1;
      arrayOfByte2[i25] = 10;
      i = i27;
    }
    assert (this.tailCount == 0);
    assert (m == k);
    this.bufferLength = i;
    this.count = j;
    return true;
  }

  /**
   * The two alphabets differ only in entries 62 and 63: '+' and '/' versus '-' and '_'.
   */
  static
  {
    byte[] arrayOfByte1 = new byte[64];
    // Fill upper case letters A-Z
    for (int i = 0; i < 26; i++)
      arrayOfByte1[i] = (byte)(i + 65);
    // Fill lower case letters
    for (int j = 26; j < 52; j++)
      arrayOfByte1[j] = (byte)(j - 26 + 97);
    // Fill numbers
    for (int k = 52; k < 62; k++)
      arrayOfByte1[k] = (byte)(k - 52 + 48);
    arrayOfByte1[62] = 43;
    arrayOfByte1[63] = 47;
    STANDARD_ALPHABET = arrayOfByte1;
    
    byte[] arrayOfByte2 = new byte[64];
    // Fill upper case letters
    for (int n = 0; n < 26; n++)
      arrayOfByte2[n] = (byte)(n + 65);
    // Fill lower case letters
    for (int i1 = 26; i1 < 52; i1++)
     arrayOfByte2[i1] = (byte)(i1 - 26 + 97);
    // Fill numbers
    for (int i2 = 52; i2 < 62; i2++)
      arrayOfByte2[i2] = (byte)(i2 - 52 + 48);
    arrayOfByte2[62] = 45;
    arrayOfByte2[63] = 95;
    URL_SAFE_ALPHABET = arrayOfByte2;

  }
}
