/*
 * Builds the join-now screen: the benefits list is filled from a string array when the view is
 * created, and the sign-up button gets its listener on the first resume. A tap runs one LoadTask
 * with four named requests. Only when all four results arrive does it open RegisterFreeGift with
 * them as extras; otherwise the host shows the generic error.
 */
package com.talrozo.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrozo.parsedobjects.FreeGift;
import com.talrozo.parsedobjects.Product;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class HomeJoinNowFragment extends Fragment {
	@SuppressWarnings("unused")
	private static final String TAG = HomeJoinNowFragment.class.getSimpleName();
	
	private ViewGroup mViewRoot;
	private LayoutInflater mLayoutInflater;
	private HomeScreenActivity mActivity;
	private boolean firstRun = true;
	
	public static Fragment newInstance() {
		HomeJoinNowFragment f = new HomeJoinNowFragment();		

		return f;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
				
		// The root is inflated without a parent. The cached host must be a HomeScreenActivity,
		// which supplies the data loader and the alert dialog.
		mViewRoot 		= (ViewGroup) inflater.inflate(R.layout.fragment_home_join_now, null);
		mLayoutInflater = getLayoutInflater(savedInstanceState);
		mActivity 		= (HomeScreenActivity) getActivity();
		
		LinearLayout layoutJoinNowBenefits = (LinearLayout) mViewRoot.findViewById(R.id.layoutJoinNowBenefits);
		String[] arrBenefits = getResources().getStringArray(R.array.array_join_now_benefits);
		
		LinearLayout layoutRow;
		String text;
		// One row is inflated per array entry and added at index i, so the rows keep the array's
		// order ahead of any views the layout already holds.
		for(int i=0;i<arrBenefits.length;i++){
			layoutRow = (LinearLayout) mLayoutInflater.inflate(R.layout.join_now_benefit_row, null);
			text = arrBenefits[i];
			((TextView)layoutRow.findViewById(R.id.textJoinNowBenefit)).setText(text);
			layoutJoinNowBenefits.addView(layoutRow, i);
		}
		
		return mViewRoot;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onResume() {
		super.onResume();
		// firstRun is never reset, so the listener is set once per fragment instance rather than
		// on every resume.
		if(firstRun){
			mViewRoot.findViewById(R.id.btnSignUpClub).setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					LoadTask loadTask = new LoadTask(mActivity.getDataLoader(),getString(R.string.dialog_loading));
					loadTask.setContext(mActivity);						
					// The four request names double as the keys the callback reads results from,
					// so a name changed here must be changed there too.
					loadTask.addRequest("getFreeGifts");
					loadTask.addRequest("getRecruiterProducts");
					loadTask.addRequest("getCountryList");
					loadTask.addRequest("getTitleList");
					loadTask.setCallback(new LoadTask.LoadCallback() {							
						@Override
						public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {
							// These unchecked casts depend on the loader storing each result under
							// its request name with these types; a result of another type throws
							// ClassCastException here.
							ArrayList<FreeGift> freeGifts = (ArrayList<FreeGift>) mapResults.get("getFreeGifts");
							ArrayList<Product> products = (ArrayList<Product>) mapResults.get("getRecruiterProducts");
							LinkedHashMap<String, String> countries = (LinkedHashMap<String, String>) mapResults.get("getCountryList");
							LinkedHashMap<String, String> titles = (LinkedHashMap<String, String>) mapResults.get("getTitleList");

							// A missing result sends the flow to the error dialog even when
							// success is true, so RegisterFreeGift is not started with a partial
							// set.
							if(success && freeGifts != null && products != null && countries != null && titles != null){
								Intent intent = new Intent(mActivity, RegisterFreeGift.class);
								Bundle extras = new Bundle();
								extras.putSerializable("freeGifts", freeGifts);
								extras.putSerializable("products", products);
								extras.putSerializable("countries", countries);
								extras.putSerializable("titles", titles);
								extras.putSerializable("type", LBApplication.TYPE_JOIN);
								intent.putExtras(extras);
								// FLAG_ACTIVITY_CLEAR_TOP brings an existing RegisterFreeGift in
								// the task back to the top by finishing the activities above it,
								// instead of stacking another copy.
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}else{
								mActivity.showAlertDialogOk(getString(R.string.generic_loading_error));
							}
						}
					});
					loadTask.execute();
				}
			});

			firstRun = false;
		}
	}
}
