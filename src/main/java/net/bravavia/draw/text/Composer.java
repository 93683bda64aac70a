package net.bravavia.draw.text;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.logging.Logger;

import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Text;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;
import org.jdom2.output.Format;
import org.jdom2.output.LineSeparator;
import org.jdom2.output.XMLOutputter;

/**
 * JDOM utility to manage text fragments.
 */

public class Composer
{
	private static SAXBuilder builder;

	private static final Logger logger = Logger.getLogger(Composer.class.getName());

	private Composer() {}

	/**
	 * Collect the flattened text between start and end.
	 */
	public static String copyText(List<Content> list, int start, int end)
	{
		String copytext = "";
		// This is an iterative depth-first walk. liststack holds the parent lists and indices
		// holds the position to resume at in each one. Positions count only the characters of Text
		// nodes in document order (CDATA is a Text in JDOM). end is exclusive, and start must not
		// exceed end.
		Stack<List<Content>> liststack = new Stack<List<Content>>();
		Stack<Integer> indices = new Stack<Integer>();

		int localoffset = 0;
		boolean finished = false;

		int i = 0;
		// An empty list fails here, at list.get(0).
		Content c = list.get(0);
		while (!finished)
		{
			if (i < list.size())
			{
				// test children of this element
				c = list.get(i);
				if (c instanceof Text)
				{
					// offset is the text lengths before it is modified,
					// and localoffset is the cumulative text length.
					int offset = localoffset;
					localoffset += ((Text)c).getText().length();
					// Example: texts "Hello" and "World" with start 3 and end 7. "Hello" (0 to 5)
					// gives "lo" by the second branch and "World" (5 to 10) gives "Wo" by the
					// third, so the result is "loWo".
					if (offset <= start && localoffset >= end)
						copytext += ((Text)c).getText().substring((int)(start - offset), (int)(end - offset));
					else if (offset <= start && localoffset < end && localoffset >= start)
						copytext += ((Text)c).getText().substring((int)(start - offset));
					else if (offset > start && localoffset >= end && offset < end)
						copytext += ((Text)c).getText().substring((int)0, (int)(end - offset));
					else if (offset > start && localoffset < end)
						copytext += ((Text)c).getText();
					i++;
				}
				else if (!(c instanceof Element))
					// comments and processing instructions hold no text
					i++;
			}
			else
			{
				// move back up to parent level
				if (!liststack.empty())
				{
					i = indices.pop().intValue();
					list = (List<Content>) liststack.pop();
					// c still holds the last child visited. Without the continue, an Element there
					// would be entered again by the step below.
					continue;
				}
				else
					// if already at highest level, quit
					finished = true;
			}
			if (c instanceof Element)
			{
				// save position of current level list and step into child 
				i++;
				// i already points past the element, so the walk resumes at its next sibling on
				// return.
				indices.push(i);
				liststack.push(list);
				list = ((Element)c).getContent();
				i = 0;
			}
		}

		return copytext;
	}

