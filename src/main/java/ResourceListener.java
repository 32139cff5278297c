/**
 * Receives events identified by a class and an int, with or without a data object.
 */
public interface ResourceListener
{
  void onEvent(Class type, int info);
  
  void onEventWithData(Class type, int info, Object data);
}
