/*
 * Wraps a contact node with a priority and an index so contact entries can be sorted. Keys order
 * by priority, then protocol subtype, then list type, then handle text ignoring case; equality
 * instead compares the node's user id, priority and index.
 */
package app.contacts2;

import app.contacts.ContactNode;

public class SortKey
implements Comparable
{
	ContactNode message;
	int priority;
	int index;
	
	public SortKey( ContactNode message, int priority, int index )
	{
		this.message = message;
		this.priority = priority;
		this.index = index;
	}
	
	public ContactNode getMessage()
	{
		return message;
	}
	
	public int getPriority()
	{
		return priority;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	@Override
	public String toString()
	{
		return message.toString();
	}
	
	@Override
	public boolean equals( Object obj )
	{
		SortKey other = (SortKey) obj;
		// Equality and ordering use different fields: two keys with equal priority, subtype, list
		// type and handle text compare as 0 yet are unequal here if user id or index differ, and
		// index never affects ordering.
		return message.getUserId() == other.message.getUserId() && priority == other.priority && index == other.index;
	}
	
	@Override
	public int compareTo( Object obj )
	{
		SortKey other = (SortKey) obj;
		
		// lower priority values sort first
		if ( priority > other.priority )
			{
			return 1;
			}
		else if ( priority < other.priority )
			{
			return -1;
			}
		
		// then by protocol subtype
		if ( message.getProtocolSubtype() > other.message.getProtocolSubtype() )
			{
			return 1;
			}
		else if ( message.getProtocolSubtype() < other.message.getProtocolSubtype() )
			{
			return -1;
			}
		
		// then by list type
		if ( message.getListType() > other.message.getListType() )
			{
			return 1;
			}
		else if ( message.getListType() < other.message.getListType() )
			{
			return -1;
			}
		
		// finally by handle text, ignoring case
		return message.computeHandleText().compareToIgnoreCase( other.message.computeHandleText() );
	}

} // end SortKey class