	/**
	 * Remove the text between start and end from the content list.
	 * 
	 * @param list
	 * @param start
	 * @param end
	 */
	public static void cutText(List<Content> list, int start, int end)
	{
		Stack<List<Content>> liststack = new Stack<List<Content>>();
		Stack<Integer> indices = new Stack<Integer>();

		int localoffset = 0;
		boolean finished = false;

		int i = 0;
		Content e = list.get(0);
		while (!finished)
		{
			if (i < list.size())
			{
				// test children of this element
				
				e = list.get(i);
				if (e instanceof Text)
				{
					// offset is the text lengths before it is modified,
					// and localoffset is the cumulative text length.
					int offset = localoffset;
					// Offsets stay in the coordinates from before any cut. localoffset sums the
					// original lengths and start and end are never shifted.
					localoffset += ((Text)e).getText().length();
					if (offset <= start && localoffset >= end)
					{
						// insert new middle string in place of selection
						List<Content> newlist = new ArrayList<Content>();
						newlist.add(new Text(((Text)e).getText().substring((int)0, (int)(start - offset))));
						newlist.add(new Text(((Text)e).getText().substring((int)(end - offset))));
						// replace current text node with new string
						list.remove(i);
						list.addAll(i, newlist);
						// The node is now two nodes, and this and the i++ below step past both
						// halves. Example: "Hello World" with start 2 and end 7 becomes "He" and
						// "orld".
						i++;
					}
					else if (offset <= start && localoffset < end && localoffset >= start)
						// remove the right tail end of the string
						list.set(i, new Text(((Text)e).getText().substring((int)0, (int)(start - offset))));
					else if (offset > start && localoffset >= end && offset < end)
						// remove the left tail end of the string
						list.set(i, new Text(((Text)e).getText().substring((int)(end - offset))));
					else if (offset > start && localoffset < end)
					{
						// remove entire text node
						list.remove(i);
						// This cancels the i++ below, so the node that slid into index i is
						// examined next.
						i--;
					}
					i++;
				}
				else if (!(e instanceof Element))
					// comments and processing instructions hold no text
					i++;
			}
			else
			{
				// move back up to parent level
				if (!liststack.empty())
				{
					i = indices.pop().intValue();
					list = (List<Content>) liststack.pop();
					continue;
				}
				else
					// if already at highest level, quit
					finished = true;
			}
			if (e instanceof Element)
			{
				// save position of current level list and step into child 
				i++;
				indices.push(i);
				liststack.push(list);
				list = ((Element)e).getContent();
				i = 0;
			}
		}
	}

	/**
	 * Insert clipboard text into the document selection, either midstream or
	 * into an empty element.
	 * 
	 * @param list
	 * @param pasted
	 * @param start
	 * @param end
	 */
	public static void insertText(List<Content> list, String pasted, int start, int end)
	{
		Stack<List<Content>> liststack = new Stack<List<Content>>();
		Stack<Integer> indices = new Stack<Integer>();
		int localoffset = 0;
		boolean finished = false;

		int i = 0;
		Content c = list.get(0);
		while (!finished)
		{
			if (i < list.size())
			{
				// test children of this element
				c = list.get(i);
				int offset = localoffset;
				if (c instanceof Element)
				{
					// if this is the right element, then insert the text inside
					if (localoffset == start && ((Element)c).getContent().isEmpty())
					{
						((Element)c).setText(pasted);
						localoffset += pasted.length();
					}
				}
				else if (c instanceof Text)
				{
					// offset is the text lengths before it is modified,
					// and localoffset is the cumulative text length.
					localoffset += ((Text)c).getText().length();
					if (offset <= start && localoffset >= end)
					{
						// insert new middle string in place of selection
						int n = 0;
						// The node becomes prefix, selected text, pasted text and suffix, so the
						// selection itself is kept ahead of the pasted text.
						List<Content> newlist = new ArrayList<Content>();
						newlist.add(new Text(((Text)c).getText().substring((int)0, (int)(start - offset))));
						Text text = new Text(((Text)c).getText().substring((int)(start - offset),
								(int)(end - offset)));
						newlist.add(text);
						n++;
						// if followed by an empty element, do not insert.
						if (i < list.size() - 1 && list.get(i+1) instanceof Element)
						{
							// When the selection is empty, the text ends exactly at it and an empty
							// element follows, pasting is left to the element branch, which fills
							// the empty element it reaches while localoffset equals start.
							if (!isEmptyElement((Element) list.get(i+1)) || localoffset > end || start < end)
							{
								newlist.add(new Text(pasted));
								// Adding the pasted length moves later nodes past start, so a
								// neighbouring text that also touches start does not take a second
								// copy.
								localoffset += pasted.length();
								n++;
							}							
						}
						else
						{
							newlist.add(new Text(pasted));
							localoffset += pasted.length();
							n++;
						}
						newlist.add(new Text(((Text)c).getText().substring((int)(end - offset))));
						// replace current text node with new string
						list.remove(i);
						list.addAll(i, newlist);
						// The list grew by n + 1 nodes. This and the i++ below move i past the
						// suffix, so the inserted pieces are never visited again. Example: "abcd"
						// with start = end = 2 and "XY" becomes "ab", "", "XY", "cd"; n = 2 and i
						// advances by 4.
						i += n + 1;
					}
				}
				i++;
			}
			else
			{
				// move back up to parent level
				if (!liststack.empty())
				{
					i = indices.pop().intValue();
					list = (List<Content>) liststack.pop();
					continue;
				}
				else
					// if already at highest level, quit
					finished = true;
			}
			// i was already advanced above, so the saved position is the next sibling.
			if (c instanceof Element)
			{
				// save position of current level list and step into child 
				indices.push(i);
				liststack.push(list);
				list = ((Element)c).getContent();
				i = 0;
			}
		}
	}

