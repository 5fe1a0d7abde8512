/*
 * Shows the stored orders as a two-line list, lets the user toggle two filters (planned and
 * workshop orders) and opens a detail screen for a tapped order. onCreate reads the orders from
 * SQLite into ordersAll and copies them into orders, which both the adapter and item clicks read.
 * filterData rebuilds orders from ordersAll using the isPlaned and isWork flags, and loadData must
 * run after it so the list shows the new contents. onResume clears action bar tabs and removes
 * leftover order-screen fragments by tag, and showDetailFragment needs a network connection before
 * it pushes OrderDetailFragment onto the back stack.
 */
package com.quabero.vector.fragments;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quabero.vector.MainActivity;
import com.quabero.vector.R;
import com.quabero.vector.object.Order;
import com.quabero.vector.util.CustomExceptionHandler;
import com.quabero.vector.util.DetectConnection;
import com.quabero.vector.util.SQLiteHelper;
import com.quabero.vector.util.SharedPref;

import java.util.ArrayList;

public class OrderListFragment extends ListFragment implements View.OnClickListener {
	public static final String TAG = "OrderListFragment";

	private SQLiteHelper sql;
	/**
	 * Visible subset of orders; list positions index into it, so it must be replaced together with
	 * the adapter.
	 */
	private ArrayList<Order> orders;
	private SharedPref sp;
	private Button backView;
	private View viewGreen, viewPurple;
	/**
	 * Full set read once in onCreate; filtering never changes it, so switching a filter back on
	 * brings hidden orders back.
	 */
	private ArrayList<Order> ordersAll;
	/**
	 * Both flags start true, so the first list is the unfiltered copy made in onCreate.
	 */
	private boolean isPlaned = true;
	private boolean isWork = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		CustomExceptionHandler.activate();
		
		sp = new SharedPref(getActivity());
		
		// Get Orders
		sql = SQLiteHelper.getInstance(getActivity());
		ordersAll = sql.getAllOrders();
		
		// A separate copy, so filterData can replace orders without touching ordersAll.
		orders = new ArrayList<>(ordersAll);
		
		getActivity().getActionBar().setTitle(
		          getString(R.string.app_name));
		
		// The subtitle is set only from interface version 1.3 on, and only when a non-empty user
		// name is stored.
		if (sp.getInterfaceVersion() >= MainActivity.VERSION_1_3) {
			if (sp.getUserNameName() != null && sp.getUserNameName().isEmpty() == false) {
				getActivity().getActionBar().setSubtitle(sp.getUserNameName());
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		CustomExceptionHandler.activate();
		
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_order_list,
				container, false);

		backView = (Button) rootView.findViewById(R.id.buttonBack);
		backView.setOnClickListener(this);
		
		// Set the filter
		viewGreen = rootView.findViewById(R.id.view1);
		viewGreen.setOnClickListener(this);
		viewPurple = rootView.findViewById(R.id.view2);
		viewPurple.setOnClickListener(this);
		
		// Binds the adapter to orders as the last filter left it.
		loadData();
		
		// Remove Order Detail Fragment (if exists)
		Fragment fragment = getFragmentManager().findFragmentById(R.id.detail_container);
		// Drops any fragment still in the detail container so the list does not show next to a
		// stale detail pane.
		if (fragment != null) {
			getFragmentManager().beginTransaction().remove(fragment).commit();
		}
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Remove Tabs (Actionbar - Navigationbar)
		getActivity().getActionBar().removeAllTabs();
		getActivity().getActionBar().setTitle(
		          getString(R.string.app_name));
		
		if (sp.getInterfaceVersion() >= MainActivity.VERSION_1_3) {
			if (sp.getUserNameName() != null && sp.getUserNameName().isEmpty() == false) {
				getActivity().getActionBar().setDisplayShowTitleEnabled(true);
				getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				getActivity().getActionBar().setSubtitle(sp.getUserNameName());
			}
		}
		
		// Lookups are by exact tag string, so a fragment added under any other tag stays in place;
		// each match is removed in its own transaction.
		FragmentManager fm = getFragmentManager();
		Fragment orderCusVehDataFragment = fm.findFragmentByTag("OrderCusVehDataFragment");
		Fragment orderIntervFragment = fm.findFragmentByTag("OrderIntervFragment");
		Fragment checklistFragment = fm.findFragmentByTag("checklist");
		Fragment checkListItemFragment = fm.findFragmentByTag("CheckListItemFragment");
		Fragment orderPhotoListFragment = fm.findFragmentByTag(OrderPhotoListFragment.TAG);
		Fragment potentialListFragment = fm.findFragmentByTag("PotentialListFragment");
		Fragment potentialItemFragment = fm.findFragmentByTag("PotentialtemFragment");
		Fragment genericListFragment = fm.findFragmentByTag("GenericListFragment");
		Fragment genericListItemFragment = fm.findFragmentByTag("GenericListItemFragment");
		Fragment signatureFragment = fm.findFragmentByTag("SignatureFragment");
		
		if (orderCusVehDataFragment != null) fm.beginTransaction().remove(orderCusVehDataFragment).commit();
		if (orderIntervFragment != null) fm.beginTransaction().remove(orderIntervFragment).commit();
		if (checklistFragment != null) fm.beginTransaction().remove(checklistFragment).commit();
		if (checkListItemFragment != null) fm.beginTransaction().remove(checkListItemFragment).commit();
		if (orderPhotoListFragment != null) fm.beginTransaction().remove(orderPhotoListFragment).commit();
		if (potentialListFragment != null) fm.beginTransaction().remove(potentialListFragment).commit();
		if (potentialItemFragment != null) fm.beginTransaction().remove(potentialItemFragment).commit();
		if (genericListFragment != null) fm.beginTransaction().remove(genericListFragment).commit();
		if (genericListItemFragment != null) fm.beginTransaction().remove(genericListItemFragment).commit();
		if (signatureFragment != null) fm.beginTransaction().remove(signatureFragment).commit();
	}

