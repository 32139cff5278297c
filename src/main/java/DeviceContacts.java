/*
 * Reads the device address book through the PIM API on a worker thread and hands each phone
 * number, with its contact name and a label, to the UI manager. A caller gets the singleton, sets
 * the task kind, the priority and optional displays, and then runs it on a thread. run resets the
 * collected vector and calls the synchronized readContacts. Progress is kept in two status fields,
 * one per task kind, which getStatus exposes and stop updates. stop clears the running flag that
 * the read loop checks before each contact.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.UnsupportedFieldException;

/**
 * Reads the phone numbers of the device contacts through the PIM API and
 * passes each of them on to the UI manager.
 */

public class DeviceContacts implements Runnable {

	/**
	 * A counter to generate unique IDs for each instance of this class
	 */
	private static int instanceCount = 0;

	/** The PIM field used to read contact names */
	private static int nameField = -1;

	/** A reference to the singleton instance of this class */
	private static DeviceContacts instance = null;

	/** A reference to the vector of contacts read from the on device store */
	private Vector contacts = null;

	/** A reference to the UI Manager object */
	private UiManager uiManager = null;

	/** Indicates if the reading is running */
	private volatile boolean running = false;

	/** Indicates if the worker thread is doing the main contact reading */
	private boolean isMainTask = true;

	/** The priority given to the worker thread */
	private int priority = 0;

	/** The unique ID of this object */
	private int id = 0;

	/**
	 * Indicates if the contact list could be opened. Access may be refused
	 * by the security mechanism
	 */
	private boolean contactsAvailable = true;

	/** The displayable shown once the reading has finished */
	private Displayable progressDisplay = null;

	/** The displayable shown when the contact list could not be read */
	private Displayable previousDisplay = null;

	/**
	 * Status of the main task: 1 while running, 0 if the list could not be opened, 2 after stop, 3
	 * when the loop ended because of a stop, and 4 when all contacts were read.
	 */
	private int mainStatus = 0;

	/**
	 * Uses the same codes as mainStatus, for the secondary task.
	 */
	private int secondaryStatus = 0;

	/** Returns the singleton instance of this class */
	public static DeviceContacts getInstance() {
		// Created lazily. The constructor takes the UI manager from FringMidlet at that moment, so
		// this must not run before the UI manager exists.
		if (instance == null) {
			instance = new DeviceContacts();
		}
		return instance;
	}

	/** Creates a new instance of DeviceContacts */
	private DeviceContacts() {
		id = ++instanceCount;
		uiManager = FringMidlet.getUiManager();
	}

	/** Returns the name of this object. */
	public String getName() {
		return "DeviceContacts_" + id;
	}

	/** Sets the priority given to this object */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	/** Thread body used to initiate the contact reading routine */
	public void run() {
		if (isMainTask) {
			mainStatus = 1;
		} else {
			secondaryStatus = 1;
		}
		// setPriority must have set a value between Thread.MIN_PRIORITY and Thread.MAX_PRIORITY,
		// because Thread.setPriority throws IllegalArgumentException for any other value,
		// including the default 0.
		Thread.currentThread().setPriority(priority);
		// A fresh vector is made on each run, so numbers from an earlier read are dropped.
		contacts = new Vector();
		running = true;
		readContacts();
	}

