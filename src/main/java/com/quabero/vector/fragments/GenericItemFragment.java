/*
 * Shows one position type of a Generic object, picked by index, as tables inside this fragment's
 * layout. It has a header row, a block of rows for each position, a collapsible block of
 * sub-positions, and buttons that add an intervention or a service lead to an OrderDetailFragment
 * found by tag. onCreate reads the Generic and the index from the arguments, and onCreateView
 * binds the views. loadData then builds everything in onActivityCreated, after both have run. The
 * back button calls popBack, which swaps the detail container back to a GenericListFragment
 * carrying the same Generic.
 */
package com.quabero.vector.fragments;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.quabero.vector.R;
import com.quabero.vector.object.Generic;
import com.quabero.vector.object.Intervention;
import com.quabero.vector.object.Potential;
import com.quabero.vector.object.ServiceLead;
import com.quabero.vector.util.CustomExceptionHandler;
import com.quabero.vector.util.DateTimeHelperNew;
import com.quabero.vector.util.TableViewFormat;

import java.util.ArrayList;
import java.util.Calendar;

public class GenericItemFragment extends Fragment implements View.OnClickListener {
	public static final String TAG="GenericListItemFragment";
	/**
	 * Argument key for the index into generic.getPositionType(); when the key is absent, position
	 * keeps its default of 0.
	 */
	public static final String TAG_PASSED_POSITION="passed_position";
	/**
	 * Argument key for the serialized Generic; popBack also uses it when it builds a new
	 * GenericListFragment.
	 */
	public static final String TAG_PASSED_DATA="passed_data";

	/**
	 * Set only from the arguments in onCreate. loadData dereferences it without a check, so the
	 * arguments must carry TAG_PASSED_DATA before onActivityCreated runs.
	 */
	private Generic generic;
	private int position;

	private TextView textViewLabel;
	private TableLayout tableLayoutHeader;
	private Button buttonBack;
	private LinearLayout linearLayoutRoot;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CustomExceptionHandler.activate();
		// The containsKey checks leave the field defaults in place for any key that was not
		// passed.
		if (getArguments() != null) {
			if (getArguments().containsKey(TAG_PASSED_POSITION)) {
				this.position=getArguments().getInt(TAG_PASSED_POSITION);
			}
			if (getArguments().containsKey(TAG_PASSED_DATA)) {
				this.generic=(Generic) getArguments().getSerializable(TAG_PASSED_DATA);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_generic_item, container, false);
		this.textViewLabel=(TextView) rootView.findViewById(R.id.textViewLabel);
		this.tableLayoutHeader=(TableLayout) rootView.findViewById(R.id.tableLayoutHeader);
		this.buttonBack=(Button) rootView.findViewById(R.id.buttonBack);
		// The fragment is its own listener; onClick tells the back button apart by comparing view
		// ids.
		this.buttonBack.setOnClickListener(this);
		this.linearLayoutRoot=(LinearLayout) rootView.findViewById(R.id.linearLayout);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs here, not in onCreateView, because the data from onCreate and the views from
		// onCreateView are both ready by now, and getActivity() is available to construct the
		// dynamic views.
		loadData();
	}

	@Override
	public void onClick(View view) {
		if (view.getId()==buttonBack.getId()) {
			popBack();
		}
	}