	@Override
	public void onClick(View v) {
		// The back button pops the activity's back stack rather than finishing anything itself.
		if (v.getId() == backView.getId()) {
			
			getActivity().getFragmentManager().popBackStack();
			
		} else if (v.getId() == viewGreen.getId()) {
			
			// Planned Order
			if (isPlaned) {
				// Turning the filter off shows the pale green shade and turning it on shows the
				// strong shade; e.g. the first tap sets isPlaned false, so only workshop orders
				// remain.
				isPlaned = false;
				viewGreen.setBackgroundColor(getResources().getColor(R.color.light_green100));
			} else {
				isPlaned = true;
				viewGreen.setBackgroundColor(getResources().getColor(R.color.light_green500));
			}
			// filter data
			filterData();
			// load data
			loadData();
			
		} else if (v.getId() == viewPurple.getId()) {
			
			// Workshop Order
			if (isWork) {
				isWork = false;
				viewPurple.setBackgroundColor(getResources().getColor(R.color.deep_purple100));
			} else {
				isWork = true;
				viewPurple.setBackgroundColor(getResources().getColor(R.color.deep_purple500));
			}
			// filter data
			filterData();
			
			// load data
			loadData();
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		// position matches orders because the adapter was built from the same list in loadData.
		final Order item = orders.get(position);
		
		// Orders whose type is "P" (any case) ask for confirmation first; only the positive button
		// opens the detail, and the negative button falls through the switch and does nothing.
		if (item.getOrderType().equalsIgnoreCase("P")) {
			// ask to convert
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
				    case DialogInterface.BUTTON_POSITIVE:
				        showDetailFragment(item);
				        break;
				    }
				}
			};
			new AlertDialog.Builder(getActivity()).setMessage(R.string.dialog_convert_appointment)
					.setPositiveButton(R.string.yes, dialogClickListener)
					.setNegativeButton(R.string.no, dialogClickListener).show();
			
		} else {
			showDetailFragment(item);
		}
	}
	
	/**
	 * Builds a new adapter from an array snapshot of orders, so later changes to orders need
	 * another call.
	 */
	private void loadData() {
		// Populate List view
		setListAdapter(new OrderSearchItemAdapter(getActivity(), orders.toArray(new Order[orders.size()])));
	}
	
	public class OrderSearchItemAdapter extends TwoLineArrayAdapter<Order> {    
	    public OrderSearchItemAdapter(Context context, Order[] orders) {
			super(context, orders);
	    }
	    
	    @Override
	    public String lineOneText(Order o) {
	        // Example: null name, id 42 and plate AB12 give " (42) AB12".
	        return trimToBlank(o.getCustomerName()) + " (" + o.getCustomerId() + ") " + trimToBlank(o.getNumberPlate());
	    }
	    
	    @Override
	    public String lineTwoText(Order o) {
	    	// Example: an order that is both planned and workshop with id 7 starts with "PA (7)  "
	    	// followed by the date; the two appends after the id leave a double space.
	    	StringBuilder builder = new StringBuilder();
	    	if (o.isPlannedOrder()) {
	    		builder.append("P");
	    	}
	    	if (o.isWorkshopOrder()) {
	    		builder.append("A");
	    	}
	    	builder.append(" (");
	    	builder.append(String.valueOf(o.getOrderId()));
	    	builder.append(") ");
	    	builder.append(" ");
	    	builder.append(o.getAppointmentDate());
	    	// The time and its space are added only when the time is non-null.
	    	if (o.getAppointmentTime() != null) {
	    		builder.append(" ");
	    		builder.append(o.getAppointmentTime());
	    	}
	    	// The advisor and its " - " separator appear only when the advisor is neither null nor
	    	// empty.
	    	if (!"".equals(trimToBlank(o.getServiceAdvisor()))) {
	    		builder.append(" - ");
	    		builder.append(trimToBlank(o.getServiceAdvisor()));
	    	}
	    	builder.append(" - ");	    	
	        builder.append(trimToBlank(o.getVehicleMakeDescription()));
	        builder.append(" ");	        
	        builder.append(trimToBlank(o.getVehicleType()));
	        return builder.toString();
	    }
	    
	    @Override
	    public Integer getColor(Order o) {
	    	// Planned wins over workshop, so an order that is both gets green; null makes getView
	    	// use white.
	    	Integer color = null;
	    	if (o.isPlannedOrder()) {
	    		color = Color.rgb(225, 240, 225);	    		
	    	} else if (o.isWorkshopOrder()) {
	    		color = Color.rgb(225, 225, 240);
	    	}
	        return color;
	    }
	}
	
	/**
	 * Only replaces null with an empty string; whitespace is kept as it is.
	 */
	private String trimToBlank(String string) {
		return string == null ? "" : string;
	}
	
	/**
	 * Show Detail Fragment
	 * @param order
	 */
	private void showDetailFragment(Order order) {
		// Check if is connected to Internet
		Boolean conn = DetectConnection.checkInternetConnection(getActivity());

		// Without a connection only a toast appears and nothing is pushed.
		if (conn == false) {
			Toast.makeText(getActivity(), R.string.error_no_internet, Toast.LENGTH_SHORT).show();
		} else {
			Bundle bundle = new Bundle();
			// The whole order is passed under the "passed_data" key, so Order has to be
			// Serializable.
			bundle.putSerializable("passed_data",
					order);

			// Execute new fragment
			Fragment orderDetailFragment = new OrderDetailFragment();
			orderDetailFragment.setArguments(bundle);				
			
			// Replacing the navigation container and adding to the back stack means Back returns
			// here, recreating the view and running onResume's cleanup.
			getActivity().getFragmentManager().
			beginTransaction().replace(R.id.navigation_container,
					orderDetailFragment, "OrderDetailFragment")
					.addToBackStack("OrderDetailFragment").commit();
		}
	}

	private void filterData() {
		// An order is added at most once because of the else-if. Example: with isPlaned false and
		// isWork true, a planned-only order is dropped, and an order that is both is kept through
		// the workshop check.
		orders = new ArrayList<>();
		
		for (int i = 0; i < ordersAll.size(); i++) {
			if (isPlaned && ordersAll.get(i).isPlannedOrder()) {
				orders.add(ordersAll.get(i));
			} else if (isWork && ordersAll.get(i).isWorkshopOrder()) {
				orders.add(ordersAll.get(i));
			}
		}
	}
	
	/**
	 * Generic two-line row adapter; subclasses supply both texts and an optional background color.
	 */
	public abstract class TwoLineArrayAdapter<T> extends ArrayAdapter<T> {
		 
	    private int mListItemLayoutResId;
	 
	    public TwoLineArrayAdapter(Context context, T[] objs) {
	        // The default platform layout provides the text1 and text2 views that getView looks
	        // up.
	        this(context, android.R.layout.two_line_list_item, objs);
	    }
	 
	    public TwoLineArrayAdapter(Context context, int listItemLayoutResourceId, T[] objs) {
	        super(context, listItemLayoutResourceId, objs);
	        mListItemLayoutResId = listItemLayoutResourceId;
	    }
	 
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // Inflate the list item view
	        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View listItemView = convertView;
	        // A recycled row is reused and a new one is inflated only when none is given; passing
	        // parent with attach false gives it proper layout params.
	        if (convertView == null) {
	            listItemView = inflater.inflate(
	                    mListItemLayoutResId,
	                    parent,
	                    false);
	        }
	 
	        // Set the text for the two text views
	        TextView lineOneView = (TextView) listItemView.findViewById(android.R.id.text1);
	        TextView lineTwoView = (TextView) listItemView.findViewById(android.R.id.text2);	 
	        
	        T t = getItem(position);
	        lineOneView.setText(lineOneText(t));
	        lineTwoView.setText(lineTwoText(t));
	        
	        // The background is always set, white when null, because a recycled row would
	        // otherwise keep the previous order's color.
	        Integer color = getColor(t);
	        
	        if (color != null) {
	            listItemView.setBackgroundColor(color);
	        } else {
	        	listItemView.setBackgroundColor(Color.WHITE);        	
	        }
	        
	        return listItemView;
	    }
	 
	    public abstract String lineOneText(T t);
	    public abstract String lineTwoText(T t);
	    public abstract Integer getColor(T t);
	}
}
