/*
 * Shows either the dialed or the received call log in a list, switching between them when one of
 * two header bars is tapped. Each time the screen resumes or the view changes, loadCalllog runs an
 * AsyncTask. That task reads the string slots held by the static iActivity and parses each
 * non-empty one through AddLog into GlobalConfiguration.ItemsCallloglist. It then points
 * CalllogListModel at that list and rebuilds the adapter. The static iShowDialLog flag selects
 * which slot array, identifier and field count are used, and the Cleanup menu clears the chosen
 * log in preferences and memory before reloading.
 */
package com.ElviVan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.Utility.Calllog.CalllogListAdapter;
import com.Utility.Calllog.CalllogListItem;
import com.Utility.Calllog.CalllogListModel;

import java.util.ArrayList;

public class CallLogActivity extends Activity implements View.OnTouchListener {
	/**
	 * Must be set before this screen resumes, because loadCalllog and the Cleanup handler read its
	 * slot arrays, MAX_CALL_LOG and preferences through it.
	 */
	public static mTelDialerPlusActivity iActivity;
	/**
	 * True shows the dial log (iDialLogStr, identifier 0, empty date); false shows the call log
	 * (iCallLogStr, identifier 1, with date). Being static, the choice persists across instances.
	 */
	public static boolean iShowDialLog;	
	protected ProgressDialog loadingDialog; 
	private LinearLayout dialedLayout;
	private LinearLayout calledLayout;
	ListView listView;
    /**
     * Row labels handed to the adapter, rebuilt after every load.
     */
    String[] ids;
    
    
    /**
     * Splits an '@'-separated record and appends one item. For example, "n@123@d" gives name "n"
     * and number "123", with date "d" in call mode or "" in dial mode. An empty str adds nothing.
     */
    final void AddLog(String str, String mclass, int id, int identifier)
	{
		  String[] infoSet = str.split("@");
	      if (str.length() > 0)
	      {
	    		if (iShowDialLog) {
	    			GlobalConfiguration.ItemsCallloglist.add(new CalllogListItem(id, infoSet[0], infoSet[1], "", identifier));
	   			} 
	    		else {
	    			GlobalConfiguration.ItemsCallloglist.add(new CalllogListItem(id, infoSet[0], infoSet[1], infoSet[2], identifier));
	    		}
	      }
	}
    
	   private void loadCalllog ()
	    {
	    	AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() 
	    	{   		    		    	
	    		protected String doInBackground(String... arg0) 
	    		{
	    			String results = "";
	    			
	    			// Replaces the shared list rather than clearing it, so the model sees the new
	    			// data only after onPostExecute calls LoadModel.
	    			GlobalConfiguration.ItemsCallloglist = new ArrayList();
	    			
	    			String[] aLog;
	    			for (int i = 0; i < iActivity.MAX_CALL_LOG; ++i) {
	    				if (iShowDialLog) 
	    					aLog = iActivity.iDialLogStr;
	    				else
	    					aLog = iActivity.iCallLogStr;
	    				
	    				String str = aLog[i];
	    				// Cleared slots hold "" or null and are skipped, so item ids are slot
	    				// indexes and may have gaps.
	    				if (str != null && str.length() > 0) {
	    					if (iShowDialLog) {
	    						AddLog(str, "dial", i, 0);
	    					} else {
	    						AddLog(str, "call", i, 1);
	    					}
	    	        	}       			
	    			}
	    			
	    			return results;
	    		}	  
	    		// Dismisses any dialog left by an earlier load before showing a new one, so
	    		// repeated loads do not stack dialogs.
	    		protected void onPreExecute() {
	    			if (loadingDialog != null)
	    				loadingDialog.dismiss();
	     	    	loadingDialog = ProgressDialog.show(CallLogActivity.this, "", "Please wait while loading..", true, true);  
	    		}
	    		protected void onProgressUpdate(String... values) {
	    		     onProgressUpdated();
	    		}
	    		
	    		protected void onProgressUpdated() {
	    			
	    		}
	    		protected void onPostExecute(String result) {
	    			
	    			showResults();  
	    		}
	    		
	    		protected void showResults() {
	    			loadingDialog.dismiss();	
	    			
	        		CalllogListModel.getInstance().LoadModel();
	    			CalllogListAdapter adapter = null; 
	    	    	    		
	    			// One label per item, e.g. three items give {"1","2","3"}.
	    			ids = new String[CalllogListModel.getInstance().Items.size()];
	    		    for(int i = 0; i<ids.length;i++)
	    		    	ids[i] = Integer.toString(i+1);
	    		    adapter = new CalllogListAdapter(CallLogActivity.this, R.layout.calllog_dtemplate, ids);		
	    			listView.setAdapter(adapter);	
	    		}  	 
	    		        
	    	};
	    	
	    		
	    	String[] args = {};    	
	    	task.execute(args);
    	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.calllog_template);
		
