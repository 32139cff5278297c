/**
 * Holds a 32-byte array and an eight-int array, both allocated at construction.
 */
class ScratchBuffers {
    byte []bytes;
    int []counters;

    public ScratchBuffers(){
        bytes = new byte[32];
        counters = new int[8];
    }
}
