/*
 * Models a status/error response carrying a tree for table-like screens. Each GenericItemHead
 * group has up to two header rows and a list of positions. A position holds rows and indented
 * sub-positions, and each row holds cells. Every nested type is an inner, non-static class, so
 * instances must be created from a Generic, as in generic.new GenericItemRow(), and serializing
 * one also serializes its enclosing Generic. The *Sorted getters return copies ordered by
 * ascending sort and leave the stored lists in insertion order. Position ids come from a static
 * counter shared by every Generic.
 */
package com.quabero.vector.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

public class Generic implements Serializable {
	private static final long serialVersionUID = -6492028577641572915L;

	private int status;
	private String errorMessage;
	/**
	 * Starts empty, and the getter hands out this same list for callers to fill.
	 */
	private ArrayList<GenericItemHead> positionType = new ArrayList<GenericItemHead>();
	/**
	 * Counter to set the position identifier {@link GenericItemPosition#id}.
	 * <p>
	 * The value is incremented every time a new position is created.
	 */
	private static int countPositions = 0;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public ArrayList<GenericItemHead> getPositionType() {
		return positionType;
	}

	public void setPositionType(ArrayList<GenericItemHead> positionType) {
		this.positionType = positionType;
	}

	@Override
	public String toString() {
		return status + " " + errorMessage;
	}

	/**
	 * One labelled group with a type, a sort value, an optional header and sub-header row, and its
	 * positions.
	 */
	public class GenericItemHead implements Serializable {
		private static final long serialVersionUID = 1363383030907240660L;

		private String label;
		private String type;
		private int sort;
		private GenericItemRowHeader header;
		private GenericItemRowHeader headerSub;
		private ArrayList<GenericItemPosition> positions = new ArrayList<GenericItemPosition>();

		public String getLabel() {
			return label;
		}
		public void setLabel(String label) {
			this.label = label;
		}
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
		public int getSort() {
			return sort;
		}

		public void setSort(int sort) {
			this.sort = sort;
		}

		public ArrayList<GenericItemPosition> getPositions() {
			return positions;
		}

		/**
		 * Sorts a copy, so positions itself keeps insertion order. Collections.sort is stable, so
		 * sorts 3,1,3 become 1,3,3 with the two 3s in their original order.
		 */
		public ArrayList<GenericItemPosition> getPositionsSorted() {
			ArrayList<GenericItemPosition> sortedList = new ArrayList<GenericItemPosition>(positions);
			Collections.sort (sortedList, new Comparator<GenericItemPosition>() {
			    @Override
				public int compare(GenericItemPosition o1, GenericItemPosition o2) {
			        // Comparing with == and < instead of subtracting cannot overflow for extreme
			        // sort values.
			        return (o1.sort == o2.sort ? 0 : (o1.sort < o2.sort ? -1 : 1));
			    }
			});

			return sortedList;
		}

		public void setPositions(ArrayList<GenericItemPosition> positions) {
			this.positions = positions;
		}

		public GenericItemRowHeader getHeader() {
			return header;
		}

		public void setHeader(GenericItemRowHeader header) {
			this.header = header;
		}

		public GenericItemRowHeader getHeaderSub() {
			return headerSub;
		}

		public void setHeaderSub(GenericItemRowHeader headerSub) {
			this.headerSub = headerSub;
		}

		@Override
		public String toString() {
			// Shows the label and the number of positions, e.g. "Tires (3)".
			return label + " (" + positions.size() + ")";
		}
	}

	/**
	 * One entry of a group, with up to five keys, intervention and service-lead texts, an action
	 * type, display values, its rows and its sub-positions.
	 */
	public class GenericItemPosition implements Serializable {
		private static final long serialVersionUID = 6560105558591875411L;

		/**
		 * Values defined for actionType. Nothing in this class checks actionType against them.
		 */
		public static final String TAG_ACTION_TYPE_POTENTIAL = "P";
		public static final String TAG_ACTION_TYPE_INTERVENTION = "I";

