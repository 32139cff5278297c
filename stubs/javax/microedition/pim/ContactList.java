/*
 * Stand-in for the phone's address book API (JSR-75 PIM): the list of contacts.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {
}
