/*
 * Shows the signed-in user's online profile. onCreateView puts up a loading panel, and onStart
 * fetches the profile through ApiClient when LocalStorage reports a login. The success callback
 * stores the returned ProfileData in pd and calls ensureUi, which fills the text, avatar and click
 * handlers and swaps the loader for the content. Tapping a text field opens the nested
 * EditTextFragment dialog, which edits pd in place, sends the changed field to the server and
 * redraws through ensureUi. A photo upload event from the bus reloads everything, and both classes
 * share pd and ls.
 */
package si.pelmetra.diet2go.screen.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import si.pelmetra.diet2go.MyApplication;
import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.bus.event.PhotoUploadedEvent;
import si.pelmetra.diet2go.dialogs.IgnitedDialogs;
import si.pelmetra.diet2go.http.ApiClient;
import si.pelmetra.diet2go.http.entity.Empty;
import si.pelmetra.diet2go.http.entity.Photo;
import si.pelmetra.diet2go.http.entity.profile.Profile;
import si.pelmetra.diet2go.http.entity.profile.ProfileData;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.util.Converters;
import si.pelmetra.diet2go.util.MyQuery;

@SuppressWarnings({ "unused", "boxing" })
public class ProfileOnlineFragment extends Fragment{

	// Set in onActivityCreated, which runs before onStart first reads it.
	private LocalStorage ls;
	// Data from the last successful load, null until then; editText, the avatar click and the
	// dialog only become reachable once ensureUi has wired the clicks after pd was set.
	private ProfileData pd;
	
	public static ProfileOnlineFragment newInstance(){
		return new ProfileOnlineFragment();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ls=LocalStorage.getInstance(getActivity());
		// Registered here and unregistered in onDestroyView, so photo upload events arrive for as
		// long as the view exists, even while it is stopped.
		BusProvider.getInstance().register(this);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no parent container there is nowhere to attach the view, so none is inflated.
		if (container == null) {
			return null;
		}
		
		View v = inflater.inflate(R.layout.profile_online, container, false);
		AQuery aq = new AQuery(getActivity(),v);
		// The loader shows and the content stays hidden until ensureUi reverses both once a
		// profile has arrived.
		aq.id(R.id.panel_loader).visible();
		aq.id(R.id.panel_content).gone();
		
		return v;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Runs each time the fragment starts, so coming back to the screen reloads the profile;
		// when logged out no request is made and the loader stays up.
		if(ls.isLoggedIn()){
			loadOnlineProfile();
		}
		
	}
	
	
	@Override
	public void onDestroyView() {
		AQUtility.debug("ONLINE","ON DESTROY VIEW");
		BusProvider.getInstance().unregister(this);
		super.onDestroyView();
	}

	
	// Bound by name in ensureUi, so it must stay public and take a single View. The clicked view's
	// id picks the title and the pd field to prefill, and is passed on so the dialog knows which
	// field to save; an id outside the six cases still opens the dialog with no title or text.
	public void editText(View target) {
		EditTextFragment t = new EditTextFragment();
		
		switch (target.getId()){
			case R.id.tv_nickname:
				t.setTitle(getString(R.string.nickname));
				t.setCurrentText(pd.nickname);
				break;
				
			case R.id.tv_about_me:
				t.setTitle(getString(R.string.profile_about_me));
				t.setCurrentText(pd.bio);
				break;
				
			case R.id.tv_reasons:
				t.setTitle(getString(R.string.profile_my_reasons));
				t.setCurrentText(pd.reasons);
				break;
				
			case R.id.tv_interests:
				t.setTitle(getString(R.string.profile_my_interests));
				t.setCurrentText(pd.interests);
				break;
				
			case R.id.tv_inspirations:
				t.setTitle(getString(R.string.profile_my_inspirations));
				t.setCurrentText(pd.inspirations);
				break;
				
			case R.id.tv_favourite_quote:
				t.setTitle(getString(R.string.profile_my_favourite_quote));
				t.setCurrentText(pd.quote);
				break;
}
		
		t.setFieldID(target.getId());
		// Lets the dialog reach this fragment, and through it pd and ls, via getTargetFragment.
		t.setTargetFragment(this, 0);
		t.show(getActivity().getSupportFragmentManager(), "editText");
	}
	
	// A finished photo upload changes the avatar on the server, so the whole profile is fetched
	// again and redrawn.
	@Subscribe
	public void onPhotoUploadedEvent(PhotoUploadedEvent e){
		loadOnlineProfile();
	}
	

	
	