	/**
	 * Two measuring passes come first: the longest text per column for position rows
	 * (growPosition) and for sub-position rows (growSubPosition), each seeded with the header text
	 * lengths. Drawing follows: the header row, then for each sorted position a summary table with
	 * its action buttons, an optional collapsible sub-position table, and a divider. For example,
	 * header values "Qty","Description" seed [3,11], and a row with "12","Replace filter" raises
	 * it to [3,14].
	 */
	private void loadData() {
		//Position grow
		ArrayList<Integer> growPosition=new ArrayList<Integer>();
		// With no header, growPosition stays empty, and the size check below then keeps every row
		// from adding entries.
		if (generic.getPositionType().get(position).getHeader()!=null) {
			for (int i=0; i<generic.getPositionType().get(position).getHeader().getColumns().size(); i++) {
				growPosition.add(generic.getPositionType().get(position).getHeader().getColumns().get(i).getValue().length());
			}
		}
		for (Generic.GenericItemPosition genericItemPosition : generic.getPositionType().get(position).getPositionsSorted()) {
			if (genericItemPosition.getRowsSorted().size() > 0) {
				for (int r = 0; r < genericItemPosition.getRowsSorted().size(); r++) {
					for (int c = 0; c < genericItemPosition.getRowsSorted().get(r).getColumns().size(); c++) {
						// Only columns that the header defines are tracked; a row with more
						// columns than the header leaves the extra ones unmeasured.
						if (growPosition.size() > c &&
								growPosition.get(c) < genericItemPosition.getRowsSorted().get(r).getColumns().get(c).getValue().length()) {
							growPosition.set(c, genericItemPosition.getRowsSorted().get(r).getColumns().get(c).getValue().length());
						}
					}
				}
			}
		}

		//SubPosition grow
		ArrayList<Integer> growSubPosition=new ArrayList<Integer>();
		// Same measurement for sub-position rows, seeded from the sub header; getColumns() is also
		// checked for null here.
		if (generic.getPositionType().get(position).getHeaderSub()!=null && generic.getPositionType().get(position).getHeaderSub().getColumns()!=null) {
			for (int i=0; i<generic.getPositionType().get(position).getHeaderSub().getColumns().size(); i++) {
				growSubPosition.add(generic.getPositionType().get(position).getHeaderSub().getColumns().get(i).getValue().length());
			}
		}
		for (Generic.GenericItemPosition genericItemPosition : generic.getPositionType().get(position).getPositionsSorted()) {
			if (genericItemPosition.getSubPositionsSorted().size() > 0) {
				for (Generic.GenericItemPositionSub itemPositionSub : genericItemPosition.getSubPositionsSorted()) {
					for (int i=0; i<itemPositionSub.getRowsSorted().size(); i++) {
						for (int j=0; j<itemPositionSub.getRowsSorted().get(i).getColumns().size(); j++) {
							if (growSubPosition.size()>j &&
									growSubPosition.get(j)<itemPositionSub.getRowsSorted().get(i).getColumns().get(j).getValue().length()) {
								growSubPosition.set(j, itemPositionSub.getRowsSorted().get(i).getColumns().get(j).getValue().length());
							}
						}
					}
				}
			}
		}
		
		// May be null when no fragment has that tag; both action buttons then do nothing on click,
		// and the "already in order" checks are skipped.
		final OrderDetailFragment fragment=(OrderDetailFragment) getFragmentManager().findFragmentByTag("OrderDetailFragment");
		
		// Pixel value of the small dimension, reused for padding and for divider heights
		// throughout the layout.
		int padding=getResources().getDimensionPixelOffset(R.dimen.small);
		LinearLayout.LayoutParams lpRow=new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		// Zero width with weight 1, so cells share the row width by weight unless
		// TableViewFormat.width or grow changes them.
		LinearLayout.LayoutParams lpCellGrow=new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1);

		this.textViewLabel.setText(this.generic.getPositionType().get(position).getLabel());

