/*
 * Renders string cells placed at (row, column) positions as a plain-text grid, with "+---+" split
 * lines and cells that start with "|". Cells go into one map keyed by Index, while a second map
 * keeps the widest content seen for each column. getTableAsString sorts the cells by row and then
 * by column, and pads each one to its column width plus the requested padding. The ListMultimap
 * constructor feeds addString, numbering each row's values from column 0 in list order.
 */
package com.e2e.pulsenet.service.dlink.util;

import com.google.common.base.Strings;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.ObjectUtils;

public class TableStylePrinter {
	/**
	 * Cell text keyed by position; adding at a position already used replaces the earlier text.
	 */
	private Map<Index, String> contentIndexedByIndex;
	/**
	 * Widest content length seen for each column; it only ever grows, so replacing a cell with
	 * shorter text keeps the old width.
	 */
	private Map<Integer, Integer> maxColumnSizeIndexByColumnNum;
	
	
	private TableStylePrinter()
	{
		contentIndexedByIndex = new HashMap<Index, String>();
		maxColumnSizeIndexByColumnNum = new HashMap<Integer, Integer>();
	}
	
	public TableStylePrinter(ListMultimap<Integer,String> table)
	{
		// Runs the private constructor first so both maps exist before addString is called.
		this();
		
		for(Integer rowNum : table.keySet())
		{
			List<String> contents = table.get(rowNum);
			int columnCursor = 0;
			for(String content : contents)
			{
				addString(rowNum, columnCursor++, content);
			}
		}
	}
	
	public void addString(int row, int column, String content)
	{
		Index index = new Index(row, column);
		
		contentIndexedByIndex.put(index, content);
		setMaxColumnSize(column, content);
	}
	
	private void setMaxColumnSize(int column, String content)
	{
		// Content must be non-null here because its length is read.
		int size = content.length();
		// A column not seen before counts as width 0, so its first cell sets the width.
		Integer currentSize = ObjectUtils.defaultIfNull(maxColumnSizeIndexByColumnNum.get(column), 0);
		maxColumnSizeIndexByColumnNum.put(column, (size > currentSize) ? size : currentSize);
	}
	
	public String getTableAsString(int padding)
	{
		StringBuilder tableBuilder = new StringBuilder();
		
		//Create split table line
		StringBuilder splitLineBuilder = new StringBuilder();
		// Columns are emitted in ascending order; e.g. widths {0:3, 1:5} with padding 1 give
		// "+----+------+".
		List<Integer> sortedColumnSequence = Lists.newLinkedList(maxColumnSizeIndexByColumnNum.keySet());
		Collections.sort(sortedColumnSequence);
		for(Integer key : sortedColumnSequence)
		{
			int columnLength = maxColumnSizeIndexByColumnNum.get(key);
			
			splitLineBuilder.append("+");
			// padEnd keeps the leading "-", so each segment is at least one character long even
			// when width plus padding is 0.
			splitLineBuilder.append(Strings.padEnd("-", columnLength + padding, '-'));
		}
		splitLineBuilder.append("+");

		tableBuilder.append(splitLineBuilder.toString());
		tableBuilder.append("\n");
		// Row number of the previous cell; null before the first one.
		Integer rowCursor = null;
		for(Entry<Index, String> contentEntry : getSortedContentEntry(contentIndexedByIndex))
		{
			Index index = contentEntry.getKey();
			int maxColumnSize = maxColumnSizeIndexByColumnNum.get(index.column);
			
			// A higher row number than the previous cell's closes the current row with "|" and
			// draws a split line first; gaps between row numbers make no difference.
			if(rowCursor != null && index.row > rowCursor)
			{
				tableBuilder.append("|");
				tableBuilder.append("\n");
				tableBuilder.append(splitLineBuilder.toString());
				tableBuilder.append("\n");
			}
			rowCursor = index.row;
			
			String content = contentEntry.getValue();
			// Example: "ab" in a column of width 3 with padding 1 becomes "|ab  ".
			tableBuilder.append("|"+Strings.padEnd(content, maxColumnSize + padding, ' '));
		}
		
		// Closes the last row and draws the bottom split line.
		tableBuilder.append("|");
		tableBuilder.append("\n");
		tableBuilder.append(splitLineBuilder.toString());
		tableBuilder.append("\n");
		
		return tableBuilder.toString();
	}
	
	public String toString()
	{
		return getTableAsString(1);
	}
	
	private List<Entry<Index, String>> getSortedContentEntry(Map<Index, String> strings)
	{
		LinkedList<Entry<Index, String>> mapEntries = Lists.newLinkedList(strings.entrySet()); 
		
		// The compound ordering puts the cells in reading order, row by row and then left to
		// right.
		Collections.sort(mapEntries, prepareOrdering());
		
		return mapEntries;
	}
	
	private Ordering<Entry<Index, String>> prepareOrdering()
	{	
		Comparator<Entry<Index, String>> rowFirst = new Comparator<Entry<Index, String>>() {

			@Override
			public int compare(Entry<Index, String> index1, Entry<Index, String> index2) {
				if(index1.getKey().row == index2.getKey().row)
				{
					return 0;
				}else if(index1.getKey().row > index2.getKey().row)
				{
					return 1;
				}else if(index1.getKey().row < index2.getKey().row)
				{
					return -1;
				}
				
				return 0;
			}
		};
		
		Comparator<Entry<Index, String>> columnFirst = new Comparator<Entry<Index, String>>() {

			@Override
			public int compare(Entry<Index, String> index1, Entry<Index, String> index2) {
				if(index1.getKey().column == index2.getKey().column)
				{
					return 0;
				}else if(index1.getKey().column > index2.getKey().column)
				{
					return 1;
				}else if(index1.getKey().column < index2.getKey().column)
				{
					return -1;
				}
				
				return 0;
			}
		};
		
		// compound falls back to columnFirst only when rowFirst returns 0, so cells in the same
		// row are ordered by column.
		return Ordering.compound(Lists.newArrayList(rowFirst, columnFirst));
	}
	
	/**
	 * Map key for a cell position; equals and hashCode both use row and column, so a new Index
	 * with the same numbers finds the same entry.
	 */
	private class Index
	{
		int row;
		int column;
		
		public Index(int r, int c)
		{
			row = r;
			column = c;
		}

		@Override
		public boolean equals(Object obj) {
			if(this == obj)
			{
				return true;
			}
			if(obj == null)
			{
				return false;
			}
			if(getClass() != obj.getClass())
			{
				return false;
			}
			
			Index other = (Index) obj;
			if(column != other.column)
			{
				return false;
			}
			if(row != other.row)
			{
				return false;
			}
			
			return true;
		}

		@Override
		public int hashCode() {
			// Example: row 2, column 3 gives 31*(31*1+3)+2 = 1056.
			final int prime = 31;
			int result = 1;
			result = prime * result + column;
			result = prime * result + row;
			return result;
		}
	}
}
