/**
 * The presence code put in front of a history entry's address when no contact is known.
 */
final class PacketStore {
	static final byte[] prefix = { 0 };
}