		/**
		 * This initializer runs before the constructor body increments countPositions, so
		 * positions get ids 0, 1, 2 and so on in creation order across all Generic instances,
		 * unless setId overrides them. The static counter is not saved when objects are
		 * serialized, but id is.
		 */
		private int id = countPositions;
		private String key1;
		private String key2;
		private String key3;
		private String key4;
		private String key5;
		private String interventionText;
		private String serviceLeadText;
		private String actionType;
		private String type;
		private int sort;
		private int expand;
		private String bgColor;
		private ArrayList<GenericItemRow> rows;
		private ArrayList<GenericItemPositionSub> subPositions;

		public GenericItemPosition() {
			// Incrementing after the id initializer has read the counter means the first position
			// gets 0, not 1.
			countPositions++;
			// Both lists start empty here because this is the only constructor.
			rows = new ArrayList<GenericItemRow>();
			subPositions = new ArrayList<GenericItemPositionSub>();
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getKey1() {
			return key1;
		}

		public void setKey1(String key1) {
			this.key1 = key1;
		}

		public String getKey2() {
			return key2;
		}

		public void setKey2(String key2) {
			this.key2 = key2;
		}

		public String getKey3() {
			return key3;
		}

		public void setKey3(String key3) {
			this.key3 = key3;
		}

		public String getKey4() {
			return key4;
		}

		public void setKey4(String key4) {
			this.key4 = key4;
		}

		public String getKey5() {
			return key5;
		}

		public void setKey5(String key5) {
			this.key5 = key5;
		}

		public String getInterventionText() {
			return interventionText;
		}

		public void setInterventionText(String interventionText) {
			this.interventionText = interventionText;
		}

		public String getServiceLeadText() {
			return serviceLeadText;
		}

		public void setServiceLeadText(String serviceLeadText) {
			this.serviceLeadText = serviceLeadText;
		}

		public String getActionType() {
			return actionType;
		}

		public void setActionType(String actionType) {
			this.actionType = actionType;
		}

		public int getSort() {
			return sort;
		}

		public void setSort(int sort) {
			this.sort = sort;
		}

		public int getExpand() {
			return expand;
		}

		public void setExpand(int expand) {
			this.expand = expand;
		}

		public String getBgColor() {
			return bgColor;
		}

		public void setBgColor(String bgColor) {
			this.bgColor = bgColor;
		}

		public ArrayList<GenericItemRow> getRows() {
			return rows;
		}

		/**
		 * Same stable, copy-based ascending sort as getPositionsSorted, applied to rows.
		 */
		public ArrayList<GenericItemRow> getRowsSorted() {
			ArrayList<GenericItemRow> sortedList = new ArrayList<GenericItemRow>(rows);
			Collections.sort (sortedList, new Comparator<GenericItemRow>() {
			    @Override
				public int compare(GenericItemRow o1, GenericItemRow o2) {
			        return (o1.sort == o2.sort ? 0 : (o1.sort < o2.sort ? -1 : 1));
			    }
			});

			return sortedList;
		}

		public void setRows(ArrayList<GenericItemRow> rows) {
			this.rows = rows;
		}

		public ArrayList<GenericItemPositionSub> getSubPositions() {
			return subPositions;
		}

		/**
		 * Same stable, copy-based ascending sort, applied to sub-positions.
		 */
		public ArrayList<GenericItemPositionSub> getSubPositionsSorted() {
			ArrayList<GenericItemPositionSub> sortedList = new ArrayList<GenericItemPositionSub>(subPositions);
			Collections.sort (sortedList, new Comparator<GenericItemPositionSub>() {
			    @Override
				public int compare(GenericItemPositionSub o1, GenericItemPositionSub o2) {
			        return (o1.sort == o2.sort ? 0 : (o1.sort < o2.sort ? -1 : 1));
			    }
			});

			return sortedList;
		}

		public void setSubPositions(ArrayList<GenericItemPositionSub> subPositions) {
			this.subPositions = subPositions;
		}

		/**
		 * Writes only the non-null keys key1 to key5, actionType and type. The texts, sort,
		 * expand, bgColor, rows and sub-positions are never sent. For example, key1 "A" and type
		 * "T" alone give {"key1":"A","type":"T"}.
		 */
		public JSONObject getJson() {
			JSONObject json = new JSONObject();

			try {
				if (key1 != null)    json.put("key1", key1);
				if (key2 != null)    json.put("key2", key2);
				if (key3 != null)    json.put("key3", key3);
				if (key4 != null)    json.put("key4", key4);
				if (key5 != null)    json.put("key5", key5);
				if (actionType != null) json.put("actionType", actionType);

				if (type != null) json.put("type", type);
			} catch (Exception e) {
				// Any exception is printed and the object built so far is returned.
				e.printStackTrace();
			}

			return json;
		}

		@Override
		public String toString() {
			// Rows and sub-positions print through their own toString, so the text nests down to
			// cell level. id and type are not included.
			return "GenericItemPosition [key1=" + key1 + ", key2=" + key2 + ", key3=" + key3 + ", key4=" + key4 + ", key5=" + key5 + ", interventionText=" + interventionText + ", serviceLeadText=" + serviceLeadText + ", actionType=" + actionType + ", sort=" + sort + ", expand=" + expand + ", bgColor=" + bgColor + ", rows=" + rows + ", subPositions=" + subPositions + "]";
		}
	}

