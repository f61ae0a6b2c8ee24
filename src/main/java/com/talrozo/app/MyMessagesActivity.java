/*
 * Activity screen with three collapsible sections: a compose form, a sent list and a received
 * list. onCreate reads both message lists from the launching intent, wires the section headers and
 * the send button, and then builds one row view per message into each list's LinearLayout.
 * openSection and closeSection share selectedId to keep at most one header expanded. Sending and
 * marking a message read each run a LoadTask and update the views in its callback. The static
 * unread count on MyDashBoardActivity is shown in the received header, decremented on each
 * successful mark-read, and returned as the result on back press.
 */
package com.talrozo.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrozo.parsedobjects.Message;
import com.talrozo.parsedobjects.MessageTag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class MyMessagesActivity extends BaseActivity{
	public ArrayList<Message> sentMessages;
	public ArrayList<Message> recievedMessages;
	private int openTab;
	private int openMessage;
	private ListView mList;
	private MessageAdapter mAdapter;
	/**
	 * Id of the currently expanded section header, or 0 when none is expanded; closeSection resets
	 * it only when the closed header is the selected one.
	 */
	public int selectedId;
	public TextView textCounter;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_messages);
        
        setImageLoader();
        // Must run before createView, which iterates both lists, and before init, which displays
        // the unread count this method normalises.
        loadPassedData();
        
        init();
        
        createView(sentMessages, R.id.layoutMessagesSentContent);
        createView(recievedMessages, R.id.layoutMessagesRecievedContent);
    }
     
    private void init(){
    	openTab = 0;
    	openMessage = 0;
    	textCounter = (TextView) findViewById(R.id.textCounter);
    	
    	// Shows the count after loadPassedData has replaced -1 with 0.
    	textCounter.setText(Integer.toString(MyDashBoardActivity.messageUnreadCount));
    	
    	RelativeLayout layoutSendMessage = (RelativeLayout) findViewById(R.id.layoutSendMessage);
    	layoutSendMessage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A header toggles: when it is already the selected one, a second tap closes it;
				// otherwise it opens and the other two are closed, so only one section is expanded
				// at a time.
				if(selectedId != v.getId()){
					openSection(v);
					closeSection(findViewById(R.id.layoutMessagesSent));
					closeSection(findViewById(R.id.layoutMessagesRecieved));
					
					View layout = findViewById(R.id.layoutSendMessageContent);
					layout.setVisibility(View.VISIBLE);
				}
				else{
					closeSection(v);
				}
			}
		});
    	
    	RelativeLayout layoutMessagesSent = (RelativeLayout) findViewById(R.id.layoutMessagesSent);
    	layoutMessagesSent.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The empty check runs before the toggle, so a header with no messages never
				// expands and only shows a dialog.
				if (sentMessages == null || sentMessages.size() == 0) {
					showAlertDialogOk(getString(R.string.dialog_empty_sent_messages));
					return;
				}
				if(selectedId != v.getId()){
					openSection(v);
					closeSection(findViewById(R.id.layoutSendMessage));
					closeSection(findViewById(R.id.layoutMessagesRecieved));
				}
				else{
					closeSection(v);
				}
			}
		});
    	
    	RelativeLayout layoutMessagesRecieved = (RelativeLayout) findViewById(R.id.layoutMessagesRecieved);
    	layoutMessagesRecieved.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (recievedMessages == null || recievedMessages.size() == 0) {
					showAlertDialogOk(getString(R.string.dialog_empty_received_messages));
					return;
				}
				if(selectedId != v.getId()){
					openSection(v);
					closeSection(findViewById(R.id.layoutSendMessage));
					closeSection(findViewById(R.id.layoutMessagesSent));
				}
				else{
					closeSection(v);
				}
			}
		});
    	
    	Button btnSendMessage = (Button) findViewById(R.id.btnSendMessage);
    	btnSendMessage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String subject = getStringFromView(R.id.editMessageSubject)
						.trim();
				String content = getStringFromView(R.id.editMessageContent)
						.trim();

				// resultMessage collects one HTML line break plus text for each failed field, so
				// both errors can appear in a single dialog; firstFail is threaded through
				// editTextError, whose return value is used for the next field.
				String resultMessage = "";
				boolean valid = true;
				boolean firstFail = true;

				if (!Validate.notEmpty(subject)) {
					firstFail = editTextError(R.id.editMessageSubject,
							firstFail);
					resultMessage += "<br/>" + getString(R.string.error_invalid_message_subject);
					valid = false;
				}

				else if (subject.length() < 3 || subject.length() > 50) {
					firstFail = editTextError(R.id.editMessageSubject,
							firstFail);
					resultMessage += "<br/>" + getString(R.string.error_subject_length);
					valid = false;
				} else {
					editTextReset(R.id.editMessageSubject);
				}

				if (!Validate.notEmpty(content)) {
					firstFail = editTextError(R.id.editMessageContent,
							firstFail);
					resultMessage += "<br/>" + getString(R.string.error_invalid_message_content);
					valid = false;

				} else if (content.length() < 10 || content.length() > 500) {
					firstFail = editTextError(R.id.editMessageContent,
							firstFail);
					resultMessage += "<br/>" + getString(R.string.error_message_length);
					valid = false;

				} else {
					editTextReset(R.id.editMessageContent);
				}
				

				if (!valid) {
					showAlertDialogOk(resultMessage);
				} else {
					// The params are added in order, subject then content; the extra
					// "getSentMessages" request makes the results map carry the refreshed sent
					// list under that key, which the callback reads.
					LoadTask loadTask = new LoadTask(getDataLoader(),getString(R.string.dialog_sending),"sendMessage");
					loadTask.addParam(subject);
					loadTask.addParam(content);
					loadTask.addRequest("getSentMessages");
					loadTask.setContext(MyMessagesActivity.this);
					loadTask.setCallback(new LoadTask.LoadCallback() {

						public void onLoadTaskCompleted(int loadingTaskId, boolean success,HashMap<String, Serializable> mapResults) {
							// The callback can arrive after the user has left the screen;
							// returning early keeps it from touching views of a finishing
							// activity.
							if(isFinishing()) return;
							ArrayList<Message> tmpSentMessages = (ArrayList<Message>)mapResults.get("getSentMessages");
							
							if (success) {
								((EditText)findViewById(R.id.editMessageSubject)).setText("");
								((EditText)findViewById(R.id.editMessageContent)).setText("");
								
								((LinearLayout)findViewById(R.id.layoutMessagesSentContent)).removeAllViews();
								
								// Collapses the form and clears selectedId, since the compose
								// header is the selected one at this point.
								closeSection(findViewById(R.id.layoutSendMessage));
								Toast.makeText(getApplicationContext(), getString(R.string.toast_sent), Toast.LENGTH_SHORT).show();
								
								// The old rows were removed above, and createView only appends, so
								// the sent list is rebuilt in full. If the response has no list,
								// the previous data is drawn again.
								if(tmpSentMessages != null) sentMessages = tmpSentMessages;
								createView(sentMessages,R.id.layoutMessagesSentContent);
							} else {
								showAlertDialogOk(getString(R.string.generic_loading_error));
							}
						}
					});
					loadTask.execute();
				}
				
			}
		});
    }
    
    /**
     * Inflates one row per message and appends it to the given layout without clearing it first.
     * Each row's id is its list position (0, 1, 2, …), so ids are unique only within one section.
     * Its MessageTag carries the message id and read flag for the click handler.
     */
    public void createView(ArrayList<Message> messages, int layoutId){
    	LayoutInflater mLayoutInflater = getLayoutInflater();
    	LinearLayout layoutMessagesContent = (LinearLayout) findViewById(layoutId);
    	
        for (int i = 0; i < messages.size(); i++) {
        	

        	final Message messageItem = messages.get(i);
        	final ViewHolder viewHolder = new ViewHolder();
        	final View v = mLayoutInflater.inflate(R.layout.my_message_row, null, false);
        	
        	viewHolder.textMessageSubject = (TextView) v.findViewById(R.id.textMessageSubject);
            viewHolder.textMessageContent = (TextView) v.findViewById(R.id.textMessageContent);
            viewHolder.textMessageDate = (TextView) v.findViewById(R.id.textMessageDate);
            viewHolder.layoutMessageWrapper = (LinearLayout) v.findViewById(R.id.layoutMessageWrapper);
            
            // The position id is what showMessage compares to tell the tapped row apart from its
            // siblings.
            v.setId(i);
            
            viewHolder.textMessageSubject.setText(messageItem.subject);
            viewHolder.textMessageContent.setText(messageItem.content);
            viewHolder.textMessageDate.setText(messageItem.getFormattedDate());
            
            // The click handler reads this tag later; markRead flips its read flag, so a second
            // tap on the same row skips the server call.
            v.setTag(new MessageTag(messageItem.id, messageItem.read));
            if (messageItem.read){
            	((TextView)v.findViewById(R.id.textMessageSubject)).setTextColor(getResources().getColor(R.color.grey));
            	((TextView)v.findViewById(R.id.textMessageDate)).setTextColor(getResources().getColor(R.color.grey));
				viewHolder.layoutMessageWrapper.setBackgroundResource(R.color.background);
            }
			else{
				viewHolder.layoutMessageWrapper.setBackgroundResource(R.color.white);
			}
            
            /*
             * Remove the divider line if it is the last item in list so that we
             * don't leave a 1dp gap at the bottom of the last list item and the
             * bottom border of the parent layout
             */
            if (i == messages.size()-1) {
            	// Only the row at index size-1 loses its divider, e.g. the third row of a
            	// three-message list.
            	v.findViewById(R.id.dividerZero).setVisibility(View.GONE);
            }
            
            v.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(final View v) {
					
					final MessageTag tag = (MessageTag) v.getTag();
					// An unread row is expanded only after the server confirms the mark-read. A
					// row that is already read just toggles open or closed.
					if(tag.read == false){
						LoadTask loadTask = new LoadTask(getDataLoader(),getString(R.string.dialog_marking_read),"markMessageAsRead");
						loadTask.addParam(Long.toString(tag.id));
						loadTask.setContext(MyMessagesActivity.this);
						
						loadTask.setCallback(new LoadTask.LoadCallback() {

							public void onLoadTaskCompleted(int loadingTaskId,boolean success, HashMap<String, Serializable> mapResults) {
								if (success == true) {
									// The count is decremented before markRead, which writes it
									// into textCounter, so the header shows the new value.
									MyDashBoardActivity.messageUnreadCount -= 1;
									showMessage(v);
									markRead(v);
									
									//mark received messages with the same id as read
									Message receivedMessage;
									// Keeps the in-memory received list in step with the row,
									// matching on message id; this runs even when the tapped row
									// sits in the sent section.
									for(int i = 0; i < recievedMessages.size(); i++){
										receivedMessage = recievedMessages.get(i);
										if(receivedMessage.id == tag.id)
											receivedMessage.read = true;
									}
									
								} else {
									showAlertDialogOk(getString(R.string.generic_loading_error));
								}
							}
						});
						loadTask.execute();
					}
					else{
						showMessage(v);
					}
				}
			});
            
            layoutMessagesContent.addView(v);
        }
    }
    
    /**
     * Accordion behaviour inside the received section: every other received row's content is
     * hidden, then the tapped row's content is toggled. Tapping an open row therefore collapses it
     * and leaves the whole section closed.
     */
    private void showMessage(View v){
    	LinearLayout layoutMessagesRecievedContent = (LinearLayout) findViewById(R.id.layoutMessagesRecievedContent);
    	//hide all the open messages
    	for(int i = 0; i < layoutMessagesRecievedContent.getChildCount(); i++){
    		View child = layoutMessagesRecievedContent.getChildAt(i);
    		if(child.getId() != v.getId()){
    			// A child without a textMessageContent view throws here; the exception is printed
    			// and the loop moves on to the remaining rows.
    			try{
    				child.findViewById(R.id.textMessageContent).setVisibility(View.GONE);
    			}
    			catch(NullPointerException e){
    				e.printStackTrace();
    			}
    		}
    	}
    	
    	TextView textMessageContent = (TextView) v.findViewById(R.id.textMessageContent);
		if (textMessageContent.getVisibility() == View.GONE) {
			textMessageContent.setVisibility(View.VISIBLE);
			// Records the expanded row's position id; collapsing does not reset it.
			openMessage = v.getId();
		} else {
			textMessageContent.setVisibility(View.GONE);
		}
    }
    
    /**
     * Applies the same read styling that createView gives already-read rows, refreshes the header
     * counter and sets the tag's read flag.
     */
    private void markRead(View v){
    	MessageTag tag = (MessageTag) v.getTag();
    	v.findViewById(R.id.layoutMessageWrapper).setBackgroundResource(R.color.background);
    	
    	((TextView)v.findViewById(R.id.textMessageSubject)).setTextColor(getResources().getColor(R.color.grey));
    	((TextView)v.findViewById(R.id.textMessageDate)).setTextColor(getResources().getColor(R.color.grey));
    	
    	textCounter.setText(Integer.toString(MyDashBoardActivity.messageUnreadCount));
    	tag.read = true;
    	v.setTag(tag);
    }
    
    /**
     * Restores a header's collapsed look and hides its content. Because selectedId is cleared only
     * when it names this header, the new selection survives when openSection runs first and the
     * other two headers are closed afterwards.
     */
    private void closeSection(View v){
    	v.setBackgroundResource(R.color.background);
    	ImageView img = (ImageView) v.findViewById(R.id.imageExpandIcon);
		img.setImageResource(R.drawable.plus_grey);
		((TextView)v.findViewById(R.id.textTitle)).setTextColor(getResources().getColor(R.color.black));
		
		if(v.getId() == selectedId){
			selectedId = 0;
		}
		
		// Each section's divider is shown while its content is hidden. The two list sections also
		// hide their inverted shadow, and the received header returns its counter badge to the
		// unhighlighted look.
		switch(v.getId()){
    	case R.id.layoutSendMessage:
    		findViewById(R.id.layoutSendMessageContent).setVisibility(View.GONE);
    		findViewById(R.id.dividerThree).setVisibility(View.VISIBLE);
    		break;
    	case R.id.layoutMessagesSent:
    		findViewById(R.id.layoutMessagesSentContent).setVisibility(View.GONE);
    		findViewById(R.id.dividerTwo).setVisibility(View.VISIBLE);
    		findViewById(R.id.imageShadowInvertTwo).setVisibility(View.GONE);
    		break;
    	case R.id.layoutMessagesRecieved:
    		findViewById(R.id.layoutMessagesRecievedContent).setVisibility(View.GONE);
    		((ImageView)v.findViewById(R.id.imageCounter)).setImageResource(R.drawable.counter_circle);
    		((TextView)v.findViewById(R.id.textCounter)).setTextColor(getResources().getColor(R.color.green));
    		findViewById(R.id.dividerOne).setVisibility(View.VISIBLE);
    		findViewById(R.id.imageShadowInvertOne).setVisibility(View.GONE);
    		break;
    		
    	}
    }
    
    /**
     * Highlights the header, records it as selected and opens its content. Each case mirrors a
     * case in closeSection, so a change to one must be matched in the other.
     */
    private void openSection(final View v){
    	//set section to highlighted
    	v.setBackgroundResource(R.color.green);
    	ImageView img = (ImageView) v.findViewById(R.id.imageExpandIcon);
    	img.setImageResource(R.drawable.minus_highlight_green);
		((TextView)v.findViewById(R.id.textTitle)).setTextColor(getResources().getColor(R.color.white));
		
		// Set before the caller closes the other headers; closeSection leaves selectedId alone for
		// headers that don't match it.
		selectedId = v.getId();
    	openTab = v.getId();
    	//open the tab content
    	switch(v.getId()){
    	case R.id.layoutSendMessage:
    		findViewById(R.id.layoutSendMessageContent).setVisibility(View.VISIBLE);
    		findViewById(R.id.dividerThree).setVisibility(View.GONE);
    		break;
    	case R.id.layoutMessagesSent:
    		findViewById(R.id.layoutMessagesSentContent).setVisibility(View.VISIBLE);
    		findViewById(R.id.dividerTwo).setVisibility(View.GONE);
    		findViewById(R.id.imageShadowInvertTwo).setVisibility(View.VISIBLE);
    		break;
    	case R.id.layoutMessagesRecieved:
    		findViewById(R.id.layoutMessagesRecievedContent).setVisibility(View.VISIBLE);
    		((ImageView)v.findViewById(R.id.imageCounter)).setImageResource(R.drawable.counter_circle_highlight);
    		((TextView)v.findViewById(R.id.textCounter)).setTextColor(getResources().getColor(R.color.white));
    		findViewById(R.id.dividerOne).setVisibility(View.GONE);
    		findViewById(R.id.imageShadowInvertOne).setVisibility(View.VISIBLE);
    		break;
    	}
    	//scroll to open tab
    	final ScrollView scrollContentWrapper = (ScrollView) findViewById(R.id.scrollContentWrapper);
    	// The scroll is posted to the view's message queue, so it runs after this click handling
    	// finishes and uses the header's top position at that time.
    	scrollContentWrapper.post(new Runnable() {
            @Override
            public void run()
            {
                scrollContentWrapper.scrollTo(scrollContentWrapper.getScrollX(), v.getTop());
            }
        });
    }
    
     
    /**
     * Holds a row's child views so they are looked up once per inflated row.
     */
    static class ViewHolder {
    	TextView textMessageSubject;
    	TextView textMessageContent;
    	TextView textMessageDate;
    	LinearLayout layoutMessageWrapper;
    }
    
    /**
     * ArrayAdapter that renders the same row layout with view recycling. It shows the raw date
     * field rather than the formatted date and attaches no click handling.
     */
    public class MessageAdapter extends ArrayAdapter<Message> {
    	private ArrayList<Message> messageArray;
    	private LayoutInflater mLayoutInflater;
    	
    	public MessageAdapter(Context context, int textViewResourceId, ArrayList<Message> messages) {
    		super(context, textViewResourceId, messages);
    		// getView reads items through getItem, which uses the list handed to the superclass
    		// constructor.
    		messageArray = messages;
    		mLayoutInflater = MyMessagesActivity.this.getLayoutInflater();
    	}
    	
    	public void setData(ArrayList<Message> newMessages){
    		messageArray = newMessages;
    	}
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View v = convertView;
    		ViewHolder viewHolder;
    		
    		Message messageItem = getItem(position);
    		
    		// A new row is inflated only when there is no recycled view. A recycled view already
    		// carries its ViewHolder as its tag, so all its fields are rebound below.
    		if(v == null){
    			viewHolder = new ViewHolder();
    			
    			v = mLayoutInflater.inflate(R.layout.my_message_row, null, false);
            	
            	viewHolder.textMessageSubject = (TextView) v.findViewById(R.id.textMessageSubject);
                viewHolder.textMessageContent = (TextView) v.findViewById(R.id.textMessageContent);
                viewHolder.textMessageDate = (TextView) v.findViewById(R.id.textMessageDate);
                viewHolder.layoutMessageWrapper = (LinearLayout) v.findViewById(R.id.layoutMessageWrapper);
                
                v.setTag(viewHolder);
    		}
    		else{
    			viewHolder = (ViewHolder) v.getTag();
    		}
    		
    		viewHolder.textMessageSubject.setText(messageItem.subject);
            viewHolder.textMessageContent.setText(messageItem.content);
            viewHolder.textMessageDate.setText(messageItem.date);
            
            if (messageItem.read)
				viewHolder.layoutMessageWrapper.setBackgroundResource(R.color.background);
			else
				viewHolder.layoutMessageWrapper.setBackgroundResource(R.color.white);
    		
    		return v;
    	}
    }
    
    /**
     * Absent extras or absent keys become empty lists, so the later size checks and createView
     * have a list to work with.
     */
    @SuppressWarnings("unchecked")
	protected void loadPassedData() {
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("sentMessages")) {
				sentMessages = (ArrayList<Message>) extras.getSerializable("sentMessages");
			} else
				sentMessages = new ArrayList<Message>();

			if (extras.containsKey("recievedMessages")) {
				recievedMessages = (ArrayList<Message>) extras.getSerializable("recievedMessages");
			} else
				recievedMessages = new ArrayList<Message>();
		} else {
			sentMessages = new ArrayList<Message>();
			recievedMessages = new ArrayList<Message>();
		}
		
		// A value of -1 is replaced by 0, so the counter text and the later decrements start from
		// zero.
		if(MyDashBoardActivity.messageUnreadCount == -1) MyDashBoardActivity.messageUnreadCount = 0;
	}
    
    /**
     * Returns the current unread count to the caller as the result under "unreadMessageCount" with
     * RESULT_OK, then finishes; the result is set only on this back-press path.
     */
    @Override
    public void onBackPressed() {
		Intent i = new Intent();
		i.putExtra("unreadMessageCount", MyDashBoardActivity.messageUnreadCount);
		setResult(Activity.RESULT_OK,i);
		finish();
	}
	
}