		final Generic.GenericItemRowHeader itemRowHeader=this.generic.getPositionType().get(position).getHeader();
		if (itemRowHeader!=null) {
			TableRow tableRow=new TableRow(getActivity());
			tableRow.setLayoutParams(lpRow);
			for (int i=0; i<itemRowHeader.getColumns().size(); i++) {
				//Header cell
				TextView cell=new TextView(getActivity());
				cell.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
				cell.setLayoutParams(lpCellGrow);
				cell=TableViewFormat.value(cell, null, itemRowHeader.getColumns().get(i).getValue());
				cell=TableViewFormat.align(cell, itemRowHeader.getColumns().get(i).getAlign());
				cell=TableViewFormat.style(cell, itemRowHeader.getColumns().get(i).getStyle());
				cell=TableViewFormat.color(cell, itemRowHeader.getColumns().get(i).getColor());

				//Column width
				cell=TableViewFormat.width(cell, itemRowHeader.getColumns().get(i).getWidth());

				//Column grow
				double growFactor=(100-growPosition.get(i)) / 100.0;
				// growFactor scales the header width down by the longest text in that column.
				// Example: a longest text of 14 gives (100-14)/100 = 0.86, and a width of 30 gives
				// growSize 25.8, cast to 25. growPosition.get(i) is in range because growPosition
				// was seeded with one entry per header column.
				double growSize=itemRowHeader.getColumns().get(i).getWidth() * growFactor;
				cell=TableViewFormat.grow(cell, itemRowHeader.getColumns().get(i).getGrow(), (int) growSize);

				//Add to row
				tableRow.addView(cell);
			}
			
			//Add empty cell for fit in height
			TextView emptyCell=new TextView(getActivity());
			// Width is 175 divided by the screen density, so it is 175 px at density 1.0 and 87 px
			// at density 2.0 after the int cast.
			emptyCell.setLayoutParams(new TableRow.LayoutParams((int) (175 / getResources().getDisplayMetrics().density), TableRow.LayoutParams.WRAP_CONTENT));
			tableRow.addView(emptyCell);
			
			this.tableLayoutHeader.addView(tableRow);
		}

