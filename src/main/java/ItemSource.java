/**
 * Parameter meanings for setBounds and setPosition are left to implementers.
 */
public interface ItemSource {
    int getItemCount();

    int getFocusIndex();

    void activate();

    void scrollToTop();

    void setBounds(int i, int j);

    void setPosition(int i, int j);
}