	/**
	 * An indented block inside a position, with its own sort, background colour, indent and rows.
	 */
	public class GenericItemPositionSub implements Serializable {
		private static final long serialVersionUID = -2016012629158821591L;

		private int sort;
		private String bgColor;
		private int indent;
		private ArrayList<GenericItemRow> rows;

		/**
		 * The no-arg form starts with an empty row list.
		 */
		public GenericItemPositionSub() {
			rows = new ArrayList<GenericItemRow>();
		}

		public GenericItemPositionSub(int sort, String bgColor, int indent, ArrayList<GenericItemRow> rows) {
			super();
			this.sort = sort;
			this.bgColor = bgColor;
			this.indent = indent;
			// The four-argument form stores the given list itself, which may be null.
			this.rows = rows;
		}

		public int getSort() {
			return sort;
		}

		public void setSort(int sort) {
			this.sort = sort;
		}

		public String getBgColor() {
			return bgColor;
		}

		public void setBgColor(String bgColor) {
			this.bgColor = bgColor;
		}

		public int getIndent() {
			return indent;
		}

		public void setIndent(int indent) {
			this.indent = indent;
		}

		public ArrayList<GenericItemRow> getRows() {
			return rows;
		}

		/**
		 * Same stable, copy-based ascending sort, applied to this sub-position's rows.
		 */
		public ArrayList<GenericItemRow> getRowsSorted() {
			ArrayList<GenericItemRow> sortedList = new ArrayList<GenericItemRow>(rows);
			Collections.sort (sortedList, new Comparator<GenericItemRow>() {
			    @Override
				public int compare(GenericItemRow o1, GenericItemRow o2) {
			        return (o1.sort == o2.sort ? 0 : (o1.sort < o2.sort ? -1 : 1));
			    }
			});

			return sortedList;
		}

		public void setRows(ArrayList<GenericItemRow> rows) {
			this.rows = rows;
		}

		@Override
		public String toString() {
			return "GenericItemPositionSub [sort=" + sort + ", bgColor=" + bgColor + ", indent=" + indent + ", rows=" + rows + "]";
		}
	}

	/**
	 * One row with its sort value and its cells, stored as columns.
	 */
	public class GenericItemRow implements Serializable {
		private static final long serialVersionUID = 8755032049646297394L;

