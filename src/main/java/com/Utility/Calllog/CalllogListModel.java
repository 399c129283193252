/*
 * Lazily created singleton that exposes the shared GlobalConfiguration.ItemsCallloglist as Items
 * once LoadModel is called; Items stays null until then.
 */
package com.Utility.Calllog;

import com.ElviVan.GlobalConfiguration;

import java.util.ArrayList;

public class CalllogListModel 
{
	public ArrayList Items;
	private static CalllogListModel instance = null; 
	
	private CalllogListModel() 
	{
		
	}
	public static CalllogListModel getInstance() 
	{
         if (instance == null)
        	 instance = new CalllogListModel();
         return instance;
	}
	
	/**
	 * Linear search returning the first item with a matching id, or null if none matches.
	 */
	public CalllogListItem GetbyId(int aId)
	{
		for (int i = 0; i < this.Items.size(); i++) 
			if (((CalllogListItem) this.Items.get(i)).id == aId) 
				return (CalllogListItem) this.Items.get(i);
			
		return null;
	}
	
	public void LoadModel()
	{
		this.Items = GlobalConfiguration.ItemsCallloglist;		
	}
}
