/*
 * Loads one level's data from app assets into three integer structures that callers read through
 * getters. The constructor opens three files in turn, reads each fully with readAll, and turns the
 * text into numbers. The d file becomes table through parseRows and toMatrix, while the p and c
 * files go through parseList and toArray. Empty input gives null rather than zero-length arrays.
 */
package com.sylelor.gemmover.data;

import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class LevelLoader
{
	/**
	 * True when the constructor caught any exception; it is set false only after all three files
	 * have been parsed.
	 */
	private boolean failed;
	
	/**
	 * Rows may differ in length, and every stored value is zero or negative because parseRows
	 * negates them.
	 */
	private int[][] table;
	private int[] gemTypes;
	private int[] counts;
	
	
	/**
	 * Reads three comma-separated asset files under version/level: d into table, p into gemTypes,
	 * c into counts. Any exception sets failed and leaves the fields not yet read as null.
	 */
	public LevelLoader(Resources resources, int version, int level)
	{
		InputStream is = null;
		
		// Files are read in the order d, p, c, so a bad p file still leaves table filled while
		// gemTypes and counts stay null.
		try
		{
			is = resources.getAssets().open(version+"/"+level+"/d");
			table = toMatrix(parseRows(new String(readAll(is))));
			is.close();
			
			is = resources.getAssets().open(version+"/"+level+"/p");
			gemTypes = toArray(parseList(new String(readAll(is))));
			is.close();
			
			is = resources.getAssets().open(version+"/"+level+"/c");
			counts = toArray(parseList(new String(readAll(is))));
			is.close();
			
			failed = false;
		}
		catch (Exception e)
		{
			failed = true;
			e.printStackTrace();
		}
		finally
		{
			// After a normal run this closes the c stream a second time; after an exception it
			// closes whichever stream was open when the exception was thrown.
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (Exception e) {} //ignore
			}
		}
	}
	
	private byte[] readAll(InputStream is) throws IOException
	{
		byte[] bytes = null;
        ByteArrayOutputStream os = null;

        if (is != null)
        {
	        byte[] block = new byte[1024];
	
	        try
	        {
	            os = new ByteArrayOutputStream();
	
	            while (true)
	            {
	                // read may return 0 without reaching the end, so only -1 ends the loop.
	                int count = is.read(block);
	
	                if (count == -1)
	                    break;
	
	                if (count > 0)
	                	os.write(block, 0, count);
	            }
	            
	            bytes = os.toByteArray();
	        }
	        finally
	        {
	        	if (os != null)
	        		os.close();
	        }
        }

        return bytes;			
	}
	
	
	// Each line is a comma-separated row; values are stored negated.
	private List parseRows(String value)
	{
		List rows = new ArrayList();
		StringTokenizer tokenizer = new StringTokenizer(value, "\n");
		
		while (tokenizer.hasMoreElements())
		{
			value = tokenizer.nextToken();
			
			if (value == null || value.length() <= 0)
				continue;
			
			List numbers = new ArrayList();
			StringTokenizer rowTokenizer = new StringTokenizer(value, ",");
			
			while (rowTokenizer.hasMoreElements())
			{
				String number = rowTokenizer.nextToken();
				
				if (number == null || number.length() <= 0)
					continue;
				
				// For the line "3,-5,0" this adds -3, -5 and 0.
				numbers.add(-Math.abs(Integer.parseInt(number)));
			}
			
			rows.add(numbers);
		}
		
		return rows;
	}
	
	
	private int[][] toMatrix(List list)
	{
		int[][] matrix = null;
		
		if (list == null || list.size() <= 0)
			return matrix;
		
		matrix = new int[list.size()][];
		
		for (int i=0; i<list.size(); i++)
		{
			List row = (List)list.get(i);
			
			// A line made only of commas gives an empty row, which leaves matrix[i] null.
			if (row == null || row.size() <= 0)
				continue;
			
			matrix[i] = new int[row.size()];
			
			for (int j=0; j<row.size(); j++)
				matrix[i][j] = (Integer)row.get(j);
		}
			
		return matrix;
	}
	
	
	private List parseList(String value)
	{
		List list = new ArrayList();
		StringTokenizer tokenizer = new StringTokenizer(value, ",");
		
		while (tokenizer.hasMoreElements())
		{
			String number = tokenizer.nextToken();
			
			if (number == null || number.length() <= 0)
				continue;
			
			// Signs are dropped, so "-2,4" gives 2 and 4.
			list.add(Math.abs(Integer.parseInt(number)));
		}
		
		return list;
	}
	
	
	private int[] toArray(List list)
	{
		int[] array = null;
		
		// An empty file returns null here, not an empty array.
		if (list == null || list.size() <= 0)
			return array;
		
		array = new int[list.size()];
		
		for (int i=0; i<list.size(); i++)
			array[i] = (Integer)list.get(i);
			
		return array;
	}


	public int[][] getTable()
	{
		return table;
	}


	public int[] getGemTypes()
	{
		return gemTypes;
	}


	public int[] getCounts()
	{
		return counts;
	}
}