		// Each position builds three tables: tableLayout1 is the always-visible summary and holds
		// tableRow1; tableLayout3 carries the data rows inside tableRow1; tableLayout2 is the
		// collapsible sub-position block. They are declared final so the click listeners can reach
		// them.
		for (final Generic.GenericItemPosition genericItemPosition : this.generic.getPositionType().get(position).getPositionsSorted()) {
			final TableLayout tableLayout3=new TableLayout(getActivity());
			tableLayout3.setLayoutParams(lpCellGrow);
			
			final TableLayout tableLayout2=new TableLayout(getActivity());
			tableLayout2.setLayoutParams(lpRow);
			tableLayout2.setPadding(padding, 0, padding, padding);
			// An expand value of 0 makes the sub-position block start hidden; any other value
			// leaves it visible.
			if (genericItemPosition.getExpand()==0) {
				tableLayout2.setVisibility(TableLayout.GONE);
			}

			TableLayout tableLayout1=new TableLayout(getActivity());
			tableLayout1.setLayoutParams(lpRow);
			tableLayout1.setPadding(padding, padding, padding, padding);

			//Background color
			if (genericItemPosition.getBgColor()!=null && !genericItemPosition.getBgColor().isEmpty()) {
				// Color.parseColor throws IllegalArgumentException for a string it cannot parse.
				// The summary and the sub block share one background colour.
				tableLayout1.setBackgroundColor(Color.parseColor(genericItemPosition.getBgColor()));
				tableLayout2.setBackgroundColor(Color.parseColor(genericItemPosition.getBgColor()));
			} else {
				tableLayout1.setBackgroundColor(getResources().getColor(R.color.blue100));
				tableLayout2.setBackgroundColor(getResources().getColor(R.color.blue100));
			}

			// tableRow1 takes tableLayout3 (only when rows exist) followed by the button cell, so
			// the buttons sit to the right of the data.
			TableRow tableRow1=new TableRow(getActivity());

			//Row data
			if (genericItemPosition.getRowsSorted().size() > 0) {
				for (int r = 0; r < genericItemPosition.getRowsSorted().size(); r++) {
					TableRow tableRow = new TableRow(getActivity());
					tableRow.setPadding(0, 0, padding, 0);

					for (int c = 0; c < genericItemPosition.getRowsSorted().get(r).getColumns().size(); c++) {
						TextView cell = new TextView(getActivity());
						cell.setLayoutParams(lpCellGrow);

						//Column width
						if (itemRowHeader!=null && itemRowHeader.getColumns().size()>c) {
							cell = TableViewFormat.width(cell, itemRowHeader.getColumns().get(c).getWidth());
							// Unlike the header, row cells pass the raw longest length to grow,
							// not a scaled width. c is valid here because growPosition has exactly
							// as many entries as the header has columns.
							cell = TableViewFormat.grow(cell, itemRowHeader.getColumns().get(c).getGrow(), growPosition.get(c));
						}

						//Span
						cell = TableViewFormat.span(cell, genericItemPosition.getRowsSorted().get(r).getColumns().get(c).getSpan());

						// Row cells pass the column type to value, while header cells pass null.
						cell = TableViewFormat.value(cell, genericItemPosition.getRowsSorted().get(r).getColumns().get(c).getType(), genericItemPosition.getRowsSorted().get(r).getColumns().get(c).getValue());
						cell = TableViewFormat.align(cell, genericItemPosition.getRowsSorted().get(r).getColumns().get(c).getAlign());
						cell = TableViewFormat.style(cell, genericItemPosition.getRowsSorted().get(r).getColumns().get(c).getStyle());
						cell = TableViewFormat.color(cell, genericItemPosition.getRowsSorted().get(r).getColumns().get(c).getColor());

						//Add to row
						tableRow.addView(cell);
					}

					//Add
					if (tableRow.getChildCount()>0) {
						tableLayout3.addView(tableRow);
					}
				}
				tableRow1.addView(tableLayout3);
			}
			
			LinearLayout linearLayoutCell=new LinearLayout(getActivity());

			//Expand
			final ImageButton buttonCollapse=new ImageButton(getActivity());
			buttonCollapse.setImageResource(android.R.drawable.ic_menu_more);

			linearLayoutCell.addView(buttonCollapse);
			buttonCollapse.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Toggles only the visibility of this position's sub block, which was captured
					// in the closure.
					tableLayout2.setVisibility(tableLayout2.getVisibility()==TableLayout.GONE ?
							TableLayout.VISIBLE :
							TableLayout.GONE);
				}
			});

			//Hide collapse button if no data
			boolean hasDataRows=false;
			// hasDataRows becomes true at the first sub-position row with at least one column, and
			// both loops stop there. It decides whether the toggle is shown and whether
			// tableLayout2 is attached below.
			for (Generic.GenericItemPositionSub itemPositionSub : genericItemPosition.getSubPositionsSorted()) {
				for (Generic.GenericItemRow itemRow : itemPositionSub.getRowsSorted()) {
					if (itemRow.getColumns().size()>0) {
						hasDataRows=true;
						break;
					}
				}
				if (hasDataRows) {
					break;
				}
			}
			if (!hasDataRows) {
				// INVISIBLE rather than GONE, so the button keeps its space and the add and
				// contact buttons stay in the same place on every position.
				buttonCollapse.setVisibility(View.INVISIBLE);
			}


			// Created before the add listener so that listener can reveal it; its image and
			// listener are set further down.
			final ImageButton buttonContact=new ImageButton(getActivity());

			//Add
			final ImageButton buttonAdd=new ImageButton(getActivity());
			buttonAdd.setImageResource(android.R.drawable.ic_menu_add);
			buttonAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Adding an intervention copies the position type's type onto the position,
					// wraps the position in a new Intervention marked as new, and passes -1 as the
					// index to onInterventionUpdate. It then marks the order changed and hides
					// this button.
					if (fragment!=null) {
						//Copy type from header
						genericItemPosition.setType(generic.getPositionType().get(position).getType());

						Intervention intervention=new Intervention();
						intervention.setFlagNew(true);
						intervention.setGenericItemPosition(genericItemPosition);

						//Auto add to order
						fragment.onInterventionUpdate(intervention, -1);
						fragment.setDataChanged(true);

						buttonAdd.setVisibility(View.INVISIBLE);

						//Show intervention contact button
						if (genericItemPosition.getActionType()!=null && !genericItemPosition.getActionType().isEmpty() && genericItemPosition.getActionType().contains("P")) {
							buttonContact.setVisibility(View.VISIBLE);
						}
					}
				}
			});
			//Only show add button if action type includes I
			if (genericItemPosition.getActionType()==null || genericItemPosition.getActionType().isEmpty() || !genericItemPosition.getActionType().contains("I")) {
				buttonAdd.setVisibility(View.INVISIBLE);
			}
			//Hide if order contains item
			if (fragment!=null && fragment.genericItemExistsInterventios(genericItemPosition)) {
				buttonAdd.setVisibility(View.INVISIBLE);
			}

			linearLayoutCell.addView(buttonAdd);

			buttonContact.setImageResource(android.R.drawable.ic_menu_my_calendar);
			buttonContact.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (fragment!=null) {
						//Copy type from header
						genericItemPosition.setType(generic.getPositionType().get(position).getType());

						//Create new potential item
						Potential potential=new Potential();
						// PotentialItem is an inner class, so it is created through the Potential
						// instance, with an id taken from the order fragment.
						Potential.PotentialItem potentialItem=potential.new PotentialItem(fragment.generatePotentialId());

						potentialItem.setNew(true);
						// The creation date is the device's current date and time when the button
						// is clicked.
						potentialItem.setCreationDate(DateTimeHelperNew.getDate(Calendar.getInstance()));
						potentialItem.setNumber(String.valueOf(fragment.generatePotentialNumber()));

						// The description is set only when service lead text is present; otherwise
						// the item's default stays.
						if (genericItemPosition.getServiceLeadText() != null && !genericItemPosition.getServiceLeadText().isEmpty()) {
							potentialItem.setDescription(genericItemPosition.getServiceLeadText());
						}

						ServiceLead serviceLead = new ServiceLead();
						serviceLead.setGenericItemPosition(genericItemPosition);
						serviceLead.setPotentialItem(potentialItem);

						// The potential item goes into the order before the service lead that
						// points to it.
						fragment.addPotentialItem(potentialItem);

						//Auto add to order
						fragment.onServiceLeadAdd(serviceLead);
						fragment.setDataChanged(true);

						buttonContact.setVisibility(View.INVISIBLE);

						//Show add intervention button
						if (genericItemPosition.getActionType()!=null && !genericItemPosition.getActionType().isEmpty() && genericItemPosition.getActionType().contains("I")) {
							buttonAdd.setVisibility(View.VISIBLE);
						}
					}
				}
			});
			//Only show contact button if action type includes P
			if (genericItemPosition.getActionType()==null || genericItemPosition.getActionType().isEmpty() || !genericItemPosition.getActionType().contains("P")) {
				// Mirrors the add button: the contact button needs a "P" in the action type and
				// disappears if the order already holds a service lead for this position.
				buttonContact.setVisibility(View.INVISIBLE);
			}
			//Hide if order contains item
			if (fragment!=null && fragment.genericItemExistsServiceLead(genericItemPosition)) {
				buttonContact.setVisibility(View.INVISIBLE);
			}

			linearLayoutCell.addView(buttonContact);

			tableRow1.addView(linearLayoutCell);
			tableLayout1.addView(tableRow1);

			linearLayoutRoot.addView(tableLayout1);

			//Position header sub
			Generic.GenericItemRowHeader header=this.generic.getPositionType().get(position).getHeaderSub();
			if (header!=null && header.getColumns()!=null) {
				TableRow tableRow3=new TableRow(getActivity());
				tableRow3.setPadding(padding, 0, padding, 0);
				for (int i=0; i<header.getColumns().size(); i++) {
					TextView cell=new TextView(getActivity());
					cell.setLayoutParams(lpCellGrow);
					cell=TableViewFormat.value(cell, null, header.getColumns().get(i).getValue());
					cell=TableViewFormat.align(cell, header.getColumns().get(i).getAlign());
					cell=TableViewFormat.style(cell, header.getColumns().get(i).getStyle());
					cell=TableViewFormat.color(cell, header.getColumns().get(i).getColor());

					//Column width
					cell=TableViewFormat.width(cell, header.getColumns().get(i).getWidth());
					// growSubPosition.get(i) is in range because it was seeded from these same sub
					// header columns.
					cell=TableViewFormat.grow(cell, header.getColumns().get(i).getGrow(), growSubPosition.get(i));

					//Add to row
					tableRow3.addView(cell);
				}
				tableLayout2.addView(tableRow3);
			}

			//Position sub
			if (genericItemPosition.getSubPositionsSorted().size()>0) {
				for (Generic.GenericItemPositionSub itemPositionSub : genericItemPosition.getSubPositionsSorted()) {
					//Divider
					View divider=new View(getActivity());
					// Divider height equals the small padding, which separates sub-positions
					// within the block.
					divider.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, padding));
					tableLayout2.addView(divider);

					for (int i=0; i<itemPositionSub.getRowsSorted().size(); i++) {
						TableRow tableRow=new TableRow(getActivity());

						//Padding
						if (i==0) {
							tableRow.setPadding(padding, padding, padding, padding);
						} else {
							tableRow.setPadding(padding, 0, padding, padding);
						}

						//Background color
						if (itemPositionSub.getBgColor()!=null && !itemPositionSub.getBgColor().isEmpty()) {
							// Each sub-position can have its own row colour; without one, rows
							// fall back to alpha_white.
							tableRow.setBackgroundColor(Color.parseColor(itemPositionSub.getBgColor()));
						} else {
							tableRow.setBackgroundColor(getResources().getColor(R.color.alpha_white));
						}

						for (int j=0; j<itemPositionSub.getRowsSorted().get(i).getColumns().size(); j++) {
							TextView cell=new TextView(getActivity());
							cell.setLayoutParams(lpCellGrow);

							//Column width
							if (header!=null && header.getColumns()!=null && header.getColumns().size()>j) {
								cell=TableViewFormat.width(cell, header.getColumns().get(j).getWidth());
								cell=TableViewFormat.grow(cell, header.getColumns().get(j).getGrow(), growSubPosition.get(j));
							}

							//Span
							cell=TableViewFormat.span(cell, itemPositionSub.getRowsSorted().get(i).getColumns().get(j).getSpan());

							cell=TableViewFormat.value(cell, itemPositionSub.getRowsSorted().get(i).getColumns().get(j).getType(), itemPositionSub.getRowsSorted().get(i).getColumns().get(j).getValue());

							//Indent
							if (j==0 && itemPositionSub.getIndent()>0) {
								cell=TableViewFormat.indent(cell, itemPositionSub.getIndent());
							}

							cell=TableViewFormat.align(cell, itemPositionSub.getRowsSorted().get(i).getColumns().get(j).getAlign());
							cell=TableViewFormat.style(cell, itemPositionSub.getRowsSorted().get(i).getColumns().get(j).getStyle());
							cell=TableViewFormat.color(cell, itemPositionSub.getRowsSorted().get(i).getColumns().get(j).getColor());

							//Add to row
							tableRow.addView(cell);
						}

						//Add
						if (itemPositionSub.getRowsSorted().get(i).getColumns().size()>0) {
							tableLayout2.addView(tableRow);
						}
					}
				}
				
				// The sub block is attached only when sub-positions exist and at least one has a
				// non-empty row. Otherwise it stays detached, and the toggle, which is then
				// invisible, would change nothing on screen.
				if (hasDataRows) {
					linearLayoutRoot.addView(tableLayout2);
				}
			}

			//Divider
			View divider=new View(getActivity());
			divider.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, padding));
			linearLayoutRoot.addView(divider);
		}
	}

	/**
	 * Reuses the GenericListFragment found by tag when there is one; otherwise it creates a new
	 * one holding this fragment's Generic. The tag given to replace is fragment.getTag(), which
	 * stays null for a new fragment that has not yet been added.
	 */
	public void popBack() {
		Fragment fragment=getActivity().getFragmentManager().findFragmentByTag("GenericListFragment");
		if (fragment==null) {
			fragment=new GenericListFragment();
			Bundle args=new Bundle();
			args.putSerializable(TAG_PASSED_DATA, this.generic);
			fragment.setArguments(args);
		}
		getActivity().getFragmentManager().beginTransaction().replace(R.id.detail_container, fragment, fragment.getTag()).commit();
	}
}