		private int sort;
		private ArrayList<GenericItemCell> columns;

		public GenericItemRow() {
			columns = new ArrayList<GenericItemCell>();
		}

		public GenericItemRow(int sort, ArrayList<GenericItemCell> columns) {
			this.sort = sort;
			// Stores the given list itself, which may be null, whereas the no-arg constructor
			// starts it empty.
			this.columns = columns;
		}

		public int getSort() {
			return sort;
		}

		public void setSort(int sort) {
			this.sort = sort;
		}

		public ArrayList<GenericItemCell> getColumns() {
			return columns;
		}

		public void setColumns(ArrayList<GenericItemCell> columns) {
			this.columns = columns;
		}

		@Override
		public String toString() {
			return "GenericItemRow [sort=" + sort + ", columns=" + columns + "]";
		}
	}

	/**
	 * A header row made of GenericItemCellHeader columns, used as a group's header or sub-header.
	 */
	public class GenericItemRowHeader implements Serializable {
		private static final long serialVersionUID = 6664578212578706771L;

		private ArrayList<GenericItemCellHeader> columns = new ArrayList<GenericItemCellHeader>();

		public ArrayList<GenericItemCellHeader> getColumns() {
			return columns;
		}

		public void setColumns(ArrayList<GenericItemCellHeader> columns) {
			this.columns = columns;
		}

		@Override
		public String toString() {
			return "GenericItemRowHeader [columns=" + columns + "]";
		}
	}

	/**
	 * One data cell with a value, a type, alignment, style, colour and a span count.
	 */
	public class GenericItemCell implements Serializable {
		private static final long serialVersionUID = 337329737026230685L;

		private String value;
		private String type;
		private String align;
		private String style;
		private String color;
		private int span;

		public GenericItemCell() {
		}

		public GenericItemCell(String value, String type, String align, String style, String color, int span) {
			super();
			this.value = value;
			this.type = type;
			this.align = align;
			this.style = style;
			this.color = color;
			this.span = span;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getAlign() {
			return align;
		}

		public void setAlign(String align) {
			this.align = align;
		}

		public String getStyle() {
			return style;
		}

		public void setStyle(String style) {
			this.style = style;
		}

		public String getColor() {
			return color;
		}

		public void setColor(String color) {
			this.color = color;
		}

		public int getSpan() {
			return span;
		}

		public void setSpan(int span) {
			this.span = span;
		}

		@Override
		public String toString() {
			return "GenericItemCell [value=" + value + ", type=" + type + ", align=" + align + ", style=" + style + ", color=" + color + ", span=" + span + "]";
		}
	}

	/**
	 * One header cell with text, alignment, style, colour and grow and width values.
	 */
	public class GenericItemCellHeader implements Serializable {
		private static final long serialVersionUID = 1L;

		private String value;
		private String align;
		private String style;
		private String color;
		private int grow;
		private int width;

		public GenericItemCellHeader() {
		}

		public GenericItemCellHeader(String value, String align,
				String style, String color, int grow, int width) {
			super();
			this.value = value;
			this.align = align;
			this.style = style;
			this.color = color;
			this.grow = grow;
			this.width = width;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public String getAlign() {
			return align;
		}

		public void setAlign(String align) {
			this.align = align;
		}

		public String getStyle() {
			return style;
		}

		public void setStyle(String style) {
			this.style = style;
		}

		public String getColor() {
			return color;
		}

		public void setColor(String color) {
			this.color = color;
		}

		public int getGrow() {
			return grow;
		}

		public void setGrow(int grow) {
			this.grow = grow;
		}

		public int getWidth() {
			return width;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		@Override
		public String toString() {
			return "GenericItemCellHeader [value=" + value + ", align=" + align
					+ ", style=" + style + ", color=" + color + ", grow=" + grow
					+ ", width=" + width + "]";
		}


	}
}
