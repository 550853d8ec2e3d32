/*
 * An ArrayAdapter that lists provider names from a caller-supplied LinkedList of strings, showing
 * one TextView per row. Names are compared with String.equals. addList adds only names that are
 * not already present, delete removes every copy of a name, and both then notify the list.
 * addFirst inserts at the top without notifying.
 */
package com.norritec.app.portable.kasirtoko.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritec.app.portable.kasirtoko.R;

import java.util.LinkedList;

public class ProviderSelectAdapter extends ArrayAdapter<String> {
	private Context mContext;
	int layoutListViewItem;
	public LinkedList<String> providerList;

	public ProviderSelectAdapter(Context context, int viewLayout, LinkedList<String> list) {
		super(context, viewLayout, list);
		this.mContext = context;
		this.layoutListViewItem = viewLayout;
		this.providerList = list;
	}

	/**
	 * remove(Object) takes out the first equal string. Since no earlier entry matched, that is the
	 * one at index i. i-- then rechecks the slot that the following entry moved into.
	 */
	public void delete(String supplier){
		for (int i=0; i < providerList.size(); i++){
			String sNewSupplier = providerList.get(i);
			if(sNewSupplier.equals(supplier)){
				this.providerList.remove(sNewSupplier);
				i--;
			}
		}
		notifyDataSetChanged();
	}

	public boolean exists(String supplier){
		boolean sw = false;
		String _supplier;
		for (int i=0; i < providerList.size(); i++){
			_supplier = providerList.get(i);
			if(_supplier.equals(supplier)){
				sw = true;
				break;
			}
		}
		return sw;
	}

	/**
	 * A name repeated within l_provider is added only once, because exists also sees names added
	 * earlier in this loop. The notification fires whenever l_provider is non-empty.
	 */
	public void addList(LinkedList<String> l_provider){
		String sSupplier;
		for(int i=0; i < l_provider.size(); i++){
			sSupplier = l_provider.get(i);
			if(!exists(sSupplier)){
				providerList.add(sSupplier);
			}
		}

		int icount = l_provider.size();
		if(icount > 0){
			notifyDataSetChanged();
		}
	}

	/**
	 * Does not notify; call notifyDataSetChanged afterwards so the new first row is drawn.
	 */
	public void addFirst(String supplier){
		this.providerList.addFirst(supplier);
	}

	@Override
	public int getCount() {
		return providerList.size();
	}

	@Override
	public String getItem(int position) {
		return providerList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions and shift when names are inserted or removed before them.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		String sSupplier = providerList.get(position);

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View row = inflater.inflate(layoutListViewItem, parent, false);

        TextView txtName = (TextView) row.findViewById(R.id.txtName);

		txtName.setText(sSupplier);
		txtName.setSelected(true);

		return row;
	}
}
