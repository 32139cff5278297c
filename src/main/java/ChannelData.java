//--------------------------------------------------
interface ChannelData
//--------------------------------------------------
{
  /**
   * Implementers report an item index and shift it by a delta.
   */
  int getItemIndex();
  void shiftIndex(int delta);
}
