//---------------------------------------------------
final class Checksum
//---------------------------------------------------
{
//****************************************************
 static int compute(byte[] buffer, int size)
//****************************************************
{
  return computeSum(buffer, size);
}

  /// Adds up the bytes as little-endian 16-bit words:
  /// even bytes are the low part, odd bytes the high part.
public static int computeSum(byte[] data, int size)
{
  // Bytes {1, 2, 3} sum as 0x0201 + 0x03 = 0x0204. The sum is never folded or truncated to 16
  // bits.
  int value=0;
  int sum = 0;
  int n = size;
  int x = size % 2;                   // 1 if odd, 0 if even.

  // summation
  for (int start = 0; start < n; start++)
  {
     if (start % 2 == 1)
     {
       value = data[start] << 8;
       // Sign correction: byte -1 at an odd position gives 0xFF00, and at an even position gives
       // 0xFF.
       if (value < 0)
       value += 65536;
     }
     else
     {
       value = data[start];
       if (value < 0)
       value += 256;
     }
     sum += value;
   }

   return sum;
}

}