	// Needs pd set and a live view. It runs after every successful load and after each dialog
	// edit, so the same listeners and texts are applied again each time.
	private void ensureUi() {
		MyQuery aq = new MyQuery(getView());
		aq.id(R.id.heading_about_me).applyHeaderFont();
		aq.id(R.id.heading_favourite_quote).applyHeaderFont();
		aq.id(R.id.heading_inspirations).applyHeaderFont();
		aq.id(R.id.heading_interests).applyHeaderFont();
		aq.id(R.id.heading_my_reasons).applyHeaderFont();
		// clicked with a method name calls editText by reflection, passing the clicked view.
		aq.id(R.id.tv_nickname).clickable(true).clicked(this, "editText");
		aq.id(R.id.tv_about_me).clickable(true).clicked(this, "editText");
		aq.id(R.id.tv_favourite_quote).clickable(true).clicked(this, "editText");
		aq.id(R.id.tv_interests).clickable(true).clicked(this, "editText");
		aq.id(R.id.tv_reasons).clickable(true).clicked(this, "editText");
		aq.id(R.id.tv_inspirations).clickable(true).clicked(this, "editText");
		aq.id(R.id.iv_avatar).clickable(true).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				launchAvatarPreview();
			}
		});
		aq.id(R.id.tv_nickname).text(pd.nickname);
		aq.id(R.id.tv_about_me).text(pd.bio);
		aq.id(R.id.tv_favourite_quote).text(pd.quote);
		aq.id(R.id.tv_interests).text(pd.interests);
		aq.id(R.id.tv_reasons).text(pd.reasons);
		aq.id(R.id.tv_inspirations).text(pd.inspirations);
		
		// Without an avatar the image view keeps whatever it showed before.
		if(pd.hasAvatar()){
			// 80dp converted to pixels, for example 160 px at a density factor of 2, so the crop
			// requested from the server matches the size Picasso resizes to.
			int w = Converters.dip2px(getActivity(), 80);
			Picasso.with(getActivity())
					//TODO: check 80dp
					.load(pd.getAvatarUrl(w, w, "crop")).resize(w, w).into(aq.id(R.id.iv_avatar).getImageView());
		}
		aq.id(R.id.btn_unsubscribe).clickable(true).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getActivity(), "Please wait", Toast.LENGTH_LONG).show();
				// The confirmation toast is shown only when the server took the request; it goes
				// through the application context, as the screen may be gone by then.
				new ApiClient(getActivity()).unsubscribe(LocalStorage.getInstance(getActivity()).getEmail(), new AjaxCallback<Empty>(){
					@Override
					public void callback(String url, Empty object, AjaxStatus status) {
						Toast.makeText(MyApplication.getInstance(), object != null && !object.hasError() ? "Unsubscribed. You won't hear from us again" : MyApplication.getInstance().getString(R.string.ign_error_unknown), Toast.LENGTH_SHORT).show();					}	
				});
				
			}
		});

		// Premium toggle and logout are not offered on this screen.
		aq.id(R.id.btn_toggle_premium).gone();
		aq.id(R.id.btn_logout).gone();
		
		aq.id(R.id.panel_content).visible();
		aq.id(R.id.panel_loader).gone();
	}
	// On success pd is replaced and the UI redrawn; on failure an error dialog offers Retry, which
	// calls this method again, so the user can retry as often as they like.
	private void loadOnlineProfile() {
		// "foobar" stands for a missing access token
		if (!"foobar".equals(ls.getAccesToken())) {
			new ApiClient(getActivity()).getProfile(ls.getAccesToken(), new AjaxCallback<Profile>() {

				@Override
				public void callback(String url, Profile obj, AjaxStatus status) {
					// A null obj means the request itself failed; hasError covers an error sent
					// back in the response body.
					if (obj!= null && !obj.hasError()) {
						pd=obj.getData();
						ensureUi();
					} else {
						IgnitedDialogs.newErrorDialog(getActivity(), obj).
						setPositiveButton("Retry", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								loadOnlineProfile();	
							}
						}).show();
					}
				}
			});
		}
	}
	
	
	    
		// Static, so the framework can recreate it; it reads and writes pd and ls of its target, the
		// ProfileOnlineFragment that editText sets, and keeps its own fields in the saved state.
		public static class EditTextFragment extends DialogFragment {
			/**
			 * The nickname is limited to 32 characters on one line and every other field to 2048,
			 * applied by setEditTextFilters.
			 */
			private static final int NICKANME_MAX_LENGHT = 32;
			private static final int TEXT_MAX_LENGHT = 2048;
			/**
			 * Set by the owner before show and carried across recreation through
			 * onSaveInstanceState.
			 */
			public String title, currentText;
			private EditText	editText;
			public int fieldID;

	        @Override
	        public Dialog onCreateDialog(Bundle savedInstanceState) {
	            // After recreation the owner's setters are not called again, so the values come
	            // back from the saved bundle.
	            if (savedInstanceState != null) {
	            	title = savedInstanceState.getString("title");
	            	currentText = savedInstanceState.getString("currentText");
	            	fieldID = savedInstanceState.getInt("fieldID");
	            }
	            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	            builder.setTitle(title);
	            
	            LayoutInflater inflater = getActivity().getLayoutInflater();
	            
	            View view = inflater.inflate(R.layout.edit_text, null);
	            // Kept in a field so the OK handler can read what was typed.
	            editText = ((EditText) view.findViewById(R.id.et));
	            editText.setText(currentText);
	            // Picks the limit from fieldID, so fieldID must already be restored or set at this
	            // point.
	            setEditTextFilters();
	            	
	            builder
	            .setView(view)
	            .setPositiveButton(R.string.ign_ok, new DialogInterface.OnClickListener() {
	            	@Override
	            	public void onClick(DialogInterface dialog, int which) {
	            		// Cast without a check, so the dialog must be opened through editText with
	            		// a ProfileOnlineFragment as its target.
	            		ProfileOnlineFragment owner = (ProfileOnlineFragment) getTargetFragment();
	            		ProfileData pd = owner.pd;
	            		String text =editText.getText().toString();
	            		// Unchanged text sends no request and skips the redraw.
	            		if(!text.equals(currentText)){
	            			Map<String, Object> params = new HashMap<String, Object>();
	            	            		// Each case puts the server key for the field and updates
	            	            		// pd at once, so the screen shows the new text before the
	            	            		// server answers; an unknown fieldID leaves params empty,
	            	            		// so nothing is sent.
	            	            		switch (fieldID){
	            	            			case R.id.tv_nickname:
	            	            				params.put("nickname", text);
	            	            				pd.nickname = text;
	            	            				break;
	            	            				
	            	            			case R.id.tv_about_me:
	            	            				params.put("bio", text);
	            	            				pd.bio = text;
	            	            				break;
	            	            				
	            	            			case R.id.tv_reasons:
	            	            				params.put("reasons", text);
	            	            				pd.reasons = text;
	            	            				break;
	            	            				
	            	            			case R.id.tv_interests:
	            	            				params.put("interests", text);
	            	            				pd.interests = text;
	            	            				break;
	            	            				
	            	            			case R.id.tv_inspirations:
	            	            				params.put("inspirations", text);
	            	            				pd.inspirations = text;
	            	            				break;
	            	            				
	            	            			case R.id.tv_favourite_quote:
	            	            				params.put("quote", text);
	            	            				pd.quote = text;
	            	            				break;
	            	            				
	            	            	}//end switch
	            		
	            			if(!params.isEmpty()){
	            				new ApiClient(getActivity()).syncProfile(params, owner.ls.getAccesToken(), new AjaxCallback<Empty>(){
			            			@Override
			            			public void callback(String url, Empty obj, AjaxStatus status) {
			            				// A failed request shows a network error and an error carried
			            				// in the response body shows its message, through the
			            				// application context so it works after the dialog is gone.
			            				if(obj == null || (obj != null && obj.hasError())){
			            					Toast.makeText(MyApplication.getInstance(), obj != null ? obj.getMeta().getErrorMessage() : MyApplication.getInstance().getString(R.string.ign_network_failue), Toast.LENGTH_SHORT).show();
			            				}
			            			};
		            			});
	            			}
	            			//TODO: check fail
	            			owner.ensureUi();
	            			
	            		}//end if
	            	}//end click
	            })
	            .setNegativeButton(android.R.string.cancel, null);  //Create the AlertDialog object and return it
	            return builder.create();
	        }
	        
	        
	        /**
	         * The keys must match those read back in onCreateDialog.
	         */
	        @Override
	        public void onSaveInstanceState(Bundle outState) {
	        	super.onSaveInstanceState(outState);
	        	outState.putString("title", title);
	        	outState.putString("currentText", currentText);
	        	outState.putInt("fieldID", fieldID);
	        }

	        /**
	         * Replaces any existing filters with a single length filter, and also makes the field
	         * single-line for the nickname.
	         */
	        private void setEditTextFilters() {
	        	int maxLength = TEXT_MAX_LENGHT;
	        	if(fieldID == R.id.tv_nickname){
	        		editText.setSingleLine();
	        		maxLength = NICKANME_MAX_LENGHT;
	        	}
	        	InputFilter[] FilterArray = new InputFilter[1];
	        	FilterArray[0] = new InputFilter.LengthFilter(maxLength);
	        	editText.setFilters(FilterArray);
			}


			public void setFieldID(int fieldID) {
				this.fieldID = fieldID;
			}
			public int getFieldID() {
				return fieldID;
			}

			public void setTitle(String title) {
				this.title = title;
			}

			public void setCurrentText(String currentText) {
				this.currentText = currentText;
			}

}//end EditTextFragment class


	    // Opens the avatar preview, passing the current pd.avatar wrapped in a Photo under the
	    // extra key dp:imageObj, the key the preview screen has to read.
	    private void launchAvatarPreview(){
	    	Intent i = new Intent(getActivity(), PhotoPreviewActivity.class);
	    	i.putExtra("dp:imageObj", new Photo(pd.avatar, true));
	    	startActivity(i);
	    }

	}
