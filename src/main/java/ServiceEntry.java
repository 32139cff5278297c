class ServiceEntry {
    /**
     * State 1 shows as checked; 2 and 3 mark pending requests.
     */
    String iconKey;
    String serviceId;
    String alias;
    int state;
    int index = -1;
    private final ChatClient owner;

    ServiceEntry(ChatClient owner) {
        this.owner = owner;
    }
}