	/**
	 * @param list
	 * @param name
	 * @param start
	 * @param end
	 * @return the newly inserted element list.
	 */
	public static List<Content> insertElement(List<Content> list, String name, int start, int end)
	{
		// The input list is never modified. newlist collects a rebuilt copy made of new Text nodes
		// and cloned elements, and the top-level copy is returned. newstack keeps the parent's
		// copy and elstack the clone whose children are being rebuilt.
		List<Content> newlist = new ArrayList<Content>();
		Stack<List<Content>> liststack = new Stack<List<Content>>();
		Stack<List<Content>> newstack = new Stack<List<Content>>();
		Stack<Integer> indices = new Stack<Integer>();
		Stack<Element> elstack = new Stack<Element>();
		int localoffset = 0;
		boolean finished = false;

		int i = 0;
		Content c = list.get(0);
		while (!finished)
		{
			if (i < list.size())
			{
				// test children of this element
				c = list.get(i);
				int offset = localoffset;
				// A fresh wrapper is made per text node, so a range spanning several nodes yields
				// several elements with this name.
				Element el = new Element(name);
				if (c instanceof Text)
				{
					// offset is the text lengths before it is modified,
					// and localoffset is the cumulative text length.
					localoffset += ((Text)c).getText().length();
					// Example: a single "Hello World" with start 6, end 11 and name "b" gives
					// "Hello ", <b>World</b> and an empty text.
					if (offset <= start && localoffset >= end)
					{
						// insert new middle string in place of selection
						newlist.add(new Text(((Text)c).getText().substring((int)0, (int)(start - offset))));
						// if followed by an empty element, do not insert.
						if (i >= list.size() - 1 || ! (list.get(i+1) instanceof Element) ||
							  ! ((Element)list.get(i+1)).getContent().isEmpty() || localoffset > end
							  || start < end)
						{
							// This is skipped when the selection is empty and the text ends exactly
							// at it before an element with no content; the element branch then
							// takes the new element.
							Text text = new Text(((Text)c).getText().substring((int)(start - offset),
									(int)(end - offset)));
							el.addContent(text);
							newlist.add(el);							
						}
						newlist.add(new Text(((Text)c).getText().substring((int)(end - offset))));
					}
					else if (offset <= start && localoffset < end && localoffset >= start)
					{
						// cut-off second portion.
						newlist.add(new Text(((Text)c).getText().substring((int)0, (int)(start - offset))));
						Text text = new Text(((Text)c).getText().substring((int)(start - offset)));
						el.addContent(text);
						newlist.add(el);
					}
					else if (offset <= start && localoffset < end && localoffset < start)
					{
						String snippet = ((Text)c).getText();
						newlist.add(new Text(snippet));
					}
					else if (offset > start && localoffset >= end && offset >= end )
					{
						// text lies after the selection
						newlist.add(new Text(((Text)c).getText()));
					}
					else if (offset > start && localoffset >= end && offset < end)
					{
						// split around the selection
						Text text = new Text(((Text)c).getText().substring((int)0, (int)(end - offset)));
						el.addContent(text);
						newlist.add(el);
						newlist.add(new Text(((Text)c).getText().substring((int)(end - offset))));
					}
					else if (offset > start && localoffset < end && offset < end)
					{
						// wrap the whole string
						Text text = new Text(((Text)c).getText());
						el.addContent(text);
						newlist.add(el);
					}
					el.coalesceText(true);
					i++;
				}
				else if (c instanceof Element)
				{
					// The clone's children are replaced by the rebuilt ones when the walk returns
					// from this element.
					Element e = ((Element) c).clone();
					// if this is the right element, then insert the new element inside
					if (localoffset == start && ((Element)c).getContent().isEmpty())
					{
						e.setContent(el);
						e.coalesceText(true);
					}
					newlist.add(e);
					elstack.push(e);
					i++;
				}
				else
				{
					// comments and processing instructions are copied as they are
					newlist.add(c.clone());
					i++;
				}
			}
			else
			{
				// move back up to parent level
				if (!liststack.empty())
				{
					i = indices.pop().intValue();
					list = (List<Content>) liststack.pop();
					Element e = elstack.pop();
					// The clone receives the rebuilt children, and the parent's copy becomes
					// current again. An element that had no children keeps the new element it
					// may have been given.
					if (!newlist.isEmpty())
						e.setContent(newlist);
					newlist = (List<Content>)newstack.pop();
					continue;
				}
				else
					finished = true;
			}
			if (c instanceof Element)
			{
				// save position of current level list and step into child 
				indices.push(i);
				liststack.push(list);
				newstack.push(newlist);
				list = ((Element)c).getContent();
				newlist = new ArrayList<Content>();
				i = 0;
			}
		}

		return newlist;
	}

