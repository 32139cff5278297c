/**
 * State of an MD5 computation: the four state words, the number of
 * bytes processed so far and the 64-byte input buffer.
 */
class MD5Context  {
   /* Message digest. */
   int[] state;

   /* Length of input. */
   long count;

   /* Input buffer. */
   byte buffer[] ;


   public MD5Context() {
       buffer = new byte[64];

       count = 0;
       /* Load magic initialization constants. */
       state = new int[4];
       // The standard MD5 initial chaining values. The count starts at 0 bytes.
       state[0] = 0x67452301;
       state[1] = 0xefcdab89;
       state[2] = 0x98badcfe;
       state[3] = 0x10325476;
   }

   /**
    * Copies the buffer, state and count, so the copy can be finished without disturbing the
    * original.
    */
   public MD5Context( MD5Context in ) {
       this();
       for ( int i = 0;i < buffer.length; i++)
           buffer[i] = in.buffer[i];
       for (int i=0;i<state.length;i++)
           state[i]=in.state[i];
       count=in.count;
   }
}
