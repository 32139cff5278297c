/**
 * Holds name, type and description strings, all null at construction, plus a DeviceContacts owner
 * fixed at construction.
 */
public class BaseInfo {

    protected String name;
    protected String type;
    protected String description;
    private final DeviceContacts owner;

    protected BaseInfo(DeviceContacts owner) {
	this.owner = owner;
	name = null;
	type = null;
	description = null;
    }
}