	/**
	 * @param list
	 * @param style
	 * @param start
	 * @param end
	 * @return the removal flag, which is never set.
	 */
	public static boolean removeElements(List<Content> list, String style, int start, int end)
	{
		Stack<List<Content>> liststack = new Stack<List<Content>>();
		Stack<Integer> indices = new Stack<Integer>();
		int localoffset = 0;
		boolean finished = false;
		boolean removed = false;

		int i = 0;
		Content e = list.get(0);
		while (!finished)
		{
			if (i < list.size())
			{
				// test children of this element
				e = list.get(i);
				if (e instanceof Text)
				{
					// offset is the text lengths before it is modified,
					// and localoffset is the cumulative text length.
					localoffset += ((Text)e).getText().length();
					i++;
				}
				else if (!(e instanceof Element))
					// comments and processing instructions hold no text
					i++;
			}
			else
			{
				// move back up to parent level
				if (!liststack.empty())
				{
					i = indices.pop().intValue();
					list = (List<Content>) liststack.pop();
					continue;
				}
				else
					finished = true;
			}
			if (e instanceof Element)
			{
				// save position of current level list and step into child 
				List<Content> templist = ((Element)e).getContent();
				if ( ((Element)e).getName().equals(style))
				{
					// localoffset here is the text position where the element starts, since
					// elements add nothing to it themselves.
					if (localoffset >= start && localoffset <= end)
					{
						// replace the style element by copies of its children
						List<Content> newlist = new ArrayList<Content>();
						int j = 0;
						for (Content c : templist)
						{
							Content k = c.clone();
							newlist.add(k);
							j++;
						}
						// e is taken out of list, which also detaches it when list is the live
						// content of its parent. The j clones then fill index i, and i ends at
						// i + j after the increment below, just past them. With j == 0, i stays
						// put on the next sibling.
						list.remove(e);
						// add this right before the processed position
						list.addAll(i, newlist);
						// increment pointer appropriately. 
						i += j - 1;
					}
				}
				i++;
				indices.push(i);
				liststack.push(list);
				// The walk descends into the detached original children rather than the clones, so
				// their text is counted into localoffset exactly once.
				list = templist;
				i = 0;
			}
		}

		return removed;
	}


