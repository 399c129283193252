/*
 * Plain data holder for one call-log row; CallLogActivity fills it with the slot index, parsed
 * fields and a 0 or 1 identifier.
 */
package com.Utility.Calllog;

public class CalllogListItem {
	public int id;
	public String name;
	public String mobilenumber;
	public String date;
	public int identifier;
	
	public CalllogListItem(int aId, String aName, String aMobilenumber,  String aDate, int aIdentifier) {
		this.id = aId;
		this.name = aName;
		this.mobilenumber = aMobilenumber;
		this.date = aDate;
		this.identifier = aIdentifier;
	}
}
