/*
 * Parses and rebuilds a text column that holds a list of strings in the form "count:[{a},{b}]",
 * where an element can itself be such a list. The text is parsed lazily on the first count or
 * element access. Before that, toString returns the original text; after it, toString rebuilds the
 * text from the list. Subclasses read and write elements by index.
 */
package com.dalnovik.common;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExtendedColumn
{
	/*
	 * Methods
	 */
	public ExtendedColumn(String extendedText)
	{
		this.content = extendedText;
		this.arrayList = null;
	}
	
	public int getCount()
	{
		if (this.arrayList == null)
			this.parse();
		
		return this.arrayList.size();
	}
	
	public String toString()
	{
		String extendedText = null;
		
		if (this.arrayList != null)
		{
			extendedText = this.getCount() + ":[";
			for (int i = 0; i < this.getCount(); i++)
			{
				if (i > 0)
					extendedText += ",";
				extendedText += "{" + this.arrayList.get(i) + "}";
			}
			extendedText += "]";
		}
		else
			extendedText = this.content;
		
		return extendedText;
	}
	
	/*
	 * Protected methods
	 */
	protected int getElementAsInt(int index)
	{
		return this.getElementAsInt(index, 0);
	}
	
	protected int getElementAsInt(int index, int defaultValue)
	{
		String content = null;
		int i = defaultValue;
		
		// An element that is missing, empty or not a number gives the default.
		content = this.getElement(index, String.valueOf(defaultValue));
		try
		{
			i = Integer.parseInt(content);
		}
		catch (Exception ex)
		{
			i = defaultValue;
		}
		
		return i;
	}
	
	protected String getElement(int index)
	{
		return this.getElement(index, null);
	}
	
	protected String getElement(int index, String defaultValue)
	{
		String content = defaultValue;
		
		if ((index >= 0) && (index < this.getCount()))
		{
			content = this.arrayList.get(index);
			if ((content == null) || content.equals(""))
				content = defaultValue;
		}
		
		return content;
	}
	
	protected void setElement(int index, int value)
	{
		this.setElement(index, String.valueOf(value));
	}
	
	protected void setElement(int index, String content)
	{
		// Writing past the end pads with empty strings. On a two-element list, setElement(3, "x")
		// adds "" at indexes 2 and 3 and then sets index 3 to "x".
		if (index >= this.getCount())
			for (int i = this.getCount(); i <= index; i++)
				this.arrayList.add(i, "");
		this.arrayList.set(index, content);
	}
	
	private void parse()
	{
		int i;
		int arrayIndex;
		int nested;
		
		this.arrayList = new ArrayList<String>();
		this.arrayList.clear();
		if (this.content != null)
		{
			// The leading count is only checked to be digits; the number of elements comes from
			// the braces.
			Pattern p = Pattern.compile("^[0-9]+:\\[(.*)\\]$");
			Matcher m = p.matcher(this.content);
			if (m.find())
			{
				String content = m.group(1);
				arrayIndex = 0;
				String element = "";
				nested = 0;
				// The loop starts at 1 to skip the first "{". A "}" at depth 0 closes an element,
				// and i += 2 skips the following ",{". For "2:[{a},{b}]" this yields "a" and "b".
				for (i = 1; i < content.length(); i++)
				{
					if ((content.charAt(i) == '}') && (nested == 0))
					{
						this.arrayList.add(arrayIndex, element);
						arrayIndex++;
						element = "";
						i += 2;
					}
					else if ((content.charAt(i) == '[') && (content.charAt(i - 1) == ':'))
					{
						nested++;
						element += content.charAt(i);
					}
					else if ((content.charAt(i) == ']') && (content.charAt(i - 1) == '}') && (nested > 0))
					{
						nested--;
						element += content.charAt(i);
					}
					else
						element += content.charAt(i);
				}
			}
		}
	}
	
	/*
	 * Attributes
	 */
	private String content;
	private ArrayList<String> arrayList;
}
