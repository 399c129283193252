package com.Utility.Calllog;

import com.ElviVan.GlobalConfiguration;

import java.util.ArrayList;

public class CalllogListModel 
{
	public ArrayList Items;
	private static CalllogListModel categoryListModel = null; 
	
	private CalllogListModel() 
	{
		
	}
	public static CalllogListModel getInstance() 
	{
         if (categoryListModel == null)
        	 categoryListModel = new CalllogListModel();
         return categoryListModel;
	}
	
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