	/**
	 * iterate across specified range and accumulate list of all format elements
	 * within this range.
	 * 
	 * @param list
	 * @param start
	 * @param end
	 * @return list of elements recreated in empty form.
	 */
	public static List<Element> getElements(List<Content> list, int start, int end)
	{
		Stack<List<Content>> liststack = new Stack<List<Content>>();
		Stack<Integer> indices = new Stack<Integer>();
		List<Element> elements = new ArrayList<Element>();
		int localoffset = 0;
		boolean finished = false;

		int i = 0;
		Content c = list.get(0);
		while (!finished)
		{
			if (i < list.size())
			{
				// test children of this element
				c = list.get(i);
				// offset equals localoffset at an element, so the test below selects elements
				// whose start lies between start and end inclusive.
				int offset = localoffset;
				if (c instanceof Text)
				{
					// offset is the text lengths before it is modified,
					// and localoffset is the cumulative text length.
					localoffset += ((Text)c).getText().length();
					i++;
				}
				else if (c instanceof Element)
				{
					// element lies within the range
					if (offset >= start && localoffset <= end)
					{
						// record an empty copy of the element
						Element s = new Element( ((Element)c).getName() );
						// The copy keeps only the name; attributes, namespace and children are
						// dropped.
						s.setText("");
						elements.add(s);
					}
				}
				else
					// comments and processing instructions hold no text
					i++;
			}
			else
			{
				// move back up to parent level
				if (!liststack.empty())
				{
					i = indices.pop().intValue();
					list = (List<Content>) liststack.pop();
					continue;
				}
				else
					finished = true;
			}
			if (c instanceof Element)
			{
				// save position of current level list and step into child 
				i++;
				indices.push(i);
				liststack.push(list);
				list = ((Element)c).getContent();
				i = 0;
			}
		}

		return elements;
	}

	
	/**
	 * Iterate through list and all its children to accumulate total text string length in
	 * all elements.
	 *  
	 * @param list
	 * @return total string length of container
	 */
	public static int getLength(List<Content> list)
	{
	    // Only Text characters, CDATA included, are counted, the same coordinates the range
	    // methods use. Comments and processing instructions add nothing.
	    int length = 0;
	    for (Content c : list)
	    {
	        if (c instanceof Text)
		    	length += ((Text)c).getText().length();
	        else if (c instanceof Element)
	        	length += getLength(((Element)c).getContent());
	    }
		return length;
	}

	/**
	 * Test if element has no content, or its first child is itself an empty element.
	 */
	private static boolean isEmptyElement(Element element)
	{
		// Only the first child is followed, so <b><i/>x</b> counts as empty.
		boolean empty = false;
		if (element.getContent().isEmpty())
			empty = true;
		else if (element.getContent().get(0) instanceof Element)
			empty =  isEmptyElement((Element) element.getContent().get(0));
		return empty;
	}

	/**
	 * remove all formatting and return a text stream
	 * 
	 * @param list
	 * @return
	 */
	public static String getFlattenedText(List<Content> list)
	{
	    String cdata = "";
	    for (Content c : list)
	    {
	        if (c instanceof Text)
		    	cdata += ((Text)c).getText();
	        else if (c instanceof Element)
	        	cdata += getFlattenedText(((Element)c).getContent());
	    }
		return cdata;
	}