	/**
	 * Performs the PIM API calls required to read the contact records from
	 * the phone.
	 */
	private synchronized void readContacts() {
		// The method is synchronized, so a second run on the same object waits until the first
		// read has finished.
		PIM pim = PIM.getInstance();
		ContactList list = null;
		Enumeration enumeration = null;

		try {
			list = (ContactList) pim.openPIMList(PIM.CONTACT_LIST,
					PIM.READ_ONLY);

			// The formatted name is preferred; if neither name field is supported, the read ends
			// before any contact is sent.
			if (list.isSupportedField(Contact.FORMATTED_NAME)) {
				nameField = Contact.FORMATTED_NAME;
			} else if (list.isSupportedField(Contact.NAME)) {
				nameField = Contact.NAME;
			} else {
				// The list is closed and the read ends as when the list cannot be opened.
				list.close();
				throw new PIMException("no name field");
			}

			enumeration = list.items();
			contactsAvailable = true;
		} catch (PIMException ex) {
			// Restores the previous display, forgets both displays and reports status 0 for the
			// current task.
			if (previousDisplay != null) {
				uiManager.setScreen(previousDisplay);
				progressDisplay = null;
				previousDisplay = null;
			}
			contactsAvailable = false;
			if (isMainTask) {
				mainStatus = 0;
			} else {
				secondaryStatus = 0;
			}
			return;
		} catch (SecurityException ex) {
			// When access is refused by the security mechanism, localized alert 70 is also shown
			// over the progress display before going back.
			if (previousDisplay != null) {
				uiManager.showAlert(LocaleStrings.getString(70),
						progressDisplay, -1);
				uiManager.setScreen(previousDisplay);
				progressDisplay = null;
				previousDisplay = null;
			}
			contactsAvailable = false;
			if (isMainTask) {
				mainStatus = 0;
			} else {
				secondaryStatus = 0;
			}
			return;
		}

		// Loop through the items in the enumeration and extract the
		// attributes that we need.
		try {
			// running is checked once per contact, so stop takes effect only after the current
			// contact's numbers are handled.
			while (enumeration.hasMoreElements() && running) {
				// At minimum priority the thread yields eight times per contact and per number,
				// leaving the processor to other threads.
				if (priority == Thread.MIN_PRIORITY) {
					for (int i = 0; i < 8; ++i) {
						Thread.yield();
					}
				}

				Contact contact = (Contact) enumeration.nextElement();
				String contactName = extractName(contact);

				int attributes = 0;
				for (int i = 0; i < contact.countValues(Contact.TEL); i++) {
					if (priority == Thread.MIN_PRIORITY) {
						for (int j = 0; j < 8; ++j) {
							Thread.yield();
						}
					}
					// A new BaseInfo is built for each number, so a contact with three numbers
					// yields three entries that share the name.
					BaseInfo info = new BaseInfo(this);

					// Contacts without a name get a placeholder name
					info.name = (contactName != null) ? contactName : "(unnamed)";

					if (contact.getAttributes(Contact.TEL, i) == 0
							&& FringMidlet.isSkipUnlabelledNumbers()) {
						// Numbers without attributes are skipped when this
						// setting is on
						continue;
					}

					info.type = contact.getString(Contact.TEL, i);

					// Map the number's attributes to a label
					int description = 0;
					try {
						attributes = contact.getAttributes(Contact.TEL, i);
						// Zero attributes give "OTHER" only when isUnlabelledAsOther is on, and
						// three specific values get fixed labels. Any other value, including zero
						// with isUnlabelledAsOther off, asks the list for its label, and an
						// IllegalArgumentException from that falls back to "HOME".
						if (attributes == 0 && FringMidlet.isUnlabelledAsOther()) {
							info.description = "OTHER"; // Describe it as 'other'
						} else if (attributes == 144) {
							info.description = "MOBILE";
						} else if (attributes == 640) {
							info.description = "WORK";
						} else if (attributes == 512) {
							info.description = "WORK";
						} else {
							info.description = contact.getPIMList().getAttributeLabel(attributes);
						}
					} catch (IllegalArgumentException ex1) {
						info.description = "HOME";
					}
					Thread.yield();
					contacts.addElement(info);
					Thread.yield();

					// Pass this contact on to the UI manager
					uiManager.addPhoneContact(isMainTask, info.type,
							info.name, info.description, Constants.DEVICE_SOURCE, null, 0,
							0, null);
				}
			}
			// Only a complete read by the secondary task also makes the client send its status.
			if (running) {
				if (isMainTask) {
					mainStatus = 4;
				} else {
					secondaryStatus = 4;
					uiManager.getClient().sendDeviceName();
				}
			} else {
				if (isMainTask) {
					mainStatus = 3;
				} else {
					secondaryStatus = 3;
				}
			}
		} finally {
			// Show the displayable set by setDisplays, if any
			if (progressDisplay != null) {
				// The finally block shows the progress display whether the loop completed, was
				// stopped or threw, then closes the list and ignores a failure to close it.
				uiManager.setScreen(progressDisplay);
				progressDisplay = null;
			}
			try {
				list.close();
			} catch (PIMException ex2) {
			}

			// Time to garbage collect
			System.gc();
		}
	}

	/**
	 * Returns the trimmed name of the given contact, or null if it has none
	 * or it cannot be read.
	 */
	private String extractName(Contact contact) {
		try {
			// nameField is the field chosen in readContacts; a contact with no value there has no
			// name.
			if (contact.countValues(nameField) == 0) {
				return null;
			} else if (!FringMidlet.isNameFromParts()) {
				return (contact.getString(nameField, 0)).trim();
			} else {
				String[] nameArray = contact.getStringArray(Contact.NAME, 0);
				if (nameArray == null) {
					return null;
				}
				StringBuffer name = new StringBuffer();
				if (nameArray[Contact.NAME_GIVEN] != null) {
					name.append(nameArray[Contact.NAME_GIVEN]);
				}
				if (nameArray[Contact.NAME_FAMILY] != null) {
					if (name.length() > 0) {
						name.append(" ");
					}
					name.append(nameArray[Contact.NAME_FAMILY]);
				}
				return name.toString().trim();
			}
		} catch (UnsupportedFieldException ex) {
			// Any failure to read the name yields null, which the caller replaces with a
			// placeholder.
			return null;
		} catch (Exception ex1) {
			return null;
		}
	}

	/**
	 * Stops the reading of the contacts and marks the given task as
	 * stopped.
	 */
	public void stop(boolean b) {
		// Stops whichever read is running, but the status field set is chosen by the argument, not
		// by isMainTask.
		running = false;
		if (b) {
			mainStatus = 2;
		} else {
			secondaryStatus = 2;
		}
	}

	/**
	 * Called to return the status of a specified task.
	 *
	 * @param mainTaskStatus true if the status of the main task is required,
	 *             or false for the secondary task
	 */
	public int getStatus(boolean mainTaskStatus) {
		return mainTaskStatus ? mainStatus : secondaryStatus;
	}

	/**
	 * Sets the displayables shown when the reading has finished or has
	 * failed
	 */
	public void setDisplays(Displayable current, Displayable previous) {
		this.progressDisplay = current;
		this.previousDisplay = previous;
	}

	/**
	 * Sets if the worker thread is doing the main contact reading or a
	 * secondary one
	 *
	 * @param mainTask true if doing the main contact reading, or false for
	 *             secondary task reading
	 */
	public void setMainTask(boolean mainTask) {
		this.isMainTask = mainTask;
	}

	/** Returns a boolean indicating if the contacts are available */
	public boolean isAvailable() {
		return contactsAvailable;
	}

	/** The numbers of the last read (BaseInfo: name, number, label). */
	Vector getContacts() {
		return contacts;
	}
}
