/*
 * Feeds an expandable list with one group per ServiceProcessParent and exactly one child each. The
 * parent's index, not its list position, picks the group title from the service_groups string
 * array, the child layout and the activity initializer that fills it, so the activity may list any
 * subset of the steps. setServiceProcess must run before views are drawn, because group views read
 * the process state.
 */
package com.mivoria.mobile.service;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.cinix.mobile.record.R;

import java.util.ArrayList;

/**
 * The five steps of a service order, each group with one child that the activity fills.
 */
public class ServiceProcessAdapter extends BaseExpandableListAdapter {
	/**
	 * Indexed by step; steps 2 and 4 share the payment layout and are told apart by the flag
	 * passed to initServicePayment.
	 */
	private static final int[] LAYOUTS = { R.layout.audio_service_process_request,
			R.layout.audio_service_process_quote, R.layout.audio_service_process_payment,
			R.layout.audio_service_process_delivery, R.layout.audio_service_process_payment };
	// a group's step is done once the state is past this
	private static final int[] DONE = { 1, 3, 4, 5, 6 };

	private AudioServiceProcessActivity activity;
	private ArrayList<ServiceProcessParent> listParents;
	private ServiceProcess process;

	public ServiceProcessAdapter(AudioServiceProcessActivity activity, ArrayList<ServiceProcessParent> listParents) {
		this.activity = activity;
		this.listParents = listParents;
	}

	public void setServiceProcess(ServiceProcess process) {
		this.process = process;
	}

	public int getGroupCount() {
		return listParents.size();
	}

	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	public Object getGroup(int groupPosition) {
		return listParents.get(groupPosition);
	}

	public Object getChild(int groupPosition, int childPosition) {
		// Every child is the same process object.
		return process;
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.audio_service_process_group, parent, false);
		}
		// The tick is added when the state is past DONE for the step: at state 4 steps 0 and 1 are
		// ticked but the advance payment is not, and a denied, negative state ticks none.
		int index = listParents.get(groupPosition).getIndex();
		String title = activity.getResources().getStringArray(R.array.service_groups)[index];
		((TextView) convertView).setText(process.getState() > DONE[index] ? title + " \u2713" : title);
		return convertView;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		// a fresh view each time: the activity sets listeners and visibilities for the state only
		int index = listParents.get(groupPosition).getIndex();
		View view = activity.getLayoutInflater().inflate(LAYOUTS[index], parent, false);
		switch (index) {
		case 0:
			activity.initServiceRequest(view);
			break;
		case 1:
			activity.initServiceQuote(view);
			break;
		case 2:
			activity.initServicePayment(view, true);
			break;
		case 3:
			activity.initServiceDelivery(view);
			break;
		// Index 4 and any other value fill the final payment.
		default:
			activity.initServicePayment(view, false);
			break;
		}
		return view;
	}
}