	/**
	 * iterate across the list and accumulate a copy of its contents,
	 * reconstructing the format elements.
	 * 
	 * @param list
	 * @param start
	 * @param end
	 * @return copy of the content list.
	 */
	public static List<Content> copyFragment(List<Content> list, int start, int end)
	{
		// The input is not modified. Elements are cloned, and their children are replaced by
		// rebuilt copies on the way back up.
		List<Content> newlist = new ArrayList<Content>();
		Stack<List<Content>> liststack = new Stack<List<Content>>();
		Stack<List<Content>> newstack = new Stack<List<Content>>();
		
		Stack<Integer> indices = new Stack<Integer>();
		Stack<Element> elstack = new Stack<Element>();
		int localoffset = 0;

		boolean finished = false;

		int i = 0;
		Content c = list.get(0);
		while (!finished)
		{
			if (i < list.size())
			{
				// test children of this element
				c = list.get(i);
				int offset = localoffset;
				if (c instanceof Text)
				{
					// offset is the text lengths before it is modified,
					// and localoffset is the cumulative text length.
					localoffset += ((Text)c).getText().length();
					// Every branch copies the node whole, so text is never trimmed to start and
					// end.
					if (offset <= start && localoffset >= end)
					{
						// the string spans the whole range
						newlist.add(new Text(((Text)c).getText()));
					}
					else if (offset <= start && localoffset < end && localoffset >= start)
					{
						// the range covers the tail of the string
						newlist.add(new Text(((Text)c).getText()));
					}
					else if (offset <= start && localoffset < end && localoffset < start)
					{
						// the string lies before the range
						String snippet = ((Text)c).getText();
						newlist.add(new Text(snippet));
					}
					else if (offset > start && localoffset >= end && offset >= end)
					{
						// the string lies after the range
						newlist.add(new Text(((Text)c).getText()));
					}
					else if (offset > start && localoffset >= end && offset < end)
					{
						// this text range wraps the head of the string
						newlist.add(new Text(((Text)c).getText()));
					}
					else if (offset > start && localoffset < end && offset < end)
					{
						// this text range wraps the whole string
						newlist.add(new Text(((Text)c).getText()));
					}
					i++;
				}
				else if (c instanceof Element)
				{
					// This handles runs with elements whose content is also an element.
					Element e = ((Element) c).clone();
					// add the element to the new list, then store it to fill in contents afterwards.
					newlist.add(e);
					elstack.push(e);
					i++;
				}
				else
				{
					// comments and processing instructions are copied as they are
					newlist.add(c.clone());
					i++;
				}
			}
			else
			{
				// move back up to parent level
				if (!liststack.empty())
				{
					i = indices.pop().intValue();
					list = (List<Content>) liststack.pop();
					Element e = elstack.pop();
					e.setContent(newlist);
					newlist = (List<Content>)newstack.pop();
					continue;
				}
				else
					finished = true;
			}
			if (c instanceof Element)
			{
				// save position of current level list and step into child 
				indices.push(i);
				liststack.push(list);
				newstack.push(newlist);
				list = ((Element)c).getContent();
				newlist = new ArrayList<Content>();
				i = 0;
			}
		}

		return newlist;
	}

	/**
	 * Sets up the builder and configuration settings once as a class variable
	 * instead of creating it each time separately.
	 */
	public static void initbuilder()
	{
		// This must run before getFragment, which uses builder without checking it. All callers
		// share this one builder and its reused parser.
		builder = new SAXBuilder(XMLReaders.NONVALIDATING);
		builder.setReuseParser(true);
		// Whitespace-only text is kept, so spaces between tags still count toward text positions.
		builder.setIgnoringBoundaryWhitespace(false);
		builder.setIgnoringElementContentWhitespace(false);
		// do not resolve external entities or DTDs
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}

	/**
	 * Parse the xml fragment and generate the content list
	 * 
	 * @param html
	 * @return
	 */
	public static List<Content> getFragment(String html)
	{
		List<Content> list = new ArrayList<Content>();

		StringReader r = new StringReader(html);
		try
		{
			Document dom = builder.build(r);
			// Only the root's children are returned, as copies with no parent; the root itself is
			// dropped. The input therefore needs one enclosing element, as getHTML writes.
			list = dom.getRootElement().cloneContent();
		}
		catch (JDOMException e)
		{
			// Malformed input yields an empty list, which the range methods cannot take since they
			// begin with list.get(0).
			logger.warning("Malformed input.");
		}
		catch (IOException e)
		{
			logger.severe(e.getMessage());
		}

		return list;
	}

	/**
	 * Serialize the content list wrapped in a p element as a string.
	 */
	public static String getHTML(List<Content> list)
	{
		org.jdom2.Document dom = new org.jdom2.Document();
		dom.setRootElement(new org.jdom2.Element("p"));
		// The nodes of list themselves become children of p, so they must not already have a
		// parent, including one from an earlier call.
		dom.getRootElement().setContent(list);

		StringWriter out = new StringWriter();

		Format format = Format.getPrettyFormat();

		format.setEncoding("UTF-8");
		// The output starts with the p tag, which getFragment accepts as its root.
		format.setOmitDeclaration(true);
		format.setLineSeparator(LineSeparator.NONE);

		// No line breaks are added and text whitespace is kept as is, so positions survive a round
		// trip through getFragment.
		format.setTextMode(Format.TextMode.PRESERVE);
		XMLOutputter fmt = new XMLOutputter(format);

		try
		{
			fmt.output(dom, out);
		}
		catch (IOException e)
		{
			logger.severe(e.getMessage());
		}

		return out.toString();
	}

}