		init();
	}

	private void init() {

		// Row clicks are accepted but do nothing.
		listView = (ListView) findViewById(R.id.lvListItem);		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			}

		});	
		calledLayout = (LinearLayout) this.findViewById(R.id.linearLayout1);
		dialedLayout = (LinearLayout) this.findViewById(R.id.linearLayout2);
		calledLayout.setOnTouchListener(this);
		dialedLayout.setOnTouchListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
		// Reloads every time the screen comes to the front, so changes made elsewhere to the slot
		// arrays show up.
		loadCalllog();
	}

	@Override
	public void onBackPressed() {
		AlertDialog.Builder alert2 = new AlertDialog.Builder(this);
		alert2.setCancelable(true);
		alert2.setTitle("Confirmation");
		alert2.setIcon(R.drawable.exit);
		alert2.setInverseBackgroundForced(true);
		alert2.setMessage("Do you want to exit?");
		alert2.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				// Ends the whole process with status 1, not just this activity.
				System.exit(1);
			}
		});		
		
		alert2.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		alert2.create().show();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		super.onPrepareOptionsMenu(menu);
		// The menu is rebuilt on every open, so exactly one Cleanup item is shown.
		menu.clear();		
		menu.add(1, 2000, 0, "Cleanup").setIcon(R.drawable.ic_menu_delete);
		return true;
	}
	
	/**
	 * Any selected item runs the cleanup for the currently shown log, since Cleanup is the only
	 * item added.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		{
			SharedPreferences.Editor editor;
			
			if (iShowDialLog) {
				// Removes the stored key for the current log from the "QTelDialer" preferences;
				// commit writes synchronously.
				editor = iActivity.getSharedPreferences("QTelDialer", iActivity.MODE_PRIVATE).edit();
				editor.remove("dial_log").commit();
			} else {
				editor = iActivity.getSharedPreferences("QTelDialer", iActivity.MODE_PRIVATE).edit();
				editor.remove("call_log").commit();
			}
										
	    	// Also blanks the in-memory slots, which the reload then skips as empty.
	    	for (int i1 = 0; i1 < iActivity.MAX_CALL_LOG; ++i1) {
	    			if (iShowDialLog) 
	    				iActivity.iDialLogStr[i1] = "";
	    			else
	    				iActivity.iCallLogStr[i1] = "";
	    	}
	    	loadCalllog();
	    	
			return true;

		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		switch(v.getId()) {
	      
		case R.id.linearLayout1: 
			// Resets both bars on every event, then highlights the touched one.
			MenuBarReset();
			// Only the finger-up event changes the view: linearLayout1 selects the dial log and
			// linearLayout2 the call log, each followed by a reload.
			if(event.getAction() == MotionEvent.ACTION_UP) {
				calledLayout.setBackgroundResource(R.drawable.call_bar_on);
				iShowDialLog = true;
				loadCalllog();
    		}
			else 
				calledLayout.setBackgroundResource(R.drawable.call_bar_on);
			break;  
			
		case R.id.linearLayout2: 
			MenuBarReset();
			if(event.getAction() == MotionEvent.ACTION_UP) {
				dialedLayout.setBackgroundResource(R.drawable.dial_bar_on);
				iShowDialLog = false;
				loadCalllog();
    		}
			else 
				dialedLayout.setBackgroundResource(R.drawable.dial_bar_on);
			break;
		}
		// Consuming every event keeps the later ACTION_UP coming to this listener.
		return true;
	};
	
	public void MenuBarReset() {
		
		if (calledLayout != null)
		calledLayout.setBackgroundResource(R.drawable.call_bar);
		if (dialedLayout != null)
		dialedLayout.setBackgroundResource(R.drawable.call_bar);
	}
	
}
