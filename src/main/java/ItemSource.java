/**
 * Parameter meanings for setBounds and setPosition are left to implementers.
 */
public interface ItemSource {
    int scrollRowDown();

    int scrollRowUp();

    void activate();

    void scrollToTop();

    void setBounds(int i, int j);

    void setPosition(int i, int j);
}
