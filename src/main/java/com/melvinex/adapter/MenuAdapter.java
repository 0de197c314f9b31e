/*
 * Backs a drag-sortable setup list where each function row shows its name, an On/Off toggle and a
 * rename button. Toggling writes the new state into the Function object, renaming opens a modal
 * dialog that sets its name, and drop moves entries within the list. All three change the list
 * that getFunction returns, so a caller reads the edited order, names and states from there.
 * setFunction copies only references: reordering leaves the caller's list alone, but state and
 * name changes reach the same Function objects.
 */
package com.melvinex.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvinex.function.Function;
import com.melvinex.ncs50app.R;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter implements DragSortListView.DropListener {
	
    private ArrayList<Function> mlstFunction;
    private LayoutInflater      mInflater;
    private Context             mContext;
    /**
     * mThis lets the anonymous listeners and drop call notifyDataSetChanged on the adapter.
     */
    private MenuAdapter         mThis;
    
    public MenuAdapter(Activity act) {
    	mContext = act;
    	mInflater = act.getLayoutInflater();
        mThis     = this;   
    }

    public void setFunction( ArrayList<Function> lstFunction ) {
    	
    	   mlstFunction = new ArrayList<Function>();
    	   
    	   for (int i = 0; i < lstFunction.size(); i++) {
      
	           Function fun = lstFunction.get(i);
	           mlstFunction.add( fun );
    	   }
    }
    
    public ArrayList<Function> getFunction() {
    	   return  mlstFunction;
    }
    
	
	@Override
	public boolean areAllItemsEnabled() {
	    // Returning false here while isEnabled returns true for every position still leaves every
	    // row enabled.
	    return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}
    
    
	@Override
	public int getCount() {
		return mlstFunction.size();
	}
	
	@Override
	public Object getItem(int position) {
		return mlstFunction.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The id is the position, so a row's id changes when it is dragged to a new place.
		return position;
    }
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
        Function fun = mlstFunction.get(position);
		 
        ViewHolder viewHolder;
		if(view != null) {
			viewHolder = (ViewHolder) view.getTag();
		} else {

			view = mInflater.inflate(R.layout.list_setup_function, null);
			viewHolder = new ViewHolder();
			viewHolder.btnModify = view.findViewById(R.id.btnmodifyname);
			viewHolder.txtName = view.findViewById(R.id.txtfunctionname);
			viewHolder.btnFun = view.findViewById(R.id.btnfunction);
			viewHolder.txtDragMe = view.findViewById(R.id.txtDragMe);
			Typeface tf = Typeface.createFromAsset(mContext.getAssets(),"fonts/Bariol.ttf");
			viewHolder.txtName.setTypeface(tf);
			viewHolder.btnFun.setTypeface(tf);			
			view.setTag(viewHolder);
		}

		viewHolder.txtName.setTextColor(Color.rgb(0, 153, 194));

		String strState = "";
		viewHolder.txtName.setText(fun.getName());
		// The name view is disabled, so the name can only be changed through the rename dialog.
		viewHolder.txtName.setEnabled(false);
		viewHolder.btnModify.setBackgroundColor(Color.TRANSPARENT);

		// BUTTON_STATE_ON shows On with a blue background; any other state shows Off with a black
		// background.
		if (fun.getState() == Function.BUTTON_STATE_ON)
			strState = "On";
		else
			strState = "Off";

		int nResID;

		if (fun.getState() == Function.BUTTON_STATE_ON)
			nResID = R.drawable.btnstyle_bk_blue;
		else
			nResID = R.drawable.btnstyle_bk_black;

		viewHolder.btnFun.setText(strState);
		viewHolder.btnFun.setBackgroundResource(nResID);
		// The tag holds the row position for the click listener and is set again on every bind,
		// because recycled rows change position.
		viewHolder.btnFun.setTag(position);

		viewHolder.btnFun.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {

						int nPosition = (Integer) v.getTag();
						Function fun = mlstFunction.get(nPosition);

						int nState = fun.getState();
						// ON flips to OFF and any other state flips to ON. No command is sent;
						// only the Function object and the button change.
						nState = nState == Function.BUTTON_STATE_ON ? Function.BUTTON_STATE_OFF : Function.BUTTON_STATE_ON;

						String strState = "";
						int nButtonID;

						if (nState == Function.BUTTON_STATE_ON) {
							strState = "On";
							nButtonID = R.drawable.btnstyle_bk_blue;
						} else {
							strState = "Off";
							nButtonID = R.drawable.btnstyle_bk_black;
						}

						mlstFunction.get(nPosition).setState(nState);

						Button btn = (Button) v;
						btn.setText(strState);
						btn.setBackgroundResource(nButtonID);
					}
				}
		);


		viewHolder.btnModify.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// This listener captures the position given to this bind. Reorders and
						// renames call notifyDataSetChanged, which rebinds the rows with fresh
						// positions.
						Function fun = mlstFunction.get(position);
						runModifyProcess( fun );
					}
				}
		);
		
		return view;
	}

	
	static class ViewHolder {
		
		TextView         txtName;
    	Button           btnModify;
		Button           btnFun;
	    TextView  		 txtDragMe;
	}
	
	/**
	 * Builds a dialog that cannot be cancelled, so only its own buttons close it. requestFeature
	 * has to run before setContentView, or Android throws an exception.
	 */
	private Dialog showCustomDialog(int nLayoutID) {
		        
		      Dialog customDialog = new Dialog(mContext);
              Window window = customDialog.getWindow();
              window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
              
                  
              window.setBackgroundDrawable(new ColorDrawable());
              window.setGravity(Gravity.CENTER);
              window.setBackgroundDrawable(new ColorDrawable());
              window.requestFeature(Window.FEATURE_NO_TITLE);
              
              View verifyView = LayoutInflater.from(mContext).inflate(nLayoutID,null);

              customDialog.setContentView(verifyView);
              customDialog.setCancelable(false);
             
              return customDialog;
	}
	
    
	private void runModifyProcess( final Function fun) {
		      // The font is loaded from assets each time a rename dialog opens.
		      Typeface tf = Typeface.createFromAsset(mContext.getAssets(),"fonts/Bariol.ttf");		
		      final Dialog  dialogBase = showCustomDialog( R.layout.dialog_modify_function_name  );
              TextView      txtTitle = dialogBase.findViewById(R.id.txtTitle);
              txtTitle.setTypeface(tf);
              final Button  btnOK  = dialogBase.findViewById(R.id.btnOK);
              final Button  btnCancel  = dialogBase.findViewById(R.id.btnCancel);
              btnOK.setTypeface(tf);  
              btnCancel.setTypeface(tf);
              final EditText etConfigName = dialogBase.findViewById(R.id.etConfigName);            
			  etConfigName.setTypeface(tf);
              etConfigName.setText(fun.getName());
              // The whole name is selected when the field gets focus, so typing replaces it.
              etConfigName.setSelectAllOnFocus(true);
              
              btnOK.setOnClickListener(
                  new View.OnClickListener() {
                  
                  public void onClick(View v) {
                      	 // Empty input leaves the dialog open and the name unchanged.
                      	 if( !etConfigName.getText().toString().equals("") ) {	 
                             fun.setName( etConfigName.getText().toString()) ;
                             hideKeyboard(etConfigName);
                             
                             // Refreshes the list so the row shows the new name.
                             mThis.notifyDataSetChanged();
                        	 dialogBase.dismiss();
                         }}});
              
              
              btnCancel.setOnClickListener(
            		  new View.OnClickListener() {
            		  
            		  public void onClick(View v) {
            			  dialogBase.dismiss();
            			  }});
              
              
              dialogBase.show();
    }
	
	private void hideKeyboard(EditText editText) {
		InputMethodManager imm =  (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	@Override
	public void drop(int from, int to) {
		// The entry is removed, then inserted at index to. For example, dropping from 0 to 2 on
		// [A,B,C,D] gives [B,C,D] after the removal and [B,C,A,D] after the insert.
		if (from != to) {			
			Function funstart = mlstFunction.get(from);
			mlstFunction.remove(from);
			mlstFunction.add(to, funstart);
			mThis.notifyDataSetChanged();
		}

	}
	
}
