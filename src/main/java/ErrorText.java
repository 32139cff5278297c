/**
 * Names of the connection events, for log lines.
 */
final class ErrorText {

	static String nameOf(int eventId) {
		switch (eventId) {
		case 34:
			return "NO_CONNECTION";
		case 43:
			return "PRESENCE";
		case 49:
			return "TALKING";
		case 50:
			return "RELEASED";
		case 51:
			return "ON_HOLD";
		case 53:
			return "MESSAGE";
		case 54:
			return "HANDSHAKE_DONE";
		case 55:
			return "SESSION_OFFERED";
		case 56:
			return "SESSION_REJECTED";
		case 58:
			return "SESSION_DOWN";
		case 59:
			return "SESSION_STARTED";
		case 60:
			return "SESSION_BUSY";
		case 66:
			return "CALL_STARTED";
		case 67:
			return "WRONG_CREDENTIALS";
		case 69:
			return "CALL_ENDED";
		case 72:
			return "AUTHENTICATED";
		case 77:
			return "AUDIO";
		default:
			return "EVENT_" + eventId;
		}
	}
}
