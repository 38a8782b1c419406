/*
 * Builds AlertDialogs with a custom title view and a custom content view. The constructors inflate
 * dialog_title and a content layout, or the layouts and view passed in. They keep the title and
 * message TextViews and register them with setCustomTitle and setView. The later setters change
 * these kept views, so they must run after a constructor or inflateCustomViews has filled the
 * fields they use.
 */
package app.list;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvera.gspathfinder.R;

public class TitledDialogBuilder extends AlertDialog.Builder {
	public Context context;
	public TextView titleView;
	public TextView messageView;
	public ImageView iconView;
	public CheckBox checkBox;

	public TitledDialogBuilder(Context context, String message) {
		super(context);
		this.context = context;
	
		View contentView = View.inflate(context, R.layout.dialog_content, null);
		messageView = (TextView) contentView.findViewById(R.id.message);
		messageView.setText(message);
		setView(contentView);
		
	}
	
	public TitledDialogBuilder(Context context, String title, String message) {
		 super(context);
		 this.context = context;
		 View titleView = View.inflate(context, R.layout.dialog_title, null);
		 this.titleView = (TextView) titleView.findViewById(R.id.title);
		 this.titleView.setText(title);
		 
		 setCustomTitle(titleView);
		
		 View contentView = View.inflate(context, R.layout.dialog_content, null);
		 messageView = (TextView) contentView.findViewById(R.id.message);
		 messageView.setText(message);
		 setView(contentView);
	 }
	 
	 public TitledDialogBuilder(Context context, int titleId, int msgId) {
		 super(context);
		 this.context = context;
		 View titleView = View.inflate(context, R.layout.dialog_title, null);
		 this.titleView = (TextView) titleView.findViewById(R.id.title);
		 this.titleView.setText(titleId);
		 
		 setCustomTitle(titleView);
		
		 View contentView = View.inflate(context, R.layout.dialog_content, null);
		 messageView = (TextView) contentView.findViewById(R.id.message);
		 messageView.setText(msgId);
		 setView(contentView);
	 }
	 
	 /**
	  * Only the overload matters here: the scroll value is never read, and either value inflates
	  * dialog_scroll_content.
	  */
	 public TitledDialogBuilder(Context context, int titleId, int msgId, boolean scroll) {//為了滾動條,所以就多一個參數(scroll)
		 super(context);
		 this.context = context;
		 View titleView = View.inflate(context, R.layout.dialog_title, null);
		 this.titleView = (TextView) titleView.findViewById(R.id.title);
		 this.titleView.setText(titleId);
		 
		 setCustomTitle(titleView);
		
		 View contentView = View.inflate(context, R.layout.dialog_scroll_content, null);
		 messageView = (TextView) contentView.findViewById(R.id.message);
		 messageView.setText(msgId);
		 setView(contentView);
	 }
	 
	 public TitledDialogBuilder(Context context, int titleId) {
		 super(context);
		 this.context = context;
		 View titleView = View.inflate(context, R.layout.dialog_title, null);
		 this.titleView = (TextView) titleView.findViewById(R.id.title);
		 this.titleView.setText(titleId);
		 
		 setCustomTitle(titleView);
	
	 }

	 /**
	  * contentView must already hold a view with id message, because its text is set right away.
	  */
	 public TitledDialogBuilder(Context context, int titleId,  int titleLayout ,int msgId, View contentView) {
		 super(context);
		 this.context = context;
		 
		 View titleView = View.inflate(context, titleLayout, null);
		 this.titleView = (TextView) titleView.findViewById(R.id.title);
		 this.titleView.setText(titleId);
		 setCustomTitle(titleView);
		 
		messageView = (TextView) contentView.findViewById(R.id.message);
		 messageView.setText(msgId);
		 setView(contentView);
	 }

	 public TitledDialogBuilder(Context context) {
		 super(context);
		 this.context = context;
	 }
	 
	 /**
	  * The new title view starts with its layout's own text; the earlier title text is not copied
	  * over.
	  */
	 public void setTitleLayout(int layoutId) {
		 View titleView = View.inflate(context, layoutId, null);
		 this.titleView = (TextView) titleView.findViewById(R.id.title);
		 setCustomTitle(titleView);
	 }
	 
	 /**
	  * Only inflateCustomViews sets iconView, and only constructors that inflate a title set
	  * titleView, so this needs both to have run.
	  */
	 public void setNewPairingTitle() {
		 titleView.setText(R.string.new_pairing_title);
		 titleView.setTextColor(Color.RED);
		 iconView.setVisibility(View.GONE);
	 }
	 
	 /**
	  * Needs both titleView and messageView. Only the constructors taking a message, or
	  * inflateCustomViews with a layout that has a message view, provide them.
	  */
	 public void setTitleAndMessage(int titleId, int msgId) {
		 titleView.setText(titleId);
		 messageView.setText(msgId);
	 }
	 
	 public void setIconResource(int resId) {
		 if (iconView != null)
			 iconView.setImageResource(resId);
	 }
	 
	 
	
	 public EditText titleInputField;
	 
	 public void inflateCustomViews(int titleLayout, int contentLayout) {
		 View titleView = View.inflate(context, titleLayout, null);
		 this.titleView = (TextView) titleView.findViewById(R.id.title);

		 setCustomTitle(titleView);
		
		 View contentView = View.inflate(context, contentLayout, null);
		 // findViewById gives null for a missing id. The try blocks catch exceptions such as a
		 // ClassCastException when the id belongs to another view type, and the field then keeps
		 // its earlier value.
		 try {
			 iconView = (ImageView) contentView.findViewById(R.id.iv_image);
		 } catch(Exception e) {
			 e.printStackTrace();
		 }
		 try {
			 checkBox = (CheckBox) contentView.findViewById(R.id.cb_dontsee);
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 try {
			 titleInputField = (EditText) contentView.findViewById(R.id.et_title);
			 if (titleInputField != null)
				 titleInputField.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
						
							// touch on the right compound drawable clears the field
							if (event.getX() >= (titleInputField.getWidth() - titleInputField.getCompoundDrawables()[2].getBounds().width())) {								
								titleInputField.setText("");
								titleInputField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
								return true;
							}							
							
						}
						else {
							// On other touch actions the limit becomes 30, or the current length
							// if that is longer. Text of 35 characters gets a limit of 35, so it
							// is kept but cannot grow; 12 characters get the normal 30. Returning
							// false lets the EditText still handle the touch.
							if (titleInputField.getText().length() >= 30)
								titleInputField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(titleInputField.getText().length()) });
							else
								titleInputField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
							return false;
						}
						return false;
					}
				});
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 // A content layout with no message view leaves messageView null here.
		 messageView = (TextView) contentView.findViewById(R.id.message);
		 setView(contentView);
	 }
	 
	
}
